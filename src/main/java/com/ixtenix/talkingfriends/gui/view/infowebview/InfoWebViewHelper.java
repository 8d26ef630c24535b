/*
 * Runs the info screen as a soft view. showInternal inflates InfoWebView into the placeholder,
 * starts the UiStateManager in the main state, and applies the stored urls, achievements and
 * no-ads settings; hideInternal undoes those steps. One manager and both states, main and web, are
 * created in the constructor and reused on every show. The states call back through close,
 * getInfoWebView, getUiStateManager and getMainProxy. onGridUpdate reads the urls from shared
 * preferences and pushes them into the view if it is showing; otherwise the next show applies
 * them.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.obstructions.ObstructionsUtil;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.util.DeviceSizeUtil;

public class InfoWebViewHelper extends AbstractSoftViewHelper {

    // =========================================================================
    // Public constants
    // =========================================================================

	public static final int SOFT_VIEW_ID = -1;

	/**
	 * Marker that sends a url out of the app; the web state and the web page both test urls for it
	 * with contains.
	 */
	public static final String WEB_PARAM_O7_BROWSER_TRUE = "o7browser=true";

	// =========================================================================
    // Private members
	// =========================================================================

	/* Url address */
	private String urlShop;
	/**
	 * Both urls stay null until onGridUpdate finds them in preferences, and showInternal pushes
	 * only the non-null ones into the view.
	 */
	private String urlWebsite;
	
	/* Button achievements flag - if true achievements button is showed in stead webview button */
	private boolean showAchievements;
	
	/* Game center reference */
	private GameCenter gameCenter;
	
	/* No ads button action */
	private Runnable buttonNoAdsCallback;
	
	/* Whether an interstitial may be shown after InfoWebScreen closes */
	private boolean canShowInterstitialAfterClose=true;
	
	/**
	 * Set only between showInternal and hideInternal.
	 */
	private InfoWebView view;
	private ViewGroup softViewPlaceHolder;
	private MainProxy mainProxy;
	private UiStateManager uiStateManager;
	private InfoWebMainState infoScreenMainState;
	private InfoWebWebState infoScreenWebState;

	// =========================================================================
	// Constructors
	// =========================================================================

	public InfoWebViewHelper(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
		softViewPlaceHolder = mainProxy.getSoftViewPlaceholder();

		// Created once here, so the same manager and states serve every show of the screen.
		uiStateManager = new UiStateManager();
		infoScreenMainState = new InfoWebMainState(this);
		infoScreenWebState = new InfoWebWebState(this,mainProxy.getEventBus());
	}

	// =========================================================================
	// Abstract methods (implementation of) from AbstractSoftViewHelper
	// =========================================================================

    @Override
    protected void showInternal() {
        // Reset on each show; the web state clears it when the settings button is used.
        canShowInterstitialAfterClose=true;
        // The manager is started in the main state with START before the view is inflated.
        uiStateManager.fireAction(infoScreenMainState, InfoWebActions.START);

        view = (InfoWebView) View.inflate(mainProxy, R.layout.info_web, null);
        // The screen is fullscreen on every device that is not an extra-large layout.
        view.init(uiStateManager, mainProxy.getPreferencesName(), !DeviceSizeUtil.isXLargeLayout(mainProxy));

        // Move dialog below screen obstructions
        RelativeLayout.LayoutParams mLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int obstructionsDialogWindowPadding = ObstructionsUtil.getObstructionsHeight(mainProxy);
        // Any positive obstruction height moves the dialog down by a fixed top margin of 80
        // pixels, not by the measured height; with no obstruction the view keeps its inflated
        // layout params.
        if (obstructionsDialogWindowPadding > 0) {
            mLp.topMargin = 80;
            view.setLayoutParams(mLp);
        }

        softViewPlaceHolder.addView(view);

        // Block events from being passed below dialog
        softViewPlaceHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch on the placeholder so nothing beneath it reacts while the
                // screen is open.
                return true;
            }
        });

        // Urls and flags are applied after the view is added, so the main page reflects settings
        // made before this show.
        if (urlShop != null) {
            view.getMainView().setUrlShop(urlShop);
        }

        if (urlWebsite != null) {
            view.getMainView().setUrlWebsite(urlWebsite);
        }

        // The app surface is hidden while the screen is shown and made visible again in
        // hideInternal.
        TalkingFriendsApplication.getSurface().setVisibility(View.GONE);

        if (gameCenter != null) {
            view.getMainView().updateButtonAchievements(gameCenter.isConnected());
        }

        // The no-ads button is shown only when a callback was set and the app is not the full
        // version.
        if (buttonNoAdsCallback != null) {
            view.getMainView().showNoAdsButton(!mainProxy.isFullVersion(true));
        }

        // Runs last because it may clear the website url that was just set.
        hideOtherButtonsIfAchievementsAreShow();
    }

	@Override
	protected void hideInternal() {
		uiStateManager.fireAction((UiState) null, null);

		// Removing the view, clearing the touch listener and destroying the view undo
		// showInternal; nulling view makes later calls such as onGridUpdate skip it.
		softViewPlaceHolder.removeView(view);
		softViewPlaceHolder.setOnTouchListener(null);
		view.destroyView();
		view = null;

		TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean canShowInternal() {
		return true;
	}

	@Override
	protected void cancelInternal() {
		// Cancel goes through the current state as CLOSE rather than hiding directly, so the state
		// runs its own closing steps.
		uiStateManager.fireAction(InfoWebActions.CLOSE);
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Back is always consumed, and the current state decides what BACK means; the web state,
		// for example, treats it like CLOSE.
		uiStateManager.fireAction(InfoWebActions.BACK);
		return true;
	}

	// =========================================================================
	// Public methods
	// =========================================================================

	public void close() {
		mainProxy.checkAndCloseSoftView(SOFT_VIEW_ID);
	}

	public void onGridUpdate() {
		// A url is replaced only when its key is present, so an absent key keeps the previous
		// value rather than clearing it.
		SharedPreferences prefs = mainProxy.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		if (prefs.contains("infoShopUrl")) {
			urlShop = prefs.getString("infoShopUrl", null);
		}

		if (prefs.contains("infoWebsiteUrl")) {
			urlWebsite = prefs.getString("infoWebsiteUrl", null);
		}
		
		// Refresh the shown view with the new urls
		if (view != null && view.getMainView()!=null) {
			view.getMainView().setUrlShop(urlShop);			
			view.getMainView().setUrlWebsite(urlWebsite);
			
			// Called after the urls are set because it may clear the website url again.
			hideOtherButtonsIfAchievementsAreShow();
		}
	}
	
	/**
	 * Shows the achievements button and hides the website button if achievements are shown.
	 */
	private void hideOtherButtonsIfAchievementsAreShow() {
		// When achievements show and a shop url exists, the website url is cleared on the view;
		// for example, flag set, age gate passed and a shop url present leave the achievements
		// button visible and the website url null.
		if (view != null && view.getMainView()!=null) {
			// If achievements button is showing use achievements button...
			if (isShowAchievements()) {
				view.getMainView().showButtonAchievements(true);
				
				if (urlShop!=null)
					view.getMainView().setUrlWebsite(null);
			}
			else {
				view.getMainView().showButtonAchievements(false);
			}
		}
	}

	public void updateButtonAchievements(boolean connected) {
		if (view != null && view.getMainView()!=null) {
			view.getMainView().updateButtonAchievements(connected);
		}
	}

	// =========================================================================
	// Getters
	// =========================================================================

	public InfoWebView getInfoWebView() {
		return view;
	}

	public UiStateManager getUiStateManager() {
		return uiStateManager;
	}

	public InfoWebWebState getWebState() {
		return infoScreenWebState;
	}

	public MainProxy getMainProxy() {
		return mainProxy;
	}

    public boolean isShowAchievements() {
        Logger.debug("==AgeGate== isShowAchievements getAgeGatePassed: " + mainProxy.getGridManager().getAgeGateInfo().getAgeGatePassed());
        // True only when the flag is set and the grid manager reports the age gate as passed; if
        // either is false the result is false.
        return showAchievements && mainProxy.getGridManager().getAgeGateInfo().getAgeGatePassed();
    }

    public void setShowAchievements(boolean showAchievements) {
		this.showAchievements = showAchievements;
	}

	public GameCenter getGameCenter() {
		return gameCenter;
	}

	public void setGameCenter(GameCenter gameCenter) {
		this.gameCenter = gameCenter;
	}

	public Runnable getButtonNoAdsCallback() {
		return buttonNoAdsCallback;
	}

	public void setButtonNoAdsCallback(Runnable buttonNoAdsCallback) {
		this.buttonNoAdsCallback = buttonNoAdsCallback;
	}

	public boolean isCanShowInterstitialAfterClose() {
		return canShowInterstitialAfterClose;
	}

	/**
	 * The web state in this package calls this to block an interstitial after it opens the
	 * settings page.
	 */
	protected void setCanShowInterstitialAfterClose(boolean canShowInterstitialAfterClose) {
		this.canShowInterstitialAfterClose = canShowInterstitialAfterClose;
	}
	
	// =========================================================================
    // Banner height change
    // =========================================================================
	
	@Override
	public void onBannerHeightChange(int newBannerHeight) {
		// Forwards to the view, which is set only while the screen is shown.
		view.onBannerHeightChange(newBannerHeight);
	}
}
