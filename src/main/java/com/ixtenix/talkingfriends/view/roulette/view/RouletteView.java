/*
 * Hosts the roulette screen: a wheel surface (O7RouletteView) with middle, shine and overlay
 * images, a close button and win/lose popups on top. onFinishInflate binds the child views,
 * init(stateManager, config) applies the config and listeners, and initO7Roulette then starts the
 * wheel, so the three must run in that order. The wheel reports back through onSpinStarted and
 * onSpinStopped; the stop path fires ROULETTE_STOPPED, plays the shine fade and bell, then hides
 * the images and fires SHOW_POPUP. The destroyed flag is shared by every callback and posted
 * runnable so that work arriving after destroy is dropped.
 */
package com.ixtenix.talkingfriends.view.roulette.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.roulette.RouletteAction;
import com.ixtenix.talkingfriends.view.roulette.RouletteConfig;
import com.ixtenix.talkingfriends.view.roulette.popup.PopupLoseView;
import com.ixtenix.talkingfriends.view.roulette.popup.PopupWinView;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCurrency;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCustomIcon;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteValueSlice;
import com.ixtenix.talkingfriendslib.roulette.R;

import java.net.MalformedURLException;
import java.net.URL;

public class RouletteView extends RelativeLayout implements O7RouletteView.OnSpinStarted, O7RouletteView.OnSpinStopped {

	/**
	 * Fifteen seconds in milliseconds, handed to the wheel as its longest allowed spin in init.
	 */
	private static final long MAX_SPINNING_TIME = 15 * 1000;

	private ViewGroup rouletteViewSlicesContainer;

	private ImageView rouletteMiddleImage;
	private ImageView rouletteMiddleShineImage;
	private ImageView rouletteLayerTopImage;

	private O7RouletteView o7Roulette;

	private ImageView buttonClose;

	private RouletteConfig config;

	/**
	 * Padding in pixels applied to the middle and shine images; it is only recomputed when the
	 * config asks for an offset center image, otherwise it keeps its earlier value (0 on the first
	 * init).
	 */
	private int rouletteMiddleOffset;

	private MediaPlayer mediaPlayer;

	private UiStateManager stateManager;
	
	/**
	 * Both flags are reset to false in the constructors and in init, and only the spin callbacks
	 * set them to true; callers read them through the getters.
	 */
	private boolean spinStarted;
	private boolean spinStopped;

	private PopupWinView popupWinView;

	private PopupLoseView popupLoseView;
	
	/**
	 * Set by destroy and cleared by init; the spin callbacks and the runnable posted at the end of
	 * the fade check it because they can arrive after destroy has nulled the child views.
	 */
	private boolean destroyed;
	
	public RouletteView(Context context) {
		super(context);
		spinStarted = false;
		spinStopped = false;
	}

	public RouletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spinStarted = false;
		spinStopped = false;
	}

	public RouletteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		spinStarted = false;
		spinStopped = false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initInternal();
	}

	/**
	 * Needs the inflated children, which is why it runs from onFinishInflate; the middle and
	 * overlay images stay hidden until the wheel's surface exists.
	 */
	private void initInternal() {

		rouletteViewSlicesContainer = (ViewGroup) findViewById(R.id.rouletteSlicesContainer);

		rouletteMiddleImage = (ImageView) findViewById(R.id.rouletteMiddleImage);
		rouletteMiddleShineImage = (ImageView) findViewById(R.id.rouletteMiddleShineImage);
		rouletteLayerTopImage = (ImageView) findViewById(R.id.rouletteOverlayImage);

		o7Roulette = (O7RouletteView) findViewById(R.id.rouletteSurfaceView);
		o7Roulette.getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Logger.verbose("Roulette surface destroyed.");
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Logger.verbose("Roulette surface created.");
				// destroy nulls both images together, so checking one is enough to skip a surface
				// created after destroy.
				if (rouletteMiddleImage != null) {
					rouletteMiddleImage.setVisibility(VISIBLE);
					rouletteLayerTopImage.setVisibility(VISIBLE);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});

		// hidden until the roulette surface is created (kept visible in edit mode)
		if (!isInEditMode()) {
			rouletteMiddleImage.setVisibility(GONE);
			rouletteLayerTopImage.setVisibility(GONE);
		}
	}

	/**
	 * Must run after inflation because it configures the children bound in initInternal; the
	 * config kept here is also read later by initO7Roulette and by both popups.
	 */
	public void init(final UiStateManager stateManager, RouletteConfig config) {

		this.stateManager = stateManager;
		this.config = config;
		destroyed = false;
		
		if (Build.VERSION.SDK_INT >= 11) {

			// do not split touch events between child views
			setMotionEventSplittingEnabled(false);
		}

		o7Roulette.setPlaySoundOnSliceChange(config.getRouletteClickSoundRID());
		o7Roulette.setOnSpinStarted(this);
		o7Roulette.setOnSpinStopped(this);
		o7Roulette.setMaxSpinningTime(MAX_SPINNING_TIME);

		Bitmap rouletteWheelBackground = BitmapFactory.decodeResource(getResources(), config.getRouletteBackgroundRID(), UnscaledBitmapLoader.getStandardOptions());
		o7Roulette.setSurfaceBackground(rouletteWheelBackground);

		rouletteMiddleImage.setImageResource(config.getRouletteMiddleRID());
		rouletteMiddleShineImage.setImageResource(config.getRouletteMiddleShineRID());

		if (config.isOffsetCenterImage()) {

			// Offset of the middle image, derived from its size and the roulette's middle offset ratio
			if ((config.getMiddleOrientation() == RouletteConfig.RouletteMiddleOrientation.DOWN)
					|| (config.getMiddleOrientation() == RouletteConfig.RouletteMiddleOrientation.UP)) {

				// Turns the wheel's middle offset ratio into pixels along the orientation axis:
				// for an intrinsic height of 200 and a ratio of 0.6, the offset is 2 * 200 * 0.1 =
				// 40; a ratio of 0.5 gives 0 and smaller ratios give a negative value.
				rouletteMiddleOffset = (int) (2 * rouletteMiddleImage.getDrawable().getIntrinsicHeight() * ((double) o7Roulette.getRouletteMiddleOffsetRatio() - (double) 0.5));
			} else {
				rouletteMiddleOffset = (int) (2 * rouletteMiddleImage.getDrawable().getIntrinsicWidth() * ((double) o7Roulette.getRouletteMiddleOffsetRatio() - (double) 0.5));
			}

		}

		// The padding goes on the side opposite the orientation, so UP pads the bottom and shifts
		// the image upward, and LEFT pads the right; both the middle and shine images get the same
		// padding so they stay aligned.
		switch (config.getMiddleOrientation()) {

		case UP:
			rouletteMiddleImage.setPadding(0, 0, 0, rouletteMiddleOffset);
			rouletteMiddleShineImage.setPadding(0, 0, 0, rouletteMiddleOffset);
			break;
		case DOWN:
			rouletteMiddleImage.setPadding(0, rouletteMiddleOffset, 0, 0);
			rouletteMiddleShineImage.setPadding(0, rouletteMiddleOffset, 0, 0);
			break;
		case LEFT:
			rouletteMiddleImage.setPadding(0, 0, rouletteMiddleOffset, 0);
			rouletteMiddleShineImage.setPadding(0, 0, rouletteMiddleOffset, 0);
			break;
		case RIGHT:
			rouletteMiddleImage.setPadding(rouletteMiddleOffset, 0, 0, 0);
			rouletteMiddleShineImage.setPadding(rouletteMiddleOffset, 0, 0, 0);
			break;
		default:
			break;
		}

		buttonClose = (ImageView) findViewById(R.id.rouletteButtonClose);
		// The null check covers a release that arrives after destroy has cleared buttonClose;
		// otherwise the close action goes to the state manager captured by init.
		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (buttonClose == null)
					return;

				stateManager.fireAction(RouletteAction.CLOSE);
			}
		});

		if (!isInEditMode()) {
			// No player is created in the layout editor; destroy releases it, and the bell
			// runnable in onSpinStopped checks for null.
			mediaPlayer = MediaPlayer.create(getContext(), config.getRouletteBellSoundRID());
		}

		spinStarted = false;
		spinStopped = false;
	}

	/**
	 * Relies on the config stored by init, so calling it first would pass null to the wheel.
	 */
	public void initO7Roulette() {
		o7Roulette.init(config);
		setVisibility(VISIBLE);
	}

	/**
	 * The flag is set first so any callback or posted runnable that runs during or after teardown
	 * returns early. The wheel itself is hidden and destroyed in a runnable posted to the UI
	 * handler, so that happens after the current message finishes rather than inside this call.
	 */
	public void destroy() {

		destroyed = true;
		
		if (popupWinView != null) {
			popupWinView.hideView();
			removeView(popupWinView);
			popupWinView = null;
		}

		if (popupLoseView != null) {
			popupLoseView.hideView();
			removeView(popupLoseView);
			popupLoseView = null;
		}

		rouletteMiddleImage.setImageDrawable(null);
		rouletteMiddleImage = null;

		rouletteMiddleShineImage.setImageDrawable(null);
		rouletteMiddleShineImage = null;

		rouletteLayerTopImage.setImageDrawable(null);
		rouletteLayerTopImage = null;

		buttonClose.setImageDrawable(null);
		buttonClose = null;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// remove all views in slice container
		rouletteViewSlicesContainer.removeAllViews();
		rouletteViewSlicesContainer = null;

		TalkingFriendsApplication.getMainActivity().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				o7Roulette.setVisibility(GONE);
				o7Roulette.destroy();
			}
		});
	}

	@Override
	public void onSpinStarted() {
		if (destroyed) {
			return;			
		}
		
		// The wheel is disabled as soon as it reports a spin, so it cannot be started again while
		// turning.
		o7Roulette.setEnabled(false);

		spinStarted = true;
	}

	@Override
	public void onSpinStopped(final RouletteSlice rouletteSlice) {

		if (destroyed) {
			return;			
		}
		
		// The state manager hears about the result right away, before the shine animation;
		// SHOW_POPUP follows only after the animation end handler runs.
		stateManager.fireAction(RouletteAction.ROULETTE_STOPPED, rouletteSlice);
		spinStopped = true;

		final Animation fadeInAndOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_and_out);
		Animation.AnimationListener animListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The work is posted to the UI handler, and destroyed is checked again because the
			// view may have been torn down while the fade was running. The wheel is hidden in a
			// second posted runnable, so it runs after SHOW_POPUP has been fired.
			@Override
			public void onAnimationEnd(Animation animation) {

				TalkingFriendsApplication.getMainActivity().getUiHandler().post(new Runnable() {
					@Override
					public void run() {
						
						if (destroyed) {
							return;
						}
						
						if (rouletteMiddleShineImage != null) {
							rouletteMiddleShineImage.setVisibility(GONE);
						}
						if (rouletteMiddleImage != null) {
							rouletteMiddleImage.setVisibility(GONE);
						}
						// Unlike the other two images this one is not null-checked; the destroyed
						// guard above is what keeps it from running after destroy.
						rouletteLayerTopImage.setVisibility(GONE);

						TalkingFriendsApplication.getMainActivity().getUiHandler().post(new Runnable() {
							@Override
							public void run() {
								o7Roulette.hideRouletteWheel();
							}
						});

						stateManager.fireAction(RouletteAction.SHOW_POPUP, rouletteSlice);
					}
				});
			}
		};

		fadeInAndOutAnimation.setAnimationListener(animListener);

		// An empty slice skips the shine fade and bell and calls the end handler directly, so it
		// goes straight to hiding the images and firing SHOW_POPUP.
		if (rouletteSlice instanceof RouletteSliceEmpty) {
			animListener.onAnimationEnd(fadeInAndOutAnimation);
		} else {
			rouletteMiddleShineImage.setAnimation(fadeInAndOutAnimation);
			rouletteMiddleShineImage.setVisibility(VISIBLE);

			// The bell starts halfway through the fade; with a 1000 ms fade duration it plays
			// after 500 ms.
			TalkingFriendsApplication.getMainActivity().getUiHandler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mediaPlayer != null)
						mediaPlayer.start();
				}
			}, getResources().getInteger(R.integer.anim_fade_in_and_out_duration) / 2);
		}
	}

	/**
	 * Only currency, custom icon and value slices are accepted; any other slice, an empty one
	 * included, throws IllegalStateException. Each call inflates a new popup into popupWinView,
	 * and destroy removes only the one held there last.
	 */
	public void showPopupWin(RouletteSlice rouletteSlice) {

		boolean isCurrencySlice = rouletteSlice instanceof RouletteSliceCurrency;
		boolean isCustomItemSlice = rouletteSlice instanceof RouletteSliceCustomIcon;
		boolean isValueSlice = rouletteSlice instanceof RouletteValueSlice;

		if (isCurrencySlice == false && isCustomItemSlice == false && isValueSlice == false) {
			throw new IllegalStateException("Incorrect slice instance: " + rouletteSlice);
		}

		popupWinView = (PopupWinView) inflate(getContext(), R.layout.roulette_popup_win, null);
		popupWinView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		popupWinView.initResources(config.getWinPopupBackgroundRId());
		popupWinView.setStateManager(stateManager);
		popupWinView.setUiActionClose(RouletteAction.CLOSE);
		popupWinView.setPlaySoundOnShowView(config.getRoulettePopupWinSoundRID());
		popupWinView.setAnimateWindowOnShowView(R.anim.slide_up);

		popupWinView.setPopupText(R.string.roulette_popup_win);
		popupWinView.setPopupCurrencyTextTypeface(config.getRoulettePopupWinLooseTypeface());
		popupWinView.setPopupCurrencyTextColor(config.getRoulettePopupTextColor());

		popupWinView.setPopupTextTypeface(config.getRoulettePopupWinLooseTypeface());
		popupWinView.setPopupTextColor(config.getRoulettePopupTextColor());

		if (isCurrencySlice) {

			RouletteSliceCurrency rouletteSliceCurrency = (RouletteSliceCurrency) rouletteSlice;

			Logger.verbose("Won: currency = " + rouletteSliceCurrency.getSliceValue());
			// For a slice value of 50 the popup text is "+50 " followed by the configured icon.
			popupWinView.showCurrencyTextWithIcon("+" + rouletteSliceCurrency.getSliceValue() + " ", config.getWinPopupRightRId());

		} else if (rouletteSlice instanceof RouletteSliceCustomIcon) {

			RouletteSliceCustomIcon rouletteSliceCustomItem = (RouletteSliceCustomIcon) rouletteSlice;

			Logger.verbose("Won item: addOn = " + rouletteSliceCustomItem.getAddOn());

			try {
				// The icon is loaded from the slice's path as a URL; a malformed path only prints
				// the stack trace, and the popup is still added and shown without an icon.
				Bitmap bitmap = Util.loadImageBitmap(this.getContext(), new URL(rouletteSliceCustomItem.getPathToIcon()));

				popupWinView.showCustomIcon(bitmap);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		} else if (isValueSlice) {
			RouletteValueSlice rouletteValueSlice = (RouletteValueSlice) rouletteSlice;
			Logger.verbose("Won: value = " + rouletteValueSlice.getValue());
			popupWinView.showCurrencyTextWithIcon("+" + rouletteValueSlice.getValue() + " ", config.getWinPopupRightRId());
		}

		addView(popupWinView);
		popupWinView.showView();
	}

	/**
	 * Inflates the lose popup with the configured typeface, color, background, sound and
	 * slide-down animation, and its close action fires RouletteAction.CLOSE through the state
	 * manager.
	 */
	public void showPopupLose() {

		popupLoseView = (PopupLoseView) inflate(getContext(), R.layout.roulette_popup_lose, null);
		popupLoseView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		popupLoseView.setPopupTextTypeface(config.getRoulettePopupWinLooseTypeface());
		popupLoseView.setPopupTextColor(config.getRoulettePopupTextColor());

		popupLoseView.initResources(config.getLoosePopupRId());
		popupLoseView.setStateManager(stateManager);
		popupLoseView.setUiActionClose(RouletteAction.CLOSE);
		popupLoseView.setPlaySoundOnShowView(config.getRoulettePopupLoseSoundRID());
		popupLoseView.setAnimateWindowOnShowView(R.anim.slide_down);
		popupLoseView.setPopupText(R.string.roulette_popup_lose);

		addView(popupLoseView);
		popupLoseView.showView();
	}

	/**
	 * Slices are views placed in the slice container; destroy empties the container and nulls this
	 * field, so slices must be added before destroy.
	 */
	public void addRouletteSliceToContainer(RouletteSlice rouletteSlice) {
		rouletteViewSlicesContainer.addView(rouletteSlice);
	}

	public UiStateManager getStateManager() {
		return stateManager;
	}

	public boolean isSpinStarted() {
		return spinStarted;
	}

	public boolean isSpinStopped() {
		return spinStopped;
	}

	public ImageView getRouletteMiddleShineImage() {
		return rouletteMiddleShineImage;
	}

	public void setRouletteMiddleShineImage(ImageView rouletteMiddleShineImage) {
		this.rouletteMiddleShineImage = rouletteMiddleShineImage;
	}

	public ImageView getRouletteLayerTopImage() {
		return rouletteLayerTopImage;
	}

	public ViewGroup getRouletteViewSlicesContainer() {
		return rouletteViewSlicesContainer;
	}
	
	public O7RouletteView getO7Roulette() {
		return o7Roulette;
	}

	/**
	 * Pads the top of the close button by the banner height, which pushes its image below a banner
	 * covering the top of the screen.
	 */
	public void onBannerHeightChange(int bannerHeight) {

		buttonClose.setPadding(0, bannerHeight, 0, 0);
	}
}
