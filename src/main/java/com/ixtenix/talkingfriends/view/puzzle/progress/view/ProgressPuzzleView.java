/*
 * Shows puzzle progress as a paged screen, one ProgressPuzzleItemView per entry, with close,
 * share, previous and next buttons, a tutorial video overlay and a button that opens another app
 * or a stored link. init must run after inflation. It stores the status list and pieces, builds
 * the pager adapter, and wires listeners that turn button releases and page flips into
 * ProgressPuzzleAction events on the UiStateManager. The adapter keeps currentlyShownPuzzleMap in
 * step with the pages the pager has loaded, and most lookups go from the pager's current item into
 * puzzlesStatus and then into that map. destroyView nulls the fields, so the view cannot be used
 * after it.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.popup.view.PopupGeneralView;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzlePiece;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;

/**
 * Drawing progress puzzle screen buttons and viewpager
 * 
 */

public class ProgressPuzzleView extends RelativeLayout implements ActivateListener {

	/**
	 * Its current item is used directly as an index into puzzlesStatus, so the pager position and
	 * the list order must agree.
	 */
	private ViewPager viewPager;
	private View mainLayout;
	private View buttonClose;
	private View buttonShare;
	private View buttonPrevious;
	private View buttonNext;
	private View videoViewLayout;
	private VideoView videoView;
	private MediaPlayer mediaPlayer;
	private TextView textCurrentPuzzleIndex;
	private TextView textAllPuzzlesNumber;
	private View jigtyButton;
	private View jigtyButtonIcon;

	private PagerAdapter pagerAdapter;
	/**
	 * List order defines page positions, and the adapter's page count is its size.
	 */
	private LinkedList<ProgressPuzzleStatus> puzzlesStatus;
	private ProgressPuzzlePiece[][] puzzlePieces;
	private UiStateManager uiStateManager;
	private PopupGeneralView popupGeneralView;

	/**
	 * The no-connection dialog appears only while this is true and needNetConnectionDialogShown is
	 * false.
	 */
	private boolean showNeedNetConnectionDialog = true;
	/**
	 * Set once the dialog has been shown and never reset here, so the dialog appears at most once
	 * per view instance.
	 */
	private boolean needNetConnectionDialogShown = false;
	/**
	 * Result of handleJigtyButton at init time; showButtons uses it to choose between VISIBLE and
	 * GONE.
	 */
	private boolean showJigtyButton;

	/**
	 * Map of currently loaded Puzzle Views. This way we could easily get the
	 * previous or future views for animation and updating puzzle status.
	 * ProgressPuzzleStatus as key to retrieve the reference to the ProgressPuzzleItemView
	 */
	private HashMap<ProgressPuzzleStatus, ProgressPuzzleItemView> currentlyShownPuzzleMap;

	/*
	 * Animation related members
	 */
	private Bitmap animatePuzzleBackground;
	/**
	 * -1 means no pending unlock animation; a pending one needs this index and a non-null
	 * animatePuzzleBackground.
	 */
	private int animatePuzzleIndex = -1;
	private Bitmap puzzleOverlay;

	/**
	 * Will play this filename in res/raw to play as the intro tutorial
	 * video.
	 */
	private String videoTutorialFilename = "puzzle_progress_tutorial_video";
	
	/**
	 * Puzzle overlay image and frame image resource ids
	 */
	private int puzzleOverlayRID = R.drawable.puzzle_grid;
	/**
	 * Both resource ids are handed to each page's init when the page is instantiated, so changing
	 * them affects only pages created afterwards.
	 */
	private int puzzleFrameRID = R.drawable.puzzle_grid_frame;
	
	
	//**************************** Constructor and init methods ****************************//
	public ProgressPuzzleView(Context context) {
		super(context);
	}

	public ProgressPuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressPuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		// Child views are looked up here, before init runs, and init depends on them all being
		// present.
		super.onFinishInflate();

		mainLayout = findViewById(R.id.puzzleMainLayout);

		buttonClose = findViewById(R.id.puzzleButtonClose);
		buttonShare = findViewById(R.id.puzzleButtonShare);
		buttonPrevious = findViewById(R.id.puzzleButtonPrevious);
		buttonNext = findViewById(R.id.puzzleButtonNext);

		// pager init
		viewPager = (ViewPager) findViewById(R.id.puzzleViewPager);

		// video init
		videoViewLayout = findViewById(R.id.puzzleVideoTutorialLayout);
		videoView = (VideoView) findViewById(R.id.puzzleVideoTutorial);

		textCurrentPuzzleIndex = (TextView) findViewById(R.id.puzzleTextCurrentPuzzleIndex);
		textAllPuzzlesNumber = (TextView) findViewById(R.id.puzzleTextAllPuzzles);

		jigtyButton = findViewById(R.id.jigtyButton);
		jigtyButtonIcon = findViewById(R.id.jigtyButtonIcon);

		// In the layout editor, the pager is hidden and a debug stub is inflated in its place.
		if (isInEditMode()) {
			viewPager.setVisibility(View.GONE);
			ViewStub debugStub = (ViewStub) findViewById(R.id.progressPuzzleDebugStub);
			debugStub.inflate();
		}
	}

	/**
	 * puzzlesStatus must not be empty, because the final updateCurrentPuzzleStatus call reads the
	 * entry at the pager's current item (0 at first) and fails on an empty list.
	 */
	public void init(UiStateManager uiStateManager, ProgressPuzzlePiece[][] puzzlePieces,
			LinkedList<ProgressPuzzleStatus> puzzlesStatus, final ProgressPuzzleViewHelper.BuyInterface buyInterface) {
		this.uiStateManager = uiStateManager;
		this.puzzlePieces = puzzlePieces;
		this.puzzlesStatus = puzzlesStatus;
		// Created here because onActivate and onDeactivate iterate this map, so neither can run
		// before init.
		this.currentlyShownPuzzleMap = new HashMap<ProgressPuzzleStatus, ProgressPuzzleItemView>();

		/*
		 * init popup general
		 */
		popupGeneralView = (PopupGeneralView) findViewById(R.id.puzzlePopupGeneralInclude);
		// The popup asks with yes/no buttons whether to unlock, and closing it fires BACK; "no"
		// only hides it.
		popupGeneralView.setStateManager(uiStateManager);
		popupGeneralView.setUiActionClose(ProgressPuzzleAction.BACK);
		popupGeneralView.setDimBackground();
		popupGeneralView.setUseCustomFont(false);
		popupGeneralView.setShowYesNoButtons(true);
		popupGeneralView.setPopupText(getResources().getString(R.string.unlock_this));

		// Runs before the listeners are wired, and also starts the icon's scale animation when the
		// button is shown.
		showJigtyButton = handleJigtyButton();

		if (GridManager.shouldShowAdLabel(getContext())) {
			jigtyButton.setBackgroundResource(R.drawable.jigty_button_ad);
		}

		popupGeneralView.setOnButtonNoPressed(new PopupGeneralView.OnButtonNoPressed() {
			@Override
			public void onButtonNoPressed() {
				popupGeneralView.hideView();
			}
		});

		jigtyButton.setOnTouchListener(new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// onDeactivate disables the buttons, so releases that arrive while the screen is
				// inactive are ignored.
				if (!v.isEnabled()) {
					return;
				}
				// Three outcomes: if the app is installed it is launched, if the device is offline
				// the no-connection dialog opens, and otherwise the stored link is opened.
				if (TalkingFriendsApplication.isAppInstalled(
						TalkingFriendsApplication.getMainActivity(), "com.ixtenix.jigtyfree")) {
					Intent intent = getContext().getPackageManager()
							.getLaunchIntentForPackage("com.ixtenix.jigtyfree");
					getContext().startActivity(intent);
				} else if(!Util.isOnline(getContext())){
					// dialog id for "no internet connection"
					TalkingFriendsApplication.getMainActivity().checkAndOpenDialog(-9);
				} else {
					openJigtyUrl();
				}
			}
		});

		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (!v.isEnabled()) {
					return;
				}
				// Each button only fires an action, and the state manager decides what actually
				// happens.
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.CLOSE);
			}
		});

		buttonShare.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (!v.isEnabled()) {
					return;
				}
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.SHARE);
			}
		});

		buttonPrevious.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (!v.isEnabled()) {
					return;
				}
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.PREVIOUS);
			}
		});

		buttonNext.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (!v.isEnabled()) {
					return;
				}
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.NEXT);
			}
		});

		pagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the item view itself, so a view matches its object by
				// equality.
				return view.equals(object);
			}

			@Override
			public int getCount() {
				return ProgressPuzzleView.this.puzzlesStatus.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page position is the index into puzzlesStatus.
				ProgressPuzzleStatus progressPuzzleStatus = ProgressPuzzleView.this.puzzlesStatus.get(position);
				ProgressPuzzleItemView puzzleItemView = (ProgressPuzzleItemView) View.inflate(ProgressPuzzleView.this.getContext(), R.layout.progress_puzzle_item, null);
				puzzleItemView.init(progressPuzzleStatus, ProgressPuzzleView.this.puzzlePieces, puzzleOverlayRID, puzzleFrameRID, ProgressPuzzleView.this.uiStateManager, buyInterface);

				// A pending animation runs only on the page whose position matches. For example,
				// after setupAnimation(bmp, 3) it runs when page 3 is built.
				// runUnlockPuzzlePieceAnimation then resets the index to -1, so rebuilding page 3
				// later does not replay it.
				if (ProgressPuzzleView.this.animatePuzzleBackground != null && ProgressPuzzleView.this.animatePuzzleIndex == position) {
					runUnlockPuzzlePieceAnimation(puzzleItemView);
				}

				// Registering the page here lets onActivate, onDeactivate and updatePuzzleStatus
				// reach the loaded pages by their status.
				ProgressPuzzleView.this.currentlyShownPuzzleMap.put(progressPuzzleStatus, puzzleItemView);
				// Inserting at child index 0 means the child order does not follow the page order.
				container.addView(puzzleItemView, 0);
				return puzzleItemView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				ProgressPuzzleItemView view = (ProgressPuzzleItemView) object;
				container.removeView(view);
				view.destroyView();

				// The guard covers a destroyItem call that arrives after destroyView has nulled
				// the map.
				if (ProgressPuzzleView.this.currentlyShownPuzzleMap != null) {
					ProgressPuzzleView.this.currentlyShownPuzzleMap.remove(ProgressPuzzleView.this.puzzlesStatus.get(position));
				}
			}
		};

		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// By the time this runs the pager's current item already equals position, so the
				// refresh below reads the new page.
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.PAGE_FLIPPED, position);
				updateCurrentPuzzleStatus();
				updatePuzzleIndex(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		videoViewLayout.setOnClickListener(new OnClickListener() {
			// intercept clicks so they don't fall through to the views below
			@Override
			public void onClick(View v) {
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Logger.verbose("playing video; width = " + mp.getVideoWidth() + ", height = " + mp.getVideoHeight());
				// The overlay is shown again once the video is prepared, in addition to being made
				// visible when playback is requested.
				ProgressPuzzleView.this.videoViewLayout.setVisibility(View.VISIBLE);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Logger.verbose("video done");
				// This end sequence matches stopPuzzleTutorialVideo, so both natural completion
				// and a manual stop restore the surface and fire PUZZLE_TUTORIAL_VIDEO_END.
				ProgressPuzzleView.this.videoViewLayout.setVisibility(View.GONE);
				TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
				ProgressPuzzleView.this.uiStateManager.fireAction(ProgressPuzzleAction.PUZZLE_TUTORIAL_VIDEO_END);
			}
		});

		// The counter is 1-based: item 0 with five statuses reads "1" and "/5".
		textCurrentPuzzleIndex.setText("" + (viewPager.getCurrentItem() + 1));
		textAllPuzzlesNumber.setText("/" + this.puzzlesStatus.size());

		// Activation enables the controls and the loaded pages, and the status update then decides
		// whether the share button is shown for the first page.
		onActivate();
		updateCurrentPuzzleStatus();
	}

	// **************************** Public methods ****************************//
	public void destroyView() {
		// Runs first, while the buttons and the map are still set, because it uses both.
		onDeactivate();

		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		setBackgroundResource(0);

		// Popup callbacks are cleared before the reference is dropped.
		popupGeneralView.setOnButtonNoPressed(null);
		popupGeneralView.setOnButtonYesPressed(null);
		popupGeneralView.setStateManager(null);
		popupGeneralView = null;

		// The map is nulled before the pager is detached, which is why destroyItem checks it for
		// null.
		currentlyShownPuzzleMap.clear();
		currentlyShownPuzzleMap = null;

		viewPager.removeAllViews();
		viewPager.setOnPageChangeListener(null);
		pagerAdapter = null;
		viewPager.setAdapter(null);
		viewPager = null;

		videoView.setOnPreparedListener(null);
		videoView.setOnCompletionListener(null);
		videoView = null;

		videoViewLayout = null;

		puzzleOverlay = null;

		buttonClose.setOnTouchListener(null);
		buttonClose = null;
		buttonShare.setOnTouchListener(null);
		buttonShare = null;
		buttonPrevious.setOnTouchListener(null);
		buttonPrevious = null;
		buttonNext.setOnTouchListener(null);
		buttonNext = null;

		if (TalkingFriendsApplication.isInDebugMode()) {
			textAllPuzzlesNumber.setOnClickListener(null);
		}
		textAllPuzzlesNumber = null;
		textCurrentPuzzleIndex = null;

		puzzlePieces = null;

		removeAllViews();
	}

	@Override
	public void onActivate() {
		// showButtons enables these as well. The share button is left alone there, so its state
		// comes only from updatePuzzleButtons below.
		buttonClose.setEnabled(true);
		buttonNext.setEnabled(true);
		buttonPrevious.setEnabled(true);
		buttonShare.setEnabled(true);

		showButtons();
		updatePuzzleButtons(getCurrentlyShownProgressPuzzleStatus());

		for (ProgressPuzzleItemView view : currentlyShownPuzzleMap.values()) {
			view.onActivate();
		}
	}

	@Override
	public void onDeactivate() {
		// Disables and hides everything, including the share and app buttons, then forwards the
		// deactivation to each loaded page.
		buttonClose.setEnabled(false);
		buttonNext.setEnabled(false);
		buttonPrevious.setEnabled(false);
		buttonShare.setEnabled(false);

		hideButtons();
		hideButtonShare();

		for (ProgressPuzzleItemView view : currentlyShownPuzzleMap.values()) {
			view.onDeactivate();
		}
	}

	private void updatePuzzleIndex(int puzzleIndex) {
		// Same 1-based display as in init: an index of 2 shows "3".
		textCurrentPuzzleIndex.setText("" + (puzzleIndex + 1));
		textAllPuzzlesNumber.setText("/" + puzzlesStatus.size());
	}

	public void showNeedNetConnectionForPuzzleDownload() {
		// Returns without showing anything when the dialog is turned off or has already been
		// shown.
		if (!shouldShowNeedNetDialog()) {
			return;
		}

		AlertDialog.Builder needConnection = new AlertDialog.Builder(getContext());
		needConnection.setMessage(getResources().getString(R.string.no_internet_connection));
		needConnection.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		// Not cancelable, so only the OK button closes it.
		needConnection.setCancelable(false);
		needConnection.show();
		needNetConnectionDialogShown = true;
	}

	public void playPuzzleTutorial() {
		// The application surface is hidden for the duration of the video and restored by
		// completion or by stopPuzzleTutorialVideo.
		TalkingFriendsApplication.getSurface().setVisibility(View.GONE);

		Logger.debug("android.resource://" + TalkingFriendsApplication.getMainActivity().getPackageName() + "/raw/" + videoTutorialFilename);

		videoView.setVideoURI(Uri.parse(ProgressPuzzleView.URI_PATH_TO_ASSETS + TalkingFriendsApplication.getMainActivity().getPackageName() + ProgressPuzzleView.URI_PATH_RAW + videoTutorialFilename));
		videoViewLayout.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.VISIBLE);
		videoView.start();
	}

	public void stopPuzzleTutorialVideo() {
		Logger.debug("");

		videoView.stopPlayback();
		videoView.setVisibility(View.GONE);
		videoViewLayout.setVisibility(View.GONE);
		TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
		// Firing the end action here means a manual stop is reported the same way as natural
		// completion.
		uiStateManager.fireAction(ProgressPuzzleAction.PUZZLE_TUTORIAL_VIDEO_END);
	}

	public void updateCurrentPuzzleStatus() {
		// The status passed here is always the current page's, so it passes the identity check in
		// updatePuzzleStatus.
		ProgressPuzzleView.this.updatePuzzleStatus(puzzlesStatus.get(viewPager.getCurrentItem()));
	}

	public void updatePuzzleStatus(ProgressPuzzleStatus progressPuzzleStatus) {
		// Callers may report changes to any puzzle. Only the visible one refreshes, because others
		// fail the reference comparison below and null is ignored.
		if(progressPuzzleStatus == null){
			return;
		}
		ProgressPuzzleStatus currentlyShownStatus = getCurrentlyShownProgressPuzzleStatus();
		if (currentlyShownStatus != progressPuzzleStatus) {
			return;
		}

		updatePuzzleButtons(progressPuzzleStatus);

		// The current page may not be in the map yet, so its view is refreshed only when it is
		// present.
		if(getCurrentlyShownPuzzleView() !=null){
			getCurrentlyShownPuzzleView().updateView();
		}

	}

	public void updatePuzzleButtons(ProgressPuzzleStatus progressPuzzleStatus){
		// The share button starts hidden and is shown only for an unlocked puzzle with a picture
		// path. An unlocked puzzle without a path fires SHOW_DIALOG_NO_NET_CONNECTION instead, and
		// a locked puzzle keeps the button hidden.
		hideButtonShare();

		if (progressPuzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
			if (progressPuzzleStatus.getPathToPuzzlePicture() == null) {
				uiStateManager.fireAction(ProgressPuzzleAction.SHOW_DIALOG_NO_NET_CONNECTION);
			} else {
				showButtonShare();
			}
		}
	}

	public Bitmap createCurrentPuzzleBitmap(){
		// pager children are not ordered by page position, so look the current page up by its status
		View puzzlePieceView = getCurrentlyShownPuzzleView();

		// The current page must already be loaded, since the lookup above goes through the map.
		ProgressPuzzlePieceView puzzleView = (ProgressPuzzlePieceView) puzzlePieceView.findViewById(R.id.puzzleImage);

		return puzzleView.createPuzzleBitmap();
	}

	public void runUnlockPuzzlePieceAnimation(ProgressPuzzleItemView puzzleItemView) {
		// Controls are disabled while the animation plays and stay disabled until onActivate runs
		// again.
		onDeactivate();

		puzzleItemView.runUnlockPuzzlePieceAnimation(animatePuzzleBackground);

		// Clearing the pending state keeps a later rebuild of the same page from replaying the
		// animation.
		this.animatePuzzleIndex = -1;
		this.animatePuzzleBackground = null;
	}

	public boolean shouldShowNeedNetDialog() {
		// True only while the dialog is enabled and has not yet been shown.
		return showNeedNetConnectionDialog && !needNetConnectionDialogShown;
	}

	private void showButtonShare() {
		buttonShare.setVisibility(View.VISIBLE);
		buttonShare.setEnabled(true);
	}

	private void hideButtonShare() {
		// INVISIBLE keeps the button's layout space, so the surrounding layout does not shift when
		// sharing toggles.
		buttonShare.setVisibility(View.INVISIBLE);
		buttonShare.setEnabled(false);
	}

	private void showButtons() {
		buttonClose.setVisibility(View.VISIBLE);
		buttonClose.setEnabled(true);

		// When the app button is unavailable it is GONE rather than INVISIBLE, so it takes no
		// space.
		jigtyButton.setVisibility(showJigtyButton ? View.VISIBLE : View.GONE);
		jigtyButton.setEnabled(true);

		buttonPrevious.setVisibility(View.VISIBLE);
		buttonPrevious.setEnabled(true);

		buttonNext.setVisibility(View.VISIBLE);
		buttonNext.setEnabled(true);
	}

	public void hideButtons() {
		// The share button is not handled here; onDeactivate hides it separately.
		buttonClose.setVisibility(View.INVISIBLE);
		buttonClose.setEnabled(false);

		jigtyButton.setVisibility(View.INVISIBLE);
		jigtyButton.setEnabled(false);

		buttonPrevious.setVisibility(View.INVISIBLE);
		buttonPrevious.setEnabled(false);

		buttonNext.setVisibility(View.INVISIBLE);
		buttonNext.setEnabled(false);
	}

	public void setupAnimation(Bitmap unlockPuzzlePieceAnimationBackground,
			int animatePuzzleIndex) {
		// Only instantiateItem checks these fields, so the animation runs only if the target page
		// is built after this call and never for a page that is already loaded.
		this.animatePuzzleBackground = unlockPuzzlePieceAnimationBackground;
		this.animatePuzzleIndex = animatePuzzleIndex;
	}

	public void hideMainLayoutForVideoTutorial() {
		mainLayout.setVisibility(View.GONE);
		setBackgroundResource(0);
	}

	public void openJigtyUrl() {
		String jigtyClickUrl = getJigtyClickUrl();
		// Does nothing when no link is stored.
		if(jigtyClickUrl != null) {
			ActionUtils.openByUri(TalkingFriendsApplication.getMainActivity(), Uri.parse(jigtyClickUrl));			
		}
	}

	public String getJigtyClickUrl() {
		SharedPreferences prefs = TalkingFriendsApplication.getMainActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Expects a JSON array string and returns its first element. For example, ["u"] returns
		// "u".
		String jigtyUrlJson = prefs.getString("jigtyUrl", null);

		if (jigtyUrlJson != null) {
			try {
				return new JSONArray(jigtyUrlJson).getString(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public boolean handleJigtyButton() {
		boolean appInstalled = TalkingFriendsApplication.isAppInstalled(
				TalkingFriendsApplication.getMainActivity(), "com.ixtenix.jigtyfree");
		if(jigtyButton != null) {
			// The button is shown and its icon animated when the app is installed or a link is
			// stored; otherwise it is GONE. Without a button the method returns false.
			if (appInstalled || getJigtyClickUrl() != null) {
				Animation scaleAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.jigty_button_scale);
				jigtyButton.setVisibility(View.VISIBLE);
				jigtyButtonIcon.startAnimation(scaleAnimation);
				return true;
			}
			jigtyButton.setVisibility(View.GONE);
		}

		return false;
	}




	//****************** Getters and setters ******************//

	public ProgressPuzzleItemView getCurrentlyLoadedPuzzleView(ProgressPuzzleStatus progressPuzzleStatus){
		// Returns null for statuses whose page the pager has not loaded.
		return currentlyShownPuzzleMap.get(progressPuzzleStatus);
	}

	public ProgressPuzzleItemView getCurrentlyShownPuzzleView(){
		// Null when the current page has not been instantiated yet.
		return currentlyShownPuzzleMap.get(puzzlesStatus.get(viewPager.getCurrentItem()));
	}

	public ProgressPuzzleStatus getCurrentlyShownProgressPuzzleStatus() {
		return puzzlesStatus.get(viewPager.getCurrentItem());
	}

	public boolean isVideoTutorialPlaying(){
		return videoView.isPlaying();
	}

	public UiStateManager getStateManager() {
		return uiStateManager;
	}

	public PagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public boolean isNeedNetConnectionDialogShown() {
		return needNetConnectionDialogShown;
	}

	public boolean isShowNeedNetConnectionDialog() {
		return showNeedNetConnectionDialog;
	}

	public void setShowNeedNetConnectionDialog(boolean showNeedNetConnectionDialog) {
		this.showNeedNetConnectionDialog = showNeedNetConnectionDialog;
	}

	public int getCurrentlyShownPuzzleIndex() {
		return viewPager.getCurrentItem();
	}

	public void setCurrentlyShownPuzzleIndex(int currentlyShownPuzzleIndex) {
		// Jumps straight to the page without the scroll animation.
		viewPager.setCurrentItem(currentlyShownPuzzleIndex, false);
	}

	public Bitmap getPuzzleOverlay() {
		return puzzleOverlay;
	}

	public void setPuzzleOverlay(Bitmap puzzleOverlay) {
		this.puzzleOverlay = puzzleOverlay;
	}

	public HashMap<ProgressPuzzleStatus, ProgressPuzzleItemView> getCurrentlyShownPuzzleMap(){
		// Returns the live map, not a copy, so changes by callers affect this view.
		return this.currentlyShownPuzzleMap;
	}

	public String getVideoTutorialFilename() {
		return videoTutorialFilename;
	}

	public void setVideoTutorialFilename(String videoTutorialFilename) {
		// Takes effect on the next playPuzzleTutorial call.
		this.videoTutorialFilename = videoTutorialFilename;
	}
	
	public PopupGeneralView getPopupGeneralView() {
		return popupGeneralView;
	}
	
	public int getPuzzleOverlayRID() {
		return puzzleOverlayRID;
	}
	
	public void setPuzzleOverlayRID(int puzzleOverlayRID) {
		// Applies only to pages instantiated after the change.
		this.puzzleOverlayRID = puzzleOverlayRID;
	}
	
	public int getPuzzleFrameRID() {
		return puzzleFrameRID;
	}
	
	public void setPuzzleFrameRID(int puzzleFrameRID) {
		this.puzzleFrameRID = puzzleFrameRID;
	}
	

	/**
	 * Combined with the package name and the file name in playPuzzleTutorial to form the video
	 * URI.
	 */
	private static final String URI_PATH_TO_ASSETS = "android.resource://";
	private static final String URI_PATH_RAW = "/raw/";

}
