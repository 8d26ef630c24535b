/*
 * Shows the recorder's share menu inside a host container, converts the current recording into a
 * video or ringtone file, and hands that file to the chosen target. When the menu is shown,
 * `showViewInternal` inflates the layout through `initView`. That runs `setupIntent`,
 * `initButtons` and `initViewHandler` in that order, building one button per app that accepts the
 * shared send intent. A press stores a launch `Runnable` in `currentTask` and starts
 * `convertVideo`; the conversion listener's `onComplete` or the media scan callback later runs
 * that task once. If storage access is missing, the requested action is kept in
 * `pendingSharingAction` and replayed by `onRequestPermissionsResult`. `hideViewInternal` nulls
 * every view and sub-screen reference, so the menu must be shown again before those members are
 * used.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.FunnetworkFileProvider;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ViewHandler;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.O7ImageButton;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingListObject;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.util.Util;
import com.ixtenix.video.avi.AviCreator;
import com.ixtenix.video.avi.AviCreatorListener;
import com.ixtenix.video.avi.AviData;
import com.ixtenix.video.publish.PublishToRingtone;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Menu controller for the recording: sub-screens (progress, SD card, mail, MMS, ringtone) receive
 * this instance and take the place of the main menu while active, and event id -1 from the event
 * bus drives the `onEvent` dialog logic.
 */
public class RecorderMenuView extends RecorderViewHelper implements EventListener, OnBannerHeightChangeListener {

	public static final long RINGTONE_BUTTON_MIN_PRESSED_MS = 3000;

	/**
	 * Set as the type of `sendIntent`, so `queryIntentActivities` in `initButtons` returns only
	 * activities that accept a send of this type.
	 */
	public static final String MIME_TYPE = "video/mp4";

	/**
	 * Same extra key that `setupIntent` writes as a literal string; `onButtonClick` overwrites it
	 * with the group-specific text.
	 */
	private static final String SMS_BODY = "sms_body";

	/**
	 * Codes stored as the first element of `pendingSharingAction` to pick the action that
	 * `onRequestPermissionsResult` replays; only this one also stores a (groupID, ResolveInfo)
	 * payload, the other codes store null.
	 */
	private static final int PENDING_onButtonClick = 1;
	private static final int PENDING_saveVideoToSDCard = 2;
	private static final int PENDING_sendViaMail = 3;
	private static final int PENDING_sendViaMMS = 4;
	private static final int PENDING_setAsRingtone = 5;

	protected MainProxy mainProxy;
	private PackageManager packageManager;
	private TextView shareToText;
	private TextView playText;

	private ScrollView sharingListScrollView;
	private LinearLayout buttonsListView;
	private LinearLayout buttonsListViewLeft;
	private LinearLayout buttonsListViewRight;

	/**
	 * Activity that hosts the menu; every view lookup, inflation, dialog and activity start goes
	 * through it.
	 */
	private Activity main;

	private View mainMenuView;
	/**
	 * Id of the container the menu layout is inflated into; its child count tells
	 * `showViewInternal` whether the menu is already inflated.
	 */
	private int includeID;

	private RecorderMenuProgressView progressView;
	private RecorderMenuSDCardView sdCardView;
	private RecorderMenuMailView mailView;
	private RecorderMenuMMSView mmsView;
	private RecorderMenuRingtoneView ringtoneView;

	private MediaScannerNotifier mediaScannerNotifier;

	/**
	 * Conversion listeners are created on first use and reused for later conversions.
	 */
	private AviCreatorListener videoCreatorListener;
	private AviCreatorListener ringtoneCreatorListener;

	private LinkedList<SharingListObject> sharingListObjects;

	private O7ImageButton galleryButton;
	private O7ImageButton ringtoneButton;

	private boolean landscape = false;

	/**
	 * Counts buttons placed in the two landscape columns so that they alternate; `initButtons`
	 * resets it to zero on each rebuild.
	 */
	private int landscapePutButtonCounter;

	private ViewHandler viewHandler;

	/**
	 * Share launch built by `onButtonClick`, run at most once after the file is ready and then
	 * cleared; the gallery, mail, MMS and ringtone paths clear it first so an older task does not
	 * fire when their conversion completes.
	 */
	private Runnable currentTask;
	/**
	 * Sub-screen shown when a conversion completes; null means the main menu is shown again
	 * instead.
	 */
	private RecorderViewHelper currentView;
	private Intent sendIntent;
	/**
	 * URI and file path of the last media-scanned file, written by the scan callback and read by
	 * the share task.
	 */
	private Uri contentUri;
	private String contentPath;

	protected AlertDialog holdRingtoneButtonDialog;
	protected AlertDialog setAsRingtoneDialog;

	/**
	 * Set when the animation player is launched so the next event -1 only clears it instead of
	 * opening a dialog.
	 */
	private boolean playActivityLaunched = false;

	/**
	 * Set when an SD card message was shown, so the following event -1 is consumed without opening
	 * a dialog.
	 */
	private boolean resumingFromPermissionDialog = false;

	private AgeGateView ageScreeningView;

	/**
	 * Action waiting for a permission result, encoded as (PENDING code, optional (groupID,
	 * ResolveInfo)).
	 */
	private Pair<Integer, Pair<String, ResolveInfo>> pendingSharingAction = null;

	private UiStateManager uiStateManager;

	/**
	 * Defaults to portrait layout.
	 */
	public RecorderMenuView(Activity main, int includeID) {
		this(main, includeID, false);
	}

	/**
	 * Only stores references; no view is inflated until `showViewInternal` calls `initView`.
	 */
	public RecorderMenuView(Activity main, int includeID, boolean landscape) {
		this.main = main;
		this.includeID = includeID;
		this.landscape = landscape;
		this.mainProxy = TalkingFriendsApplication.getMainActivity();
		this.packageManager = main.getPackageManager();
	}

	/**
	 * `setupIntent` must run before `initButtons`, because the button list is built by querying
	 * the package manager with `sendIntent`; on the first show that intent would otherwise still
	 * be null.
	 */
	private void initView() {
		uiStateManager = new UiStateManager();

		ViewGroup includeViewGroup = (ViewGroup) main
				.findViewById(includeID);
		mainView = main.getLayoutInflater().inflate(
				R.layout.recorder_menu, includeViewGroup);

		// Each child gets a top padding equal to the ad banner height so the content starts below
		// the banner; `onBannerHeightChange` keeps it in step after registration.
		int bannerHeight = mainProxy.mO7adsManager.getBannerHeightInPx(mainProxy.getApplicationContext());
		for (int i = 0; i < ((ViewGroup) mainView).getChildCount(); i++) {
			((ViewGroup) mainView).getChildAt(i).setPadding(0, bannerHeight, 0, 0);
		}

		mainProxy.mO7adsManager.addOnBannerHeightChangeListener(this);

		mainMenuView = mainView.findViewById(R.id.recorderMenuMainMenu);
		sharingListScrollView = (ScrollView) mainView
				.findViewById(R.id.recorderMenuButtonsScrollView);

		buttonsListView = (LinearLayout) main
				.findViewById(R.id.recorderMenuButtonsLinearLayout);
		buttonsListViewLeft = (LinearLayout) main
				.findViewById(R.id.recorderMenuButtonsLinearLayoutLeft);
		buttonsListViewRight = (LinearLayout) main
				.findViewById(R.id.recorderMenuButtonsLinearLayoutRight);
		
		shareToText = (TextView) main.findViewById(R.id.recorderMenuShareToTextView);
		
		playText = (TextView) main.findViewById(R.id.recorderMenuButtonPlay);
		
		Typeface semiboldTypeface = Util.getFont(main.getString(R.string.info_web_screen_extra_bold_typeface), main.getAssets());
		Typeface semiboldTyperface2 = Util.getFont(main.getString(R.string.info_web_screen_semi_bold_typeface), main.getAssets());
		
		if(semiboldTypeface != null) {
			shareToText.setTypeface(semiboldTyperface2);
			shareToText.setText(shareToText.getText().toString().toUpperCase());
			playText.setTypeface(semiboldTypeface);
		}

		// Two columns are used only in landscape on screens that `showSingleColumn` rejects;
		// `addButton` then alternates buttons between the left and right lists.
		if (landscape && !showSingleColumn()) {
			buttonsListView.setOrientation(LinearLayout.HORIZONTAL);
			buttonsListViewLeft.setVisibility(View.VISIBLE);
			buttonsListViewRight.setVisibility(View.VISIBLE);
		}

		progressView = new RecorderMenuProgressView(this);
		sdCardView = new RecorderMenuSDCardView(this);
		mailView = new RecorderMenuMailView(this);
		mmsView = new RecorderMenuMMSView(this);
		ringtoneView = new RecorderMenuRingtoneView(this);

		SharedPreferences preferences = main.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);
		// Sharing groups come from grid data stored in the private "prefs" preferences, or a
		// fallback list when that data is not usable.
		sharingListObjects = SharingListObject
				.getVideoListFromGridDataOrUseFallback(preferences);

		// After a file under external storage is scanned, records its URI and path; if a share
		// task is waiting, it attaches the URI as the stream and runs the task once, which is how
		// shares of scanned files get launched.
		mediaScannerNotifier = new MediaScannerNotifier(main, null) {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				super.onScanCompleted(path, uri);
				RecorderMenuView.this.contentUri = uri;
				RecorderMenuView.this.contentPath = path;
				if (sendIntent != null) {
					sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
					if (currentTask != null) {
						currentTask.run();
						currentTask = null;
					}
				}
			}
		};

		setupIntent();

		initButtons();

		initViewHandler();
	}

	/**
	 * Rebuilds the share buttons: each (groupID, second key) pair maps to a matching app, and
	 * pairs without a ResolveInfo go to `handleHardcodedGroup`. Buttons appear in the map's
	 * iteration order.
	 */
	private void initButtons() {

		landscapePutButtonCounter = 0;

		final ImageView closeButton = (ImageView) mainView
				.findViewById(R.id.recorderMenuButtonClose);

		closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				onBackPressed();
			}
		});

		TextView playButton = (TextView) mainView.findViewById(R.id.recorderMenuButtonPlay);
		playButton.setText(playButton.getText().toString().toUpperCase());

		playButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				mainProxy.getEventTracker().logEvent("recording-play", "video-share");
				playRecordedAnimation();
			}
		});

		boolean isUserOldEnough = mainProxy.getGridManager().getAgeGateInfo().getAgeGatePassed();
		Logger.debug("==AgeGate== initButtons isUserOldEnough: " + isUserOldEnough);

		LinkedHashMap<Pair<String, String>, ResolveInfo> buttonMap = SharingListObject
				.filterByIntentsList(sharingListObjects,
						packageManager.queryIntentActivities(sendIntent, 0));

		for (final Pair<String, String> pair : buttonMap.keySet()) {

			final String groupID = pair.first;
			// `isHardcoded` is true for groups to skip: until the age gate is passed, only GALLERY
			// and RINGTONE (case-insensitive) get through.
			boolean isHardcoded = !(isUserOldEnough || groupID.equalsIgnoreCase("GALLERY") || groupID.equalsIgnoreCase("RINGTONE"));

			if (isHardcoded){
				continue;
			}

			final ResolveInfo info = buttonMap.get(pair);

			if (info == null) {
				handleHardcodedGroup(pair);
			} else {

				final O7ImageButton view = createCustomButton(0, 0, new ButtonOnActionTouchListener() {

					@Override
					public void onRelease(View v, MotionEvent event) {
						super.onRelease(v, event);
						onButtonClick(pair.first, info);
						// The progress title is taken from the pressed button's text, which is the
						// app label set by `init` below.
						progressView.setTitleText(((TextView)v).getText().toString());
					}
				});

				view.init(info.loadLabel(packageManager),
						info.loadIcon(packageManager));

				this.addButton(view);
			}
		}
	}

	/**
	 * Replaces the button background with a bitmap copy of itself, then places it. In portrait, or
	 * landscape with a single column, it goes in the main list and the counter is untouched.
	 * Otherwise an even counter means left and odd means right, so buttons 0, 1, 2 land left,
	 * right, left.
	 */
	private void addButton(View view) {
		if (view == null) {
			return;
		}

		Bitmap bitmap = com.ixtenix.funnetworks.util.Util.drawableToBitmap(view.getBackground());
		view.setBackgroundDrawable(new BitmapDrawable(main.getResources(),
				bitmap));

		if (!landscape) {
			buttonsListView.addView(view);
		} else {

			if (showSingleColumn()) {
				buttonsListView.addView(view);
				return;
			}

			if (landscapePutButtonCounter % 2 == 0) {
				buttonsListViewLeft.addView(view);
			} else {
				buttonsListViewRight.addView(view);
			}

			landscapePutButtonCounter++;
		}
	}

	/**
	 * One intent is reused for every share: subject comes from the "MAILSUBJECT" promo text,
	 * title/text/sms body from the "default" promo text, and `onButtonClick` later overwrites
	 * text, sms body, stream and target component for the chosen group.
	 */
	private void setupIntent() {
		String promoSharingTextSubject = GridManager.getPromoSharingText(main,
				"video", "MAILSUBJECT");
		String promoSharingTextText = GridManager.getPromoSharingText(main,
				"video", "default");

		sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent
				.putExtra(
						android.content.Intent.EXTRA_SUBJECT,
						promoSharingTextSubject);
		sendIntent.putExtra(android.content.Intent.EXTRA_TITLE,
				promoSharingTextText);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				promoSharingTextText);
		sendIntent.putExtra("sms_body", promoSharingTextText);
		sendIntent.setType(MIME_TYPE);
		// Well-known flag meaning: if the task is reset, the launched share activity and anything
		// above it are cleared from the task.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	}


	/**
	 * Gallery and ringtone always pass. NEVER_USED opens the age dialog and falls through to
	 * return false, so the current share is dropped and must be pressed again; FAILED returns
	 * false; PASSED and any state not listed reach return true.
	 */
	private boolean checkAgeForGroupID(String groupID) {

		if (groupID.equalsIgnoreCase("GALLERY") || groupID.equalsIgnoreCase("RINGTONE")) {
			return true;
		}

		AgeGateState ageGateState = mainProxy.getGridManager().getAgeGateInfo().getAgeGateState();
		Logger.debug("==AgeGate== checkAgeForGroupID ageGateState: " + ageGateState.toString());

		switch (ageGateState) {

			case AGE_GATE_NEVER_USED:
				showAgeScreeningDialog();
			case AGE_GATE_FAILED:
				return false;

			case AGE_GATE_PASSED:
				break;

		}

		return true;

	}


	/**
	 * Order matters: the storage check comes first and may park the request for replay; then the
	 * share launch is prepared as `currentTask` and only run once the converted file has a URI;
	 * the age check runs last and can still cancel the conversion. MMS converts with the 3gp flag
	 * on, every other group with it off, both on SD card.
	 */
	private void onButtonClick(final String groupID, final ResolveInfo info) {
		if (!Util.checkSdCard(main)) {
			if (Util.showSdCardNeededMessage(mainProxy)) {
				resumingFromPermissionDialog = true;

				pendingSharingAction = new Pair<Integer, Pair<String, ResolveInfo>>(PENDING_onButtonClick, new Pair<String, ResolveInfo>(groupID, info));
			}
			return;
		}

		mainProxy.getEventTracker().logEvent("share", "video-share", new String[]{"p2", groupID});
		final String msg = GridManager.getPromoSharingText(
				main, "video", groupID);

		currentTask = new Runnable() {

			@Override
			public void run() {
				// Exact, case-sensitive match for MAIL or GMAIL, unlike the case-insensitive group
				// checks elsewhere; those groups get an HTML-formatted EXTRA_TEXT.
				boolean sendAsHTML = groupID.equals("MAIL")
						|| groupID.equals("GMAIL");

				// On Lollipop and later, the stream URI is rebuilt through the FileProvider from
				// `contentPath` written by the scan callback, and write permission is granted
				// below. Earlier versions keep the media-store URI, except mail groups, which get
				// a file URI of the path resolved by `getRealPathFromURI`.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String authority = FunnetworkFileProvider.getFileProviderAuth(main);
					contentUri = FileProvider.getUriForFile(
							main, authority, new File(contentPath));
				} else {
					contentUri = sendAsHTML ? Uri.fromFile(new File(
							getRealPathFromURI(mainProxy, contentUri))) : contentUri;
				}

				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						sendAsHTML ? Html.fromHtml(msg) : msg);

				sendIntent.putExtra(SMS_BODY, msg);
				// Explicit component, so the send goes straight to the app picked from the button
				// rather than through a chooser.
				sendIntent.setClassName(info.activityInfo.packageName,
						info.activityInfo.name);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}

				main.startActivity(sendIntent);
			}
		};

		if (!checkAgeForGroupID(groupID)) return;

		if(groupID.equalsIgnoreCase("MMS")) {
			convertVideo(true, true, info);
		} else {
			convertVideo(info);
		}
	}

	/**
	 * Creates buttons for groups without a matching app: GALLERY always, and MMS only on devices
	 * with a phone radio. Any other group gets no button. MMS checks the age gate when pressed,
	 * while gallery skips it, matching `checkAgeForGroupID`.
	 */
	private void handleHardcodedGroup(Pair<String, String> pair) {
		final String groupID = pair.first;

		O7ImageButton button = null;

		if (groupID.equalsIgnoreCase("GALLERY")) {
			ButtonOnActionTouchListener listener = new ButtonOnActionTouchListener() {

				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					mainProxy.getEventTracker().logEvent(
							"share", "video-share", new String[]{"p2", groupID});
					saveVideoToSDCard();
					progressView.setTitleText(R.string.recorder_menu_button_gallery);
				}
			};
			galleryButton = createCustomButton(
					R.string.recorder_menu_button_gallery,
					R.drawable.recorder_menu_button_icon_gallery,
					listener);
			button = galleryButton;
		} else if (groupID.equalsIgnoreCase("MMS") && com.ixtenix.funnetworks.util.Util.hasPhoneRadio(main)) {
			ButtonOnActionTouchListener listener = new ButtonOnActionTouchListener() {

				@Override
				public void onRelease(View v, MotionEvent event) {
					super.onRelease(v, event);
					if (!checkAgeForGroupID(groupID)) return;

					mainProxy.getEventTracker().logEvent("share", "video-share", new String[]{"p2", groupID});
					sendViaMMS();
					progressView.setTitleText(R.string.recorder_menu_button_mms);
				}
			};
			button = createCustomButton(
					R.string.recorder_menu_button_mms,
					R.drawable.recorder_menu_button_icon_mms, listener);
		}

		if (button != null) {
			addButton(button);
		}
	}

	/**
	 * Inflates without a parent so the caller decides the container; `initButtons` passes 0 for
	 * both ids and then re-initialises the button with the app's label and icon.
	 */
	public O7ImageButton createCustomButton(int textId, int imageId,
			ButtonOnActionTouchListener listener) {
		O7ImageButton view = (O7ImageButton) View.inflate(main,
				R.layout.o7_image_button, null);
		view.init(textId, imageId);
		view.setOnTouchListener(listener);
		return view;
	}

	/**
	 * Any failure from `cancel` is swallowed, and the field is cleared either way, so repeated
	 * calls do nothing.
	 */
	public void cancelHoldRingtoneButtonDialog() {
		if (holdRingtoneButtonDialog != null) {
			// catch - just in case
			try {
				holdRingtoneButtonDialog.cancel();
			} catch (Throwable t) {
			}
			holdRingtoneButtonDialog = null;
		}
	}

	/**
	 * Lifecycle hooks that `mainProxy` calls while the handler is registered, between `showView`
	 * and `hideView`.
	 */
	private void initViewHandler() {

		viewHandler = new ViewHandler() {

			@Override
			public boolean onResume() {
				com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(getMain(), getMainView());

				// A new intent closes the whole menu; any other resume is treated as a return from
				// an external app, which later makes `hideView` do a hard resume instead of a soft
				// one.
				if (mainProxy.isGotNewIntent()) {
					hideCurrentView();
					showMainMenuView();
					RecorderMenuView.this.hideView();
					return true;
				} else {
					externalAppLaunched = true;
					return false;
				}
			}

			@Override
			public boolean onPause() {
				cancelHoldRingtoneButtonDialog();
				cancelSetAsRingtoneDialog();

				if (activityAlreadyPaused) {
					return false;
				} else {
					activityAlreadyPaused = true;
				}

				if (getProgressView().isShown()) {
					onBackPressed();
				}

				return true;
			}

			@Override
			public void showView() {
				super.showView();
				mainProxy.registerViewHandler(viewHandler);
				externalAppLaunched = false;
				activityAlreadyPaused = false;
			}

			@Override
			public void hideView() {
				super.hideView();
				// Skipped when a new intent arrived, since `onResume` already closed the menu in
				// that case.
				if (!mainProxy.isGotNewIntent()) {
					if (externalAppLaunched) {
						mainProxy.hardResume();
					} else {
						mainProxy.softResume();
					}
				}
				mainProxy.unregisterViewHandler(this);
			}

			@Override
			public boolean onActivityResult(int requestCode, int resultCode,
					Intent data) {
				// Request code 7 closes the MMS sub-screen and 1 the mail sub-screen, both
				// returning to the main menu; the result is never reported as handled.
				if (requestCode == 7) {
					getMmsView().hideView();
					showMainMenuView();
				} else if (requestCode == 1) {
					getMailView().hideView();
					showMainMenuView();
				}
				return false;
			}
			
			@Override
			public boolean isViewVisible() {
				return RecorderMenuView.this.isShown();
			}

			@Override
			public boolean onBackPressed() {
				return RecorderMenuView.this.onBackPressed();
			}
		};
	}

	/**
	 * Both flags are set before the player starts, so on return `onEvent` only clears
	 * `playActivityLaunched` and the view handler treats the resume as an external app.
	 */
	public void playRecordedAnimation() {

		viewHandler.setFlagExternalAppLaunched();
		playActivityLaunched = true;

		main.startActivity(new Intent(main, AnimationPlayer.class));
	}

	/**
	 * Clears `currentTask` so completing the conversion shows the SD card sub-screen rather than
	 * launching a share; a missing card parks the request for replay.
	 */
	public void saveVideoToSDCard() {
		currentTask = null;

		if (!Util.checkSdCard(main)) {
			if (Util.showSdCardNeededMessage(mainProxy)) {
				resumingFromPermissionDialog = true;

				pendingSharingAction = new Pair<Integer, Pair<String, ResolveInfo>>(PENDING_saveVideoToSDCard, null);
			}

			return;
		}

		currentView = sdCardView;
		convertVideo(true);
	}

	public void sendViaMail() {
		currentTask = null;

		if (!Util.checkSdCard(main)) {
			if (Util.showSdCardNeededMessage(mainProxy)) {
				resumingFromPermissionDialog = true;

				pendingSharingAction = new Pair<Integer, Pair<String, ResolveInfo>>(PENDING_sendViaMail, null);
			}
			return;
		}

		currentView = mailView;
		convertVideo(true);
	}

	/**
	 * Same flow as the gallery path but with the 3gp flag on, ending on the MMS sub-screen.
	 */
	public void sendViaMMS() {
		currentTask = null;

		if (!Util.checkSdCard(main)) {
			if (Util.showSdCardNeededMessage(mainProxy)) {
				resumingFromPermissionDialog = true;

				pendingSharingAction = new Pair<Integer, Pair<String, ResolveInfo>>(PENDING_sendViaMMS, null);
			}
			return;
		}
		
		currentView = mmsView;
		convertVideo(true, true);
	}

	public void cancelSetAsRingtoneDialog() {
		if (setAsRingtoneDialog != null) {
			// catch - just in case
			try {
				setAsRingtoneDialog.cancel();
			} catch (Throwable t) {
			}
			setAsRingtoneDialog = null;
		}
	}

	/**
	 * Asks for confirmation while playing back the recorded sound; each exit (OK, cancel,
	 * dismissal) clears the dialog field and stops playback, and only OK starts
	 * `convertToRingtone`. The field lets `onPause` cancel the dialog.
	 */
	public void setAsRingtone() {
		currentTask = null;

		if (!Util.checkSdCard(main)) {
			if (Util.showSdCardNeededMessage(mainProxy)) {
				resumingFromPermissionDialog = true;

				pendingSharingAction = new Pair<Integer, Pair<String, ResolveInfo>>(PENDING_setAsRingtone, null);
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getMain());
		builder.setMessage(getMain().getString(R.string.recorder_menu_audio_set_as_ringtone_question));
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setAsRingtoneDialog = null;
						Engine.getEngine().getRecorder().stopSoundPlayback();
						convertToRingtone();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setAsRingtoneDialog = null;
						Engine.getEngine().getRecorder().stopSoundPlayback();
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setAsRingtoneDialog = null;
				Engine.getEngine().getRecorder().stopSoundPlayback();
			}
		});

		setAsRingtoneDialog = builder.show();

		Engine.getEngine().getRecorder().playbackSound(getMain());
	}

	/**
	 * Returns true when nothing was consumed and false when it closed something. Any running
	 * conversion is stopped first, then the innermost layer is closed: progress screen, then the
	 * active sub-screen, then the menu itself.
	 */
	public boolean onBackPressed() {
		if (!isShown()) {
			return true;
		}

		com.ixtenix.funnetworks.util.Util.enableImmersiveMode(main);

		// cancel if there is a converting dialog displayed
		AviCreator.quitConverting();

		if (progressView.isShown()) {
			progressView.hideView();
			showMainMenuView();
		} else if (currentView != null && currentView.isShown()) {
			com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(getMain(), getMainView());
			currentView.hideView();
			showMainMenuView();
		} else if (isShown()) {
			hideView();
		} else {
			return true;
		}
		return false;
	}
 
	public void convertVideo(ResolveInfo resolveInfo) {
		convertVideo(true, false, resolveInfo);
	}

	public void convertVideo() {
		convertVideo(false, false, null);
	}

	public void convertVideo(boolean fileOnSDCard) {
		convertVideo(fileOnSDCard, false, null);
	}

	public void convertVideo(boolean fileOnSDCard, boolean videoCodecVP8) {
		convertVideo(fileOnSDCard, videoCodecVP8, null);
	}

	/**
	 * The flag named `videoCodecVP8` is what sets the generator's `is3gp`. With a ResolveInfo, the
	 * app icon is scaled to the gallery-large drawable's height, halved when the boolean resource
	 * says so. For example, a 192×192 icon and a 144 px drawable with halving give 72, scaled by
	 * 72/192 = 0.375. Both axes target the same size, so a 100×50 icon also ends at 72×72. Without
	 * a ResolveInfo, the icon comes from `currentView`, which must be set. When `start()` returns
	 * false, nothing is rendered and the listener completes at once with the recorder's current
	 * AviData.
	 */
	public void convertVideo(boolean fileOnSDCard, boolean videoCodecVP8, ResolveInfo resolveInfo) {
		if (videoCreatorListener == null) {
			videoCreatorListener = createVideoCreatorListener();
		}

		progressView.setProgressText(R.string.recorder_menu_converting_video);

		if (resolveInfo != null) {

			Bitmap sourceBitmap = com.ixtenix.funnetworks.util.Util.drawableToBitmap(resolveInfo.loadIcon(packageManager));

			int width = sourceBitmap.getWidth();
			int height = sourceBitmap.getHeight();

			boolean shouldResizeIcon = getMain().getResources().getBoolean(R.bool.shouldResizeIconToHalfOfSize);

			int newIconSize;

			if (shouldResizeIcon) {
				int resId = getMain().getResources()
						.getIdentifier(getMain().getString(R.string.recorder_menu_button_icon_gallery_large_id),
								"drawable", getMain().getPackageName());

				newIconSize = getMain().getResources().getDrawable(resId).getIntrinsicHeight() / 2;
			} else {
				int resId = getMain().getResources()
						.getIdentifier(getMain().getString(R.string.recorder_menu_button_icon_gallery_large_id),
								"drawable", getMain().getPackageName());

				newIconSize = getMain().getResources().getDrawable(resId).getIntrinsicHeight();			
			}

			float scaleWidth = ((float)newIconSize / width);
			float scaleHeight = ((float)newIconSize / height);

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			// recreate the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
					width, height, matrix, true);

			progressView.getProgressIcon().setImageDrawable(new BitmapDrawable(main.getResources(), resizedBitmap));
		} else {
			progressView.setProgressIcon(currentView.getProgressIconRID());
		}

		hideMainMenuView();

		Engine.getEngine().recorder.videoGenerator.is3gp = videoCodecVP8;
		Engine.getEngine().recorder.videoGenerator.isMP3 = false;
		Engine.getEngine().recorder.videoGenerator.isSDCard = fileOnSDCard;
		if (Engine.getEngine().recorder.videoGenerator.start()) {
			AviCreator.renderAvi(fileOnSDCard, videoCreatorListener, videoCodecVP8);
		} else {
			videoCreatorListener.onComplete(Engine.getEngine().recorder
					.getAviData());
		}
	}

	/**
	 * The progress screen is shown here directly, unlike video conversion where `onProgressInit`
	 * shows it; rendering runs with the MP3 flag on.
	 */
	public void convertToRingtone() {
		if (ringtoneCreatorListener == null) {
			ringtoneCreatorListener = createRingtoneCreatorListener();
		}
		currentView = ringtoneView;

		progressView.setProgressText(R.string.recorder_menu_converting_audio);
		progressView.setProgressIcon(currentView.getProgressIconRID());

		hideMainMenuView();

		getProgressView().showView();
		Engine.getEngine().recorder.videoGenerator.isMP3 = true;
		if (Engine.getEngine().recorder.videoGenerator.start()) {
			// isSDCard = true
			// isMp3 = true
			AviCreator.renderAvi(true, ringtoneCreatorListener, false, true);
		} else {
			ringtoneCreatorListener.onComplete(Engine.getEngine().recorder
					.getAviData());
		}

	}

	/**
	 * Progress callbacks check for a null progress view because `hideViewInternal` nulls it while
	 * rendering callbacks may still arrive.
	 */
	private AviCreatorListener createVideoCreatorListener() {
		return new AviCreatorListener() {

			public void onProgressInit(final double percent) {
				if (getProgressView() == null) {
					return;
				}

				getProgressView().showView();
			}

			public void onProgressUpdate(final double percent) {
				if (getProgressView() == null) {
					return;
				}

				getProgressView().setProgress(percent);
			}

			// With a pending share, the sub-screen is closed and cleared so the menu reappears
			// after the launch. When there is no AviData, the task runs at once only if a stream
			// URI already exists. A file under external storage is media-scanned, and its task
			// runs in the scan callback. Any other file gets a file URI on the intent, but the
			// task is not run from this branch. For a gallery save, `currentView` is the SD card
			// screen, which is then shown; if its `showView` returns false, the main menu returns.
			public void onComplete(final AviData aviData) {
				TalkingFriendsApplication.getInstance().setAviData(aviData);

				if (currentTask != null && currentView != null) {
					currentView.hideView();
					currentView = null;
				}

				if (aviData == null) {
					if (currentTask != null && sendIntent != null
							&& contentUri != null) {
						sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						currentTask.run();
						currentTask = null;
					}

				} else {
					String path = aviData.getFilePath();
					String sdcardPath = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					if (path.startsWith(sdcardPath)) {
						mediaScannerNotifier.setPath(new File(path));
						mediaScannerNotifier.startMediaScan();
					} else {
						contentUri = Uri.fromFile(new File(path));

						if (sendIntent != null) {
							sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						}

					}

				}

				progressView.hideView();

				if (currentView != null) {
					if (!currentView.showView()) {
						showMainMenuView();
					}
				} else {
					showMainMenuView();
				}
			}

			// Stops the generator's processing when conversion is quit.
			public void onQuit() {
				Engine.getEngine().recorder.videoGenerator.stopProcessing();
			}

			// Logs the failure and shows a dialog; OK and cancel both hide the progress screen and
			// the current sub-screen, then return to the main menu.
			public void onError(Throwable t) {

				Logger.verbose("RecorderMenuView: AviCreatorListener: onError(): Throwable = "
						+ t.getLocalizedMessage());

				AlertDialog.Builder builder = new AlertDialog.Builder(getMain());
				builder.setTitle(getMain().getString(R.string.recorder_menu_converting_video_failed_title));
				builder.setMessage(getMain().getString(R.string.recorder_menu_converting_video_failed_text));
				builder.setPositiveButton(
						getMain().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getProgressView().hideView();
								getCurrentView().hideView();
								showMainMenuView();
								dialog.dismiss();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getProgressView().hideView();
						getCurrentView().hideView();
						showMainMenuView();

					}
				});
				builder.show();
			}

		};
	}

	/**
	 * After rendering, the audio is published as ringtone; an exception there goes through
	 * `onError`, so the user sees the same failure dialog as a rendering error. On success, the
	 * ringtone sub-screen replaces the progress screen.
	 */
	private AviCreatorListener createRingtoneCreatorListener() {
		return new AviCreatorListener() {

			@Override
			public void onProgressUpdate(final double percent) {
				getProgressView().setProgress(percent);
			}

			@Override
			public void onComplete(final AviData aviData) {
				TalkingFriendsApplication.getInstance().setAviData(aviData);

				try{
					PublishToRingtone.getInstance().setAsRingtone(getMain());
				}
				catch(Exception e){
					onError(e);

					return;
				}

				getProgressView().hideView();
				getRingtoneView().showView();
			}

			@Override
			public void onError(Throwable t) {
				Logger.error("RecorderMenuView.AudioCreatorListener.onError(): Throwable = "
						+ t.getLocalizedMessage());

				AlertDialog.Builder builder = new AlertDialog.Builder(getMain());
				builder.setTitle(getMain().getString(R.string.recorder_menu_converting_audio_failed_title));
				builder.setMessage(getMain().getString(R.string.recorder_menu_converting_audio_failed_text));
				builder.setNeutralButton(
						getMain().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getProgressView().hideView();
								showMainMenuView();
								dialog.dismiss();
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						getProgressView().hideView();
						showMainMenuView();

					}
				});
				builder.show();
			}

			@Override
			public void onQuit() {
				Engine.getEngine().recorder.videoGenerator.stopProcessing();
			}

		};
	}

	/**
	 * A container that already has children means the menu is inflated, so this returns false and
	 * nothing is re-initialised. Otherwise it builds the views, shows the main menu, registers the
	 * view handler, soft-pauses the main proxy, and subscribes to event id -1 for `onEvent`.
	 */
	protected boolean showViewInternal() {
		ViewGroup includeViewGroup = (ViewGroup) main
				.findViewById(includeID);
		if (includeViewGroup.getChildCount() > 0) {
			return false;
		}

		initView();

		if (currentView != null) {
			currentView.hideView();
		}
		showMainMenuView();
		mainView.setVisibility(View.VISIBLE);
		includeViewGroup.setVisibility(View.VISIBLE);
		viewHandler.showView();
		mainProxy.softPause();
		mainProxy.onRecorderMenuShown();
		mainProxy.getEventBus().addListener(-1, this);

		return true;
	}

	/**
	 * Stops any conversion, unregisters the view handler through its `hideView` before the field
	 * is nulled, and detaches touch listeners. It then empties the container, which lets
	 * `showViewInternal` inflate again next time, and drops every view, sub-screen and pending
	 * state reference. It also unsubscribes from the event bus and the banner listener.
	 */
	protected boolean hideViewInternal() {
		mainView.setVisibility(View.GONE);
		AviCreator.quitConverting();
		com.ixtenix.funnetworks.util.Util.hideSoftKeyboard(getMain(), getMainView());
		viewHandler.hideView();

		ViewGroup includeViewGroup = (ViewGroup) main
				.findViewById(includeID);

		// ----- Remove listeners ------- B:START
		mainView.setOnTouchListener(null);
		includeViewGroup.setOnTouchListener(null);

		View headerView = mainView
				.findViewById(R.id.recorderMenuButtonClose);
		headerView.setOnTouchListener(null);

		View buttonView = mainView
				.findViewById(R.id.recorderMenuButtonPlay);
		buttonView.setOnTouchListener(null);
		// ----- Remove listeners ------- E:END

		includeViewGroup.setVisibility(View.GONE);
		if (includeViewGroup.getChildCount() > 0) {
			includeViewGroup.removeAllViews();
		}

		mainView = null;
		mainMenuView = null;

		sharingListScrollView = null;
		buttonsListView = null;
		buttonsListViewLeft = null;
		buttonsListViewRight = null;

		progressView = null;

		sdCardView = null;
		mailView = null;
		mmsView = null;
		ringtoneView = null;

		galleryButton = null;

		if (ringtoneButton != null) {
			ringtoneButton.setOnTouchListener(null);
		}
		ringtoneButton = null;

		currentView = null;
		ageScreeningView = null;
		mediaScannerNotifier = null;
		currentTask = null;
		viewHandler = null;
		pendingSharingAction = null;

		mainProxy.getEventBus().removeListener(-1, this);
		mainProxy.getEventTracker().logEvent("screen-exit", "screen-share");
		mainProxy.mO7adsManager.removeOnBannerHeightChangeListener(this);
		return true;
	}

	/**
	 * Scrolls the button list back to the top each time the main menu returns.
	 */
	public void showMainMenuView() {
		sharingListScrollView.scrollTo(0, 0);
		mainMenuView.setVisibility(View.VISIBLE);
		mainMenuView.requestLayout();
		com.ixtenix.funnetworks.util.Util.enableImmersiveMode(main);
	}

	public void hideMainMenuView() {
		mainMenuView.setVisibility(View.GONE);
	}

	public void showCurrentView() {
		if (currentView != null) {
			currentView.showView();
		}
	}

	public void hideCurrentView() {
		if (currentView != null) {
			currentView.hideView();
		}
	}

	/**
	 * On AGE_GATE_FAILED, the dialog stays open, switches to its not-available view, and rebuilds
	 * the menu buttons for the new gate state; any other result closes it. Its gallery and
	 * ringtone buttons start the same actions as the menu and then close the dialog.
	 */
	public void showAgeScreeningDialog(){
		AgeGateDialog ageGateDialog = new AgeGateDialog(main);

		ageGateDialog.setOnResultListener(new AgeGateDialog.OnResultListener() {
			@Override
			public void onResultListener(AgeGateState state, AgeGateDialog dialog) {

				switch (state) {
					case AGE_GATE_FAILED:
						Logger.debug("==AgeGate== showAgeScreeningDialog AGE_GATE_FAILED");
						dialog.getAgeGateView().showVideoNotAvailableView();
						reloadButtons();
						return;
				}

				dialog.dismiss();
			}
		});

		ageGateDialog.setOnSharingButtonPressedListener(new AgeGateDialog.OnSharingButtonPressedListener() {
			@Override
			public void onSharingButtonPressedListener(AgeGateAction action, AgeGateDialog dialog) {

				switch (action) {
					case BUTTON_GALLERY:
						saveVideoToSDCard();
						break;
					case BUTTON_RINGTONE:
						setAsRingtone();
						break;
				}

				dialog.dismiss();
			}
		});

		ageGateDialog.show();
	}

	/**
	 * Empties the button containers and rebuilds them; `initButtons` resets the column counter, so
	 * alternation starts on the left again.
	 */
	public void reloadButtons() {

		if (buttonsListView != null && !landscape) buttonsListView.removeAllViews();
		if (buttonsListViewLeft != null) buttonsListViewLeft.removeAllViews();
		if (buttonsListViewRight != null) buttonsListViewRight.removeAllViews();

		initButtons();
	}

	public Activity getMain() {
		return this.main;
	}

	public RecorderViewHelper getCurrentView() {
		return this.currentView;
	}

	public RecorderMenuProgressView getProgressView() {
		return this.progressView;
	}

	public View getMainMenuView() {
		return mainMenuView;
	}

	public void setCurrentView(RecorderViewHelper currentView) {
		this.currentView = currentView;
	}

	public RecorderMenuSDCardView getSdCardView() {
		return sdCardView;
	}

	public RecorderMenuMailView getMailView() {
		return mailView;
	}

	public RecorderMenuMMSView getMmsView() {
		return mmsView;
	}

	public RecorderMenuRingtoneView getRingtoneView() {
		return ringtoneView;
	}

	public ViewHandler getViewHandler() {
		return viewHandler;
	}

	public MainProxy getMainProxy() {
		return mainProxy;
	}

	public O7ImageButton getGalleryButton() {
		return galleryButton;
	}

	public O7ImageButton getRingtoneButton() {
		return ringtoneButton;
	}

	public PackageManager getPackageManager() {
		return packageManager;
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * For event -1: a return from the player only clears its flag, a return from the SD card
	 * message only clears that flag, and otherwise dialog -26 is requested from the main proxy.
	 */
	@Override
	public void onEvent(int eventId, Object data) {
		if (eventId == -1) {
			if (!playActivityLaunched) {
				if (!resumingFromPermissionDialog) {
					mainProxy
							.checkAndOpenDialog(-26);
				} else {
					resumingFromPermissionDialog = false;
				}

			} else {
				playActivityLaunched = false;
			}
		}
	}

	/**
	 * Small screens always use one column. Normal screens use one column when density is at most
	 * 1.5, so 1.5 qualifies but 2.0 does not. Larger sizes use two.
	 */
	private boolean showSingleColumn() {
		boolean isSmallScreen = (main.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;

		if (isSmallScreen) {
			return true;
		}

		boolean isNormalScreen = (main.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;

		if (isNormalScreen) {
			boolean isLowDensity = main.getResources().getDisplayMetrics().density <= 1.5;

			return isLowDensity;
		}

		return false;
	}

	public void setPlayActivityLaunched(boolean playActivityLaunched) {
		this.playActivityLaunched = playActivityLaunched;
	}

	public AgeGateView getAgeScreeningView(){
		return ageScreeningView;
	}

	// ---- UiStateManager ---- //
	public UiStateManager getUiStateManager(){
		return uiStateManager;
	}


	/**
	 * Reads the media DATA column of the first row for the URI; the cursor is closed in the
	 * finally block even if reading throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Replays the parked action only while the menu is shown and the first grant result is
	 * PERMISSION_GRANTED. For example, a gallery press without storage access stores
	 * (PENDING_saveVideoToSDCard, null), and a grant calls `saveVideoToSDCard` again. The pending
	 * action is cleared in every case, so a later result cannot replay it.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if (!isShown()) {
			pendingSharingAction = null;

			return;
		}

		if (pendingSharingAction != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			switch (pendingSharingAction.first) {
				case PENDING_onButtonClick:
					onButtonClick(pendingSharingAction.second.first, pendingSharingAction.second.second);

					break;

				case PENDING_saveVideoToSDCard:
					saveVideoToSDCard();

					break;

				case PENDING_sendViaMail:
					sendViaMail();

					break;

				case PENDING_sendViaMMS:
					sendViaMMS();

					break;

				case PENDING_setAsRingtone:
					setAsRingtone();

					break;
			}
		}

		pendingSharingAction = null;
	}

	/**
	 * Applies the new banner height as top padding to every child, as `initView` does on
	 * inflation.
	 */
	@Override
	public void onBannerHeightChange(int height) {
		for (int i = 0; i < ((ViewGroup) mainView).getChildCount(); i++) {
			((ViewGroup) mainView).getChildAt(i).setPadding(0, height, 0, 0);
		}
	}
}
