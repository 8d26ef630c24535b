/*
 * Builds and drives the shared layer of the scenes: it looks up the on-screen buttons, counters
 * and progress bars, registers touch zones and button listeners with the touch zone manager, and
 * keeps their visibility and images in step with preferences and user progress. The owner
 * constructs it and then calls init() once, and onEnter may run only after that, because onEnter
 * uses the debug zone that init creates. onEnter and afterPreferencesChange refresh the UI, while
 * the four task-completed callbacks animate the task button and any puzzle piece that has just
 * opened. A single-thread executor runs background work in submission order. The update popup is
 * shown at once, or it is deferred until the scene is entered and the device is online.
 */
package com.ixtenix.talkingginger.scene;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.videogallery.VideoGallery;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.AuxAnimation;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.RecorderButtonAndCounterManager;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.talkingfriends.vg.VG;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.TouchZones;
import com.ixtenix.talkingginger.gamelogic.UserProgress;
import com.ixtenix.talkingginger.settings.AppSettings;
import com.ixtenix.talkingginger.view.VerticalProgressBar;
import com.ixtenix.util.Util;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.util.Assert;

/**
 * Base scene that initializes the buttons and touch zones shared
 * by the scenes.
 */
public class BaseScene extends Scene implements EventListener {
	/**
	 * Milliseconds passed to postDelayed before the update popup hides itself, so the popup stays
	 * up for 10 seconds unless it is hidden earlier.
	 */
	private static final int HIDE_UPDATE_APP_VIEW_TIMEOUT = 10000;
	private final Main main;
	private final SceneManager sceneManager;
	private final TouchZoneManager touchZoneManager;
	private final ViewGroup scene;
	private final UserProgress userProgress;

	private View videoGalleryButton;
	private ImageView recorderButton;
	private TextView videoSharingGalleryButtonBadge;
	private ImageView videoAdButton;
	private ImageView buttonOffers;
    private ImageView gamewallButton;
	/**
	 * Written only by toggleVideoAdButton when it actually shows or hides the video ad button; a
	 * show request that is refused leaves it unchanged.
	 */
	private boolean showVideoAdButton;
	/**
	 * Computed in afterPreferencesChange from the preference and the gallery URL check.
	 */
	private boolean showNewVideoGalleryButton;

	// toothpaste counter
	private final TextView toothPasteAboveCounterTextView;
	private final TextView toothPasteBelowCounterTextView;

	// progress bars
	private final VerticalProgressBar dryingProgressBar;
	private final VerticalProgressBar showeringProgressBar;
	private final VerticalProgressBar teethBrushingProgressBar;

	private View infoButton;
	private ImageView oppo_relax;
	private View gridButton;

	// puzzle buttons
	private ImageView puzzle1Button;
	private ImageView puzzle2Button;
	private ImageView puzzle3Button;
	private ImageView puzzle4Button;

	// puzzle drawables
	private final Drawable puzzle1_1;
	/**
	 * The _1 and _7 drawables are loaded once and kept so that openNextPuzzlePart can compare an
	 * ImageView's current drawable to them by identity; a freshly loaded copy of the same resource
	 * would never match.
	 */
	private final Drawable puzzle2_1;
	private final Drawable puzzle3_1;
	private final Drawable puzzle4_1;
	private final Drawable puzzle1_7;
	private final Drawable puzzle2_7;
	private final Drawable puzzle3_7;
	private final Drawable puzzle4_7;

	private ImageView toiletPaperButton;
	private ImageView showerButton;
	private ImageView hairDryerButton;
	private ImageView toothbrushButton;
	private ImageView toothbrushTimerButton;
	private ImageView toothPasteBuyButton;

	// toothpaste counters layout
	private LinearLayout toothPasteAboveCounter;
	private LinearLayout toothPasteBelowCounter;

	// touchzones
	private TouchZone debugZone;
	private TouchZone showerZone;
	private TouchZone leftFootZone;
	private TouchZone rightFootZone;

	/**
	 * Set at the end of init(); it stops a second init() call and makes showButtonGamewall a no-op
	 * before the buttons exist.
	 */
	private boolean init = false;

	/**
	 * Inflated from its ViewStub on the first showUpdateApp call and reused afterwards; it stays
	 * null until then, which hideUpdateApp checks.
	 */
	private View updateAppView;
	/**
	 * Pending auto-hide task posted on updateAppView, kept so that hideUpdateApp can cancel it.
	 */
	private Runnable updateAppViewRunnable;
	/**
	 * Set when a popup was requested but could not be shown yet; onEnter retries while it is true.
	 */
	private boolean showUpdateAppPopUp = false;
	private VG vg;
	/**
	 * One worker thread, so queued tasks run one at a time in submission order: the constructor's
	 * task that assigns vg always finishes before any later impression task reads it.
	 */
	private ExecutorService tpool = Executors.newFixedThreadPool(1);

	/**
	 * Looks up views that must already be in the activity's layout, subscribes to event id 1 and
	 * loads the puzzle drawables; touch zones and button listeners are set up later, in init().
	 */
	public BaseScene(final Main main, SceneManager sceneManager) {
		this.main = main;
		this.sceneManager = sceneManager;
		touchZoneManager = sceneManager.getTouchZoneManager();
		scene = touchZoneManager.getViewGroup();
		userProgress = main.getUserProgress();

		toothPasteAboveCounter = (LinearLayout) main.findViewById(R.id.toothPasteAboveCounter);
		toothPasteBelowCounter = (LinearLayout) main.findViewById(R.id.toothPasteBelowCounter);

		toothPasteAboveCounterTextView = (TextView) main.findViewById(R.id.toothPasteAboveCounterText);
		toothPasteBelowCounterTextView = (TextView) main.findViewById(R.id.toothPasteBelowCounterText);

		dryingProgressBar = (VerticalProgressBar) main.findViewById(R.id.dryingProgressBar);
		showeringProgressBar = (VerticalProgressBar) main.findViewById(R.id.showeringProgressBar);
		teethBrushingProgressBar = (VerticalProgressBar) main.findViewById(R.id.teethBrushingProgressBar);

		RecorderButtonAndCounterManager.createInstance(main, main.getEventBus(), 
				com.ixtenix.talkingfriends.R.id.recorderButton, com.ixtenix.talkingfriends.R.id.recorderCounterView,
				com.ixtenix.talkingfriends.R.id.recorderCounterText,
				com.ixtenix.talkingfriends.R.drawable.button_rec1, com.ixtenix.talkingfriends.R.drawable.button_rec0,
				com.ixtenix.talkingfriends.R.drawable.button_rec2,
				R.anim.recorder_counter_slide_down);

		// Only event id 1 is subscribed, which matches the single case onEvent accepts.
		main.getEventBus().addListener(1, this);

		puzzle1_1 = main.getResources().getDrawable(R.drawable.puzzle1_1);
		puzzle2_1 = main.getResources().getDrawable(R.drawable.puzzle2_1);
		puzzle3_1 = main.getResources().getDrawable(R.drawable.puzzle3_1);
		puzzle4_1 = main.getResources().getDrawable(R.drawable.puzzle4_1);
		puzzle1_7 = main.getResources().getDrawable(R.drawable.puzzle1_7);
		puzzle2_7 = main.getResources().getDrawable(R.drawable.puzzle2_7);
		puzzle3_7 = main.getResources().getDrawable(R.drawable.puzzle3_7);
		puzzle4_7 = main.getResources().getDrawable(R.drawable.puzzle4_7);

		// vg is assigned on the executor thread, so it may not be set yet when the constructor
		// returns; only tasks queued on tpool read it.
		tpool.execute(new Runnable() {

			@Override
			public void run() {
				boolean isDebugMode = main.isInDebugMode();
				vg = new VG(main, isDebugMode);
				vg.showAds = !main.isFullVersion(true);
			}
		});
	}

    /**
     * Initializes the touch zones and buttons; may be called only once.
     */
	public void init() {
		// Assert.state throws IllegalStateException on a second call, so touch zones and listeners
		// are never registered twice.
		Assert.state(!init, "Already initialized");

		// init is set only after both steps succeed, so an exception in either one leaves init
		// false and keeps showButtonGamewall inactive.
		initTouchZones();

		initButtons();

		init = true;
	}

	
    /**
     * Shows the scene, applies the debug backgrounds to the touch zones and
     * buttons, refreshes the UI from the preferences and shows a pending
     * update popup.
     */
	@Override
	public void onEnter() {
		// super.onEnter() runs first, before afterPreferencesChange and
		// checkAndShowUpdateAppPopUp, both of which check isEntered().
		super.onEnter();

		touchZoneManager.setDebugBackgroundToAllTouchZones();
		touchZoneManager.setDebugBackgroundToAllButtons();
		// debugZone is created in initTouchZones, so onEnter needs init() to have run; the zone is
		// shown only in debug mode.
		debugZone.setVisibility(TalkingFriendsApplication.isInDebugMode() ? View.VISIBLE : View.GONE);

		scene.setVisibility(View.VISIBLE);

		// Ignored until init has run; afterPreferencesChange calls it again just below.
		showButtonGamewall(main.getGamewallPublisherViewHelper().canShow());

		afterPreferencesChange();

		// The message queue is processed only between onEnter and onExit, which stops it.
		MainProxy.messageQueue.startProcessing(main);
		
		// Retries a popup that checkAndShowUpdateAppPopUp deferred, for example one requested
		// while offline or before the scene was entered.
		if (showUpdateAppPopUp) {
			checkAndShowUpdateAppPopUp();
		}

		// Swaps in the labelled video ad image; nothing in this class switches it back.
		if (GridManager.shouldShowAdLabel(main)) {
			videoAdButton.setImageResource(R.drawable.button_video_ad_label);
		}

	}

    /**
     * Shows the update popup if there is an update URL, the scene is entered
     * and the device is online; otherwise remembers to show it later.
     */
	public void checkAndShowUpdateAppPopUp() {
		// A null URL ends the check without touching the pending flag, so an earlier deferred
		// request stays pending.
		if (main.getGridManager().getUpdateUrl(false) == null) {
			// no update URL, nothing to show
			return;
		}

		// Example: a call while offline sets the flag, and the next onEnter while online shows the
		// popup and clears the flag; a call while already entered and online shows it at once.
		if (isEntered() && Util.isOnline(main)) {
			showUpdateApp();
			showUpdateAppPopUp = false;
		} else {
			showUpdateAppPopUp = true;
		}
	}
	
    /**
     * Hides the scene, the progress bars, the gamewall button and the update
     * popup and stops processing the message queue.
     */
	@Override
	public void onExit() {
		super.onExit();

		scene.setVisibility(View.GONE);
		showButtonGamewall(false);

		// Each setter returns early when all puzzles are unlocked, and in that case the bars are
		// left as they are.
		setDryingProgressVisible(false);
		setShoweringProgressVisible(false);
		setTeethBrushingProgressVisible(false);

		MainProxy.messageQueue.stopProcessing();

		// Also cancels the pending auto-hide task if the popup is showing.
		hideUpdateApp();
	}


	/**
     * Registers the touch zones shared by the scenes.
     */
	protected void initTouchZones() {
		// Each zone is registered with a TouchZones id and then bound by addClickZone to one or
		// more action ids; the shower zone gets two.
		debugZone = new TouchZone(main);
		touchZoneManager.addTouchZone(debugZone, TouchZones.DEBUG_BUTTON);
		touchZoneManager.addClickZone(debugZone, -5);

		showerZone = new TouchZone(main);
		touchZoneManager.addTouchZone(showerZone, TouchZones.SHOWER);
		touchZoneManager.addClickZone(showerZone, 12, 13);

		// The main and toothbrush scenes add their own zones at this point in the registration
		// sequence, between the shower and foot zones.
		sceneManager.getMainScene().initTouchZones();
		sceneManager.getToothbrushScene().initTouchZones();

		leftFootZone = new TouchZone(main);
		touchZoneManager.addTouchZone(leftFootZone, TouchZones.LEFT_FOOT);
		touchZoneManager.addClickZone(leftFootZone, 3);

		rightFootZone = new TouchZone(main);
		touchZoneManager.addTouchZone(rightFootZone, TouchZones.RIGHT_FOOT);
		touchZoneManager.addClickZone(rightFootZone, 4);

		// the main scene's second set of touch zones goes after the foot zones
		sceneManager.getMainScene().initTouchZones2();
	}


	  /**
     *  Looks up the buttons and registers their touch listeners.
     */
	protected void initButtons() {
		// Each of these views must exist in the layout, because getId() is called on them below
		// when the listeners are registered.
		recorderButton = (ImageView) main.findViewById(com.ixtenix.talkingfriends.R.id.recorderButton);

		videoGalleryButton = main.findViewById(com.ixtenix.talkingfriends.R.id.videoSharingGalleryButton);
		videoSharingGalleryButtonBadge = (TextView) main.findViewById(com.ixtenix.talkingfriends.R.id.videoSharingGalleryButtonBadge);
		infoButton = main.findViewById(com.ixtenix.talkingfriends.R.id.buttonInfo);
		gridButton = main.findViewById(R.id.gridButtonLayout);

		puzzle1Button = (ImageView) main.findViewById(R.id.puzzle1);
		puzzle2Button = (ImageView) main.findViewById(R.id.puzzle2);
		puzzle3Button = (ImageView) main.findViewById(R.id.puzzle3);
		puzzle4Button = (ImageView) main.findViewById(R.id.puzzle4);
		toiletPaperButton = (ImageView) main.findViewById(R.id.toiletPaper);
		showerButton = (ImageView) main.findViewById(R.id.shower);
		hairDryerButton = (ImageView) main.findViewById(R.id.hairDryer);
		toothbrushButton = (ImageView) main.findViewById(R.id.toothbrush);
		toothPasteBuyButton = (ImageView) main.findViewById(R.id.toothPasteBuy);
		toothbrushTimerButton = (ImageView) main.findViewById(R.id.toothbushTimer);
		// Only for one remote config id is this extra button shown, calling main.openOppoRelax()
		// on click; otherwise oppo_relax stays null.
		if (AppConfig.REMOTE_CONFIG_ID.equals("oppo")) {
			oppo_relax = (ImageView) main.findViewById(R.id.oppo_relax);
			oppo_relax.setVisibility(View.VISIBLE);
			oppo_relax.setOnClickListener(v -> {
				main.openOppoRelax();
			});

		}
		videoAdButton = (ImageView) main.findViewById(R.id.buttonVideoAd);
		buttonOffers = (ImageView) main.findViewById(R.id.buttonOffers);
		gamewallButton = (ImageView) main.findViewById(R.id.buttonGamewall);

		// Every listener acts in onRelease after calling super.onRelease; most pass a numeric
		// action id unchanged to the state manager's fireAction.
		ButtonOnActionTouchListener recorderListener = new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				Engine.getEngine().getRecorder().toggleRecording();

			}
		};
		touchZoneManager.addButtonZone(recorderButton.getId(), recorderListener);

		ButtonOnActionTouchListener videoGalleryListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				main.openVideoGallery();
				// Clears the badge in the same "prefs" file that afterPreferencesChange reads; an
				// empty string there means no badge, so the badge stays hidden on later refreshes
				// until a new value is written.
				main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("videoGalleryBadge", "")
						.apply();
				videoSharingGalleryButtonBadge.setText("");
				videoSharingGalleryButtonBadge.setVisibility(View.GONE);
			}

		};
		touchZoneManager.addButtonZone(videoGalleryButton.getId(), videoGalleryListener);

		ButtonOnActionTouchListener infoListener = new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(-10);

			}
		};
		touchZoneManager.addButtonZone(infoButton.getId(), infoListener);

		ButtonOnActionTouchListener gridListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(-11);

			}
		};
		touchZoneManager.addButtonZone(gridButton.getId(), gridListener);

		ButtonOnActionTouchListener toothPasteBuyListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(16);
				// For one remote config id, the purchase manager is also flagged after the action
				// fires.
				if(AppConfig.REMOTE_CONFIG_ID.equals("vivo")) {
					AppSettings.purchasemanagerimpl.setIsBililing(true);
				}
			}
		};
		touchZoneManager.addButtonZone(toothPasteBuyButton.getId(), toothPasteBuyListener);

		ButtonOnActionTouchListener puzzleListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(10);
			}
		};
		// Registered by R.id.puzzle, not by any of the four piece ImageViews looked up above.
		touchZoneManager.addButtonZone(R.id.puzzle, puzzleListener);

		ButtonOnActionTouchListener toiletPaperListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(11);
			}
		};
		touchZoneManager.addButtonZone(toiletPaperButton.getId(), toiletPaperListener);

		// These overloads take action ids instead of a listener; the shower ids 12 and 13 are the
		// same ones bound to showerZone in initTouchZones.
		touchZoneManager.addButtonZone(showerButton.getId(), 12, 13, 13);
		touchZoneManager.addButtonZone(hairDryerButton.getId(), 14, 15, 15);
		
		touchZoneManager.addButtonZone(toothbrushButton.getId(), 102, 103, 103);

		ButtonOnActionTouchListener toothbrushTimerListener = new ButtonOnActionTouchListener(true) {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(17);
			}
		};
		touchZoneManager.addButtonZone(toothbrushTimerButton.getId(), toothbrushTimerListener);

		ButtonOnActionTouchListener videoAdListener = new ButtonOnActionTouchListener(true) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(-6);
			}
		};
		touchZoneManager.addButtonZone(videoAdButton.getId(), videoAdListener);

		ButtonOnActionTouchListener offersListener = new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(400);
			}
		};
		touchZoneManager.addButtonZone(buttonOffers.getId(), offersListener);

		ButtonOnActionTouchListener gamewallListener = new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				main.getStateManager().fireAction(-16);
			}
		};
		touchZoneManager.addButtonZone(gamewallButton.getId(), gamewallListener);

		// Runs last because toggleVideoAdButton returns early while videoAdButton is still null.
		toggleVideoAdButton(main.isClipLoaded());
	}
	
	
	/**
     * Reports a video gallery button impression on the background thread
     * if the button is visible.
     */
	private void reportVGButtonImpression() {
		// No impression is reported for a hidden button, so afterPreferencesChange calls this only
		// after it has set the gallery button's visibility.
		if (videoGalleryButton.getVisibility() != View.VISIBLE) {
			return;
		}
		// Queued on tpool so it runs after the constructor's task has assigned vg.
		tpool.execute(new Runnable() {

			@Override
			public void run() {
				vg.reportVGButtonImpression();
			}
		});
	}

	
	
    /**
     * Refreshes the buttons' visibility and images from the preferences
     * and the user progress.
     */
	public void afterPreferencesChange() {
		// Returns early unless the scene is entered, so changes made while it is away are applied
		// at the next onEnter, which calls this method.
		if (!isEntered()) {
			return;
		}

		// Two preference files are read: the one named by getPreferencesName() for the gallery
		// switch, and "prefs" for the badge text.
		SharedPreferences prefs = main.getSharedPreferences(main.getPreferencesName(), Context.MODE_PRIVATE);

		// A missing key defaults to shown, but a gallery URL is still required.
		showNewVideoGalleryButton = prefs.getBoolean("videoGallery", true)
				&& VideoGallery.isVideoGalleryUrlAvailable(main.getApplicationContext());

		// isToothPasteReady already includes !isFullVersion(false), so showAbove equals
		// isToothPasteReady. Example: not full with both managers ready shows the buy button and
		// the upper counter; not full with either manager not ready shows only the lower counter;
		// full version hides all three.
		boolean isToothPasteReady = !main.isFullVersion(false) && main.getToothPasteManager().isReady()
				&& main.getIapPackManager().isReady();
		boolean showAboveToothPasteCounter = !main.isFullVersion(false) && isToothPasteReady;
		boolean showBelowToothPasteCounter = !main.isFullVersion(false) && !isToothPasteReady;

		infoButton.setVisibility(View.VISIBLE);
		recorderButton.setVisibility(View.VISIBLE);
		videoGalleryButton.setVisibility(showNewVideoGalleryButton ? View.VISIBLE : View.GONE);
		reportVGButtonImpression();
		String videoGalleryBadge = main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryBadge", "");
		videoSharingGalleryButtonBadge.setText(videoGalleryBadge);
		videoSharingGalleryButtonBadge.setVisibility(videoGalleryBadge.equals("") ? View.GONE : View.VISIBLE);
		toothPasteBuyButton.setVisibility(isToothPasteReady ? View.VISIBLE : View.GONE);
		toothPasteAboveCounter.setVisibility(showAboveToothPasteCounter ? View.VISIBLE : View.GONE);
		toothPasteBelowCounter.setVisibility(showBelowToothPasteCounter ? View.VISIBLE : View.GONE);

		boolean allPuzzlesUnlocked = main.getPuzzleViewHelper().areAllPuzzlesUnlocked();

		// Once all puzzles are unlocked, every task button shows its _0 image and no piece counts
		// as done, whatever the progress is.
		boolean isToiletPaperDone = userProgress.isToiletPaperDone() && !allPuzzlesUnlocked;
		boolean isShoweringDone = userProgress.isEnoughShowering() && !allPuzzlesUnlocked;
		boolean isDryingDone = userProgress.isEnoughDrying() && !allPuzzlesUnlocked;
		boolean isTeethBrushingDone = userProgress.isEnoughTeethBrushing() && !allPuzzlesUnlocked;

		toiletPaperButton.setImageResource(isToiletPaperDone ? R.drawable.toiletpaper_on : R.drawable.toiletpaper_0);
		showerButton.setImageResource(isShoweringDone ? R.drawable.shower_on : R.drawable.shower_0);
		hairDryerButton.setImageResource(isDryingDone ? R.drawable.hairdryer_on : R.drawable.hairdryer_0);
		toothbrushButton.setImageResource(isTeethBrushingDone ? R.drawable.toothbrush_on : R.drawable.toothbrush_0);

		// Pieces open by count, not by which task is done: with showering and drying done,
		// puzzlesDone is 2, so pieces 1 and 2 show _7 and pieces 3 and 4 show _1. The count never
		// exceeds 4, so == 4 matches >= 4.
		int puzzlesDone = allPuzzlesUnlocked ? 0 : countPuzzlesDone();
		puzzle1Button.setImageDrawable(puzzlesDone >= 1 ? puzzle1_7 : puzzle1_1);
		puzzle2Button.setImageDrawable(puzzlesDone >= 2 ? puzzle2_7 : puzzle2_1);
		puzzle3Button.setImageDrawable(puzzlesDone >= 3 ? puzzle3_7 : puzzle3_1);
		puzzle4Button.setImageDrawable(puzzlesDone == 4 ? puzzle4_7 : puzzle4_1);

		// Refreshes the counter text, which otherwise changes only on event id 1.
		onToothPasteNumberChange();
		
		showButtonGamewall(main.getGamewallPublisherViewHelper().canShow());
	}

	
    /**
     * Handles the tooth paste number change event (id 1).
     */
	@Override
	public void onEvent(int eventId, Object data) {
		// Any id other than 1 throws IllegalArgumentException.
		switch (eventId) {
		case 1:
			onToothPasteNumberChange();
			break;
		default:
			throw new IllegalArgumentException("Unknown eventId=" + eventId);
		}
	}

	
    /**
    * Updates the tooth paste counters with the current number.
    */
	public void onToothPasteNumberChange() {
		int toothPasteNumber = main.getToothPasteManager().getNumber();

		// Formats with the default locale's grouping, for example 12345 becomes "12,345" in an
		// English locale; both counters get the same text, and afterPreferencesChange shows at
		// most one of them.
		String toothPasteNumberString = NumberFormat.getIntegerInstance().format(toothPasteNumber);
		toothPasteAboveCounterTextView.setText(toothPasteNumberString);
		toothPasteBelowCounterTextView.setText(toothPasteNumberString);
	}

	
    /**
     * Counts the completed tasks (toilet paper, showering, drying,
     * teeth brushing).
     * 
     * @return counter the number of puzzles done.	
     */
	private int countPuzzlesDone() {
		// The result runs from 0 to 4, one for each progress check; afterPreferencesChange and
		// openNextPuzzlePart both map it onto pieces 1 to 4 in order.
		int counter = 0;

		if (userProgress.isToiletPaperDone()) {
			counter++;
		}

		if (userProgress.isEnoughShowering()) {
			counter++;
		}

		if (userProgress.isEnoughDrying()) {
			counter++;
		}

		if (userProgress.isEnoughTeethBrushing()) {
			counter++;
		}
		return counter;
	}

	
   /**
	 * Animates the puzzle parts that have just been unlocked and plays
	 * the unlock sound.
	 */
	private void openNextPuzzlePart() {
		// A piece animates only if the count has reached it and its view still holds the exact
		// closed drawable. Once the animation resource replaces that drawable, the identity check
		// fails, so a later call does not restart it. Example: a count rising from 1 to 2 animates
		// only piece 2.
		int puzzlesDone = countPuzzlesDone();

		if (puzzlesDone >= 1 && puzzle1Button.getDrawable() == puzzle1_1) {
			puzzle1Button.setImageResource(R.drawable.puzzle1_button_animation);
			((AnimationDrawable) puzzle1Button.getDrawable()).start();
		}

		if (puzzlesDone >= 2 && puzzle2Button.getDrawable() == puzzle2_1) {
			puzzle2Button.setImageResource(R.drawable.puzzle2_button_animation);
			((AnimationDrawable) puzzle2Button.getDrawable()).start();
		}

		if (puzzlesDone >= 3 && puzzle3Button.getDrawable() == puzzle3_1) {
			puzzle3Button.setImageResource(R.drawable.puzzle3_button_animation);
			((AnimationDrawable) puzzle3Button.getDrawable()).start();
		}

		// Piece 4 opens only when all four tasks are done.
		if (puzzlesDone == 4 && puzzle4Button.getDrawable() == puzzle4_1) {
			puzzle4Button.setImageResource(R.drawable.puzzle4_button_animation);
			((AnimationDrawable) puzzle4Button.getDrawable()).start();
		}

		// The unlock sound plays on every call, even when no piece changed.
		Engine.getEngine().playAuxAnimation(new AuxAnimation() {

			private Sound sound;

			{
				// Marked not recordable in the instance initializer, before the engine receives
				// the animation.
				isRecordable = false;
			}

			@Override
			public void onEntry() {
				super.onEntry();
				sound = Engine.getEngine().wavSounds.getSound("ting_ting");
				sound.setStopDelay(1500);
				playSound(sound);
			}

			@Override
			public void onExit() {
				super.onExit();
				sound.stopPlaying();
			}

			@Override
			public void quit() {
				super.quit();
				// Checks for null because sound is assigned only in onEntry.
				if (this.sound != null) {
					sound.stopPlaying();
				}
			}
		});
	}

   /**
    * Animates the toilet paper button and the next puzzle part unless
    * all puzzles are unlocked.
    */
	public void onToiletPaperCompleted() {
		// Does nothing unless the scene is entered and puzzles remain locked; the same two guards
		// open each of the four completion callbacks.
		if (!isEntered()) {
			return;
		}

		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		// The static image is replaced by the animation resource, and the cast requires that
		// resource to load as an AnimationDrawable.
		toiletPaperButton.setImageResource(R.drawable.toiletpaper_button_animation);
		((AnimationDrawable) toiletPaperButton.getDrawable()).start();

		// Progress must already count the task as done for a new piece to open here.
		openNextPuzzlePart();
	}

	
   /**
    * Animates the shower button and the next puzzle part unless
    * all puzzles are unlocked.
    */
	public void onShoweringCompleted() {
		if (!isEntered()) {
			return;
		}

		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		showerButton.setImageResource(R.drawable.shower_button_animation);
		((AnimationDrawable) showerButton.getDrawable()).start();

		openNextPuzzlePart();
	}

	
    /**
     * Animates the hair dryer button and the next puzzle part unless
     * all puzzles are unlocked.
     */
	public void onDryingCompleted() {
		if (!isEntered()) {
			return;
		}

		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		hairDryerButton.setImageResource(R.drawable.hairdryer_button_animation);
		((AnimationDrawable) hairDryerButton.getDrawable()).start();

		openNextPuzzlePart();
	}

    /**
     * Animates the toothbrush button and the next puzzle part unless
     * all puzzles are unlocked.
     */
	public void onTeethBrushingCompleted() {
		if (!isEntered()) {
			return;
		}

		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		toothbrushButton.setImageResource(R.drawable.toothbrush_button_animation);
		((AnimationDrawable) toothbrushButton.getDrawable()).start();

		openNextPuzzlePart();
	}

	
    /**
     * Shows or hides the drying progress bar unless all puzzles are unlocked.
     * 
     * @param visible whether the drying bar is shown
     */
	public void setDryingProgressVisible(boolean visible) {
		// With all puzzles unlocked, the bar is neither shown, closed nor updated, so it keeps
		// whatever state it had.
		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		if (visible) {
			dryingProgressBar.setVisibility(View.VISIBLE, R.drawable.tpb_fan, R.drawable.tpb_ending_line_fan_top_spacing);
		} else {
			dryingProgressBar.close();
		}

		// The fraction is refreshed whether the bar was just shown or closed.
		onDryingProgressChange();
	}

	
    /**
     * Updates the drying completed fraction.
     */
	public void onDryingProgressChange() {
		dryingProgressBar.setCompleted(userProgress.getDryingProgress());
	}

	/**
     * Shows or hides the showering progress bar unless all puzzles are unlocked.
     * 
     * @param visible whether the showering bar is shown
     */
	public void setShoweringProgressVisible(boolean visible) {
		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		if (visible) {

			showeringProgressBar.setVisibility(View.VISIBLE, R.drawable.tpb_shower, R.drawable.tpb_ending_line_shower_top_spacing);
		} else {
			showeringProgressBar.close();
		}

		onShoweringProgressChange();
	}

	/**
     * Updates the showering completed fraction.
     */
	public void onShoweringProgressChange() {
		showeringProgressBar.setCompleted(userProgress.getShoweringProgress());
	}

	/**
     * Shows or hides the teeth brushing progress bar unless all puzzles are unlocked.
     * 
     * @param visible whether the teeth brushing bar is shown
     */
	public void setTeethBrushingProgressVisible(boolean visible) {
		if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
			return;
		}

		if (visible) {
			teethBrushingProgressBar.setVisibility(View.VISIBLE, R.drawable.tpb_toothbrush,
					R.drawable.tpb_ending_line_toothbrush_top_spacing);
		} else {
			teethBrushingProgressBar.close();
		}

		onTeethBrushingProgressChange();
	}

	/**
     * Updates the teeth brushing completed fraction.
     */
	public void onTeethBrushingProgressChange() {
		teethBrushingProgressBar.setCompleted(userProgress.getTeethBrushingProgress());
	}

	private void showUpdateApp() {
		Logger.debug("updateAppView: showUpdateApp()");
		// The stub is inflated only once; after inflation it is no longer in the layout, so the
		// inflated view is kept and reused.
		if (updateAppView == null) {
			updateAppView = ((ViewStub) main.findViewById(R.id.updateAppViewStub)).inflate();
			updateAppView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.debug("updateAppView: onClick()");
					// The click re-reads the URL with getUpdateUrl(true), opens it with
					// ACTION_VIEW, then finishes the activity.
					main.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(main.getGridManager().getUpdateUrl(true))));
					main.finish();
				}
			});
		}

		// Fade-in plays on each show, including when the inflated view is reused.
		updateAppView.setAnimation(AnimationUtils.loadAnimation(main, com.ixtenix.ads.R.anim.fade_in));
		updateAppView.setVisibility(View.VISIBLE);

		// After 10000 ms this hides the popup, unless hideUpdateApp has already removed the
		// callback.
		updateAppViewRunnable = new Runnable() {

			@Override
			public void run() {
				Logger.debug("updateAppView: postDelayed()");
				hideUpdateApp();
			}
		};
		updateAppView.postDelayed(updateAppViewRunnable, HIDE_UPDATE_APP_VIEW_TIMEOUT);
	}

	private void hideUpdateApp() {
		Logger.debug("updateAppView: hideUpdateApp()");
		// Only a visible popup is hidden; a null or already hidden view makes this a no-op, so
		// onExit can call it unconditionally.
		if (updateAppView != null && updateAppView.getVisibility() == View.VISIBLE) {
			Logger.debug("updateAppView: hideUpdateApp(): HIDDEN");
			// The fade-out is set only if the view is actually on screen, that is, attached with
			// all ancestors visible.
			if (updateAppView.isShown()) {
				updateAppView.setAnimation(AnimationUtils.loadAnimation(main, com.ixtenix.ads.R.anim.fade_out));
			}
			updateAppView.setVisibility(View.GONE);
			// Removing the callback keeps a stale auto-hide from firing after a manual hide or
			// exit.
			if (updateAppViewRunnable != null) {
				updateAppView.removeCallbacks(updateAppViewRunnable);
				updateAppViewRunnable = null;
			}
		}
	}

	/**
     * Hides the offers button, or shows it (hiding the video ad button)
     * while the main scene is entered.
     * 
     * @param isVisible whether the offers button should be shown
     */
	public void toggleOffersBtn(boolean isVisible) {
		// Hiding always applies; showing applies only while the main scene is entered, and it then
		// also hides the video ad button.
		if (!isVisible) {
			buttonOffers.setVisibility(View.GONE);
			return;
		}

		if (!main.getSceneManager().getMainScene().isEntered()) {
			return;
		}

		toggleVideoAdButton(false);
		buttonOffers.setVisibility(View.VISIBLE);
	}

	/**
     * Hides the video ad button, or shows it when offers are used and
     * neither the toilet paper nor the toothbrush timer scene is entered.
     *   
     * @param isVisible whether the video ad button should be shown
     */
	public void toggleVideoAdButton(boolean isVisible) {
		// Returns early while anything it needs is null, for example before initButtons has looked
		// up videoAdButton.
		if (main == null || main.getSceneManager() == null || main.getSceneManager().getMainScene() == null
				|| videoAdButton == null) {
			return;
		}

		if (!isVisible) {
			showVideoAdButton = false;
			videoAdButton.setVisibility(View.GONE);
			return;
		}

		// Show requests are dropped while the toilet paper or toothbrush timer scene is entered,
		// or when offers are off; the button and the flag keep their previous state.
		if (main.getSceneManager().getToiletPaperScene().isEntered() || 
				main.getSceneManager().getToothbrushTimerScene().isEntered()) {
			return;
		}

		if (!TalkingFriendsApplication.getSettings().useOffers()) {
			return;
		}
		
		videoAdButton.setVisibility(View.VISIBLE);
		showVideoAdButton = true;
	}

	/**
     * Blinks the buttons of the tasks that are not completed yet.
     */
	public void animateUncompletedButtons() {
		// Each unfinished task button is reset to its _0 image, then given its blink animation,
		// which starts at once; finished tasks keep their current image. Unlike
		// afterPreferencesChange, this does not check whether all puzzles are unlocked.
		if (!main.getUserProgress().isToiletPaperDone()) {
			toiletPaperButton.setImageResource(R.drawable.toiletpaper_0);
			toiletPaperButton.setImageResource(R.drawable.toiletpaper_button_blink_animation);
			((AnimationDrawable) toiletPaperButton.getDrawable()).start();
		}

		if (!main.getUserProgress().isEnoughShowering()) {
			showerButton.setImageResource(R.drawable.shower_0);
			showerButton.setImageResource(R.drawable.shower_button_blink_animation);
			((AnimationDrawable) showerButton.getDrawable()).start();
		}

		if (!main.getUserProgress().isEnoughDrying()) {
			hairDryerButton.setImageResource(R.drawable.hairdryer_0);
			hairDryerButton.setImageResource(R.drawable.hairdryer_button_blink_animation);
			((AnimationDrawable) hairDryerButton.getDrawable()).start();
		}

		if (!main.getUserProgress().isEnoughTeethBrushing()) {
			toothbrushButton.setImageResource(R.drawable.toothbrush_0);
			toothbrushButton.setImageResource(R.drawable.toothbrush_button_blink_animation);
			((AnimationDrawable) toothbrushButton.getDrawable()).start();
		}
	}

	/**
     * Shows or hides the gamewall button once initialized, reporting an
     * impression when it is shown.
     */
	public void showButtonGamewall(boolean isVisible) {
		// Before init, gamewallButton is still null, so the call is ignored.
		if (!init) {
			return;
		}

		if (isVisible) {
			gamewallButton.setVisibility(View.VISIBLE);
			// An impression is reported on every call with true, not only when the button goes
			// from hidden to shown.
			main.getGamewallPublisherViewHelper().onGameWallButtonImpression();
		} else {
			gamewallButton.setVisibility(View.GONE);
		}
	}
	
	/**
     * @return the scene's view group
     */
	public ViewGroup getScene() {
		return scene;
	}
}
