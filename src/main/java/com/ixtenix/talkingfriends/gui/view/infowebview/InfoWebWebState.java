/*
 * Handles actions while the info screen shows a web page. Link and button actions either load a
 * title and url into the web page or hand the url to an external app. BACK and CLOSE log which
 * section was left and then close the screen. While a page is loaded in the app, the state listens
 * on the event bus for event -7 and turns it into CLOSE, and closing removes that listener.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public class InfoWebWebState extends UiState implements EventListener {

	// =========================================================================
	// Logger
	// =========================================================================

	private static final String TAG = "InfoWebWebState";
	
	// =========================================================================
	// Private members
	// =========================================================================

    private EventBus eventBus;
	private InfoWebViewHelper infoWebViewHelper;
	/**
	 * Set by the shop, website or how-to-play action and cleared once its exit event is logged, so
	 * each opening logs at most one exit.
	 */
	private InfoWebActions infoScreenComponentToReport=null;

	// =========================================================================
	// Constructors
	// =========================================================================

	public InfoWebWebState(InfoWebViewHelper infoWebViewHelper, EventBus eventBus) {
		this.infoWebViewHelper = infoWebViewHelper;
		this.eventBus = eventBus;
	}

	// =========================================================================
	// Abstract methods (implementation of) from UiState
	// =========================================================================

	@Override
	public void onAction(UiAction action, Object data, UiState prevState) {
		// The cast requires every action sent to this state to be an InfoWebActions value.
		switch ((InfoWebActions) action) {
		case BACK:
		case CLOSE:
            // For example, after BUTTON_URL_SHOP a later BACK logs screen-exit with screen-toys
            // and then resets the field; other openings log nothing on exit.
            if(infoScreenComponentToReport!=null){
                if(infoScreenComponentToReport==InfoWebActions.BUTTON_HOW_TO_PLAY){
                    TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-exit","screen-how-to" );
                }else if(infoScreenComponentToReport==InfoWebActions.BUTTON_URL_SHOP){
                    TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-exit","screen-toys" );
                }else if(infoScreenComponentToReport==InfoWebActions.BUTTON_URL_WEBSITE){
                    TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-exit","screen-mywebsite" );
                }
                infoScreenComponentToReport=null;
            }
            // The listener is removed before closing; it is added only when a page loads inside
            // the app.
            eventBus.removeListener(-7, this);
			infoWebViewHelper.close();
			break;

		case BUTTON_URL_SHOP:
		case BUTTON_URL_WEBSITE:
        case BUTTON_HOW_TO_PLAY:
		case LINK_PRIVACY:
		case LINK_EULA:
		case LINK_COPYRIGHT:
			// For how-to-play and the three legal links the spinner is hidden first; shop and
			// website leave it alone, and the page client shows and hides it as loading starts and
			// ends.
			if ((action == InfoWebActions.BUTTON_HOW_TO_PLAY || action == InfoWebActions.LINK_PRIVACY || action == InfoWebActions.LINK_EULA || action == InfoWebActions.LINK_COPYRIGHT)) {
				infoWebViewHelper.getInfoWebView().showLoadingProgressBar(false);
			}

			if(action == InfoWebActions.BUTTON_URL_WEBSITE){
				infoScreenComponentToReport=InfoWebActions.BUTTON_URL_WEBSITE;
			}else if(action == InfoWebActions.BUTTON_HOW_TO_PLAY){
                infoScreenComponentToReport=InfoWebActions.BUTTON_HOW_TO_PLAY;
            }else if(action == InfoWebActions.BUTTON_URL_SHOP){
                infoScreenComponentToReport=InfoWebActions.BUTTON_URL_SHOP;
            }
			// data must be a Pair of title then url, and the url must be non-null because it is
			// tested with contains.
			@SuppressWarnings("unchecked")
			Pair<String, String> titleUrlPair = (Pair<String, String>) data;

			// If an external app took the url, the screen closes at once; if the marker is absent
			// or no app could open it, the page loads inside the app.
			if (checkAndOpenLinkInExternalBrowser(titleUrlPair.second)) {
				infoWebViewHelper.getUiStateManager().fireAction(InfoWebActions.CLOSE);
			} else {
                eventBus.addListener(-7, this);
				infoWebViewHelper.getInfoWebView().loadUrlWithTitle(titleUrlPair.first, titleUrlPair.second);
			}

			break;
			
		case BUTTON_MORE_SETTINGS:
		    infoWebViewHelper.getMainProxy().launchSettingsActivity();
		    // prevent interstitial showing 
		    infoWebViewHelper.setCanShowInterstitialAfterClose(false);
            // Closing goes through the manager so the CLOSE branch above logs the exit and removes
            // the listener.
            infoWebViewHelper.getUiStateManager().fireAction(InfoWebActions.CLOSE);
            break;
            
		default:
			// Any other action is passed to throwOnUnknownAction together with the previous state.
			throwOnUnknownAction(action, prevState);
		}
	}

	/**
	 * 
	 * If url contains o7browser query parameter, open it in external browser.
	 * 
	 * @return if opened in external browser, return true, otherwise false.
	 */
	private boolean checkAndOpenLinkInExternalBrowser(String url) {

		// Open url in external browser
		if (url.contains(InfoWebViewHelper.WEB_PARAM_O7_BROWSER_TRUE)) {

			// Initialize and start an implicit intent to view the linked url
			Intent openUrl = new Intent(Intent.ACTION_VIEW);
			openUrl.setData(Uri.parse(url));
			try {
				// Any exception from startActivity, such as no app for the url, is logged and
				// returns false, so the caller loads the page in the app.
				infoWebViewHelper.getMainProxy().startActivity(openUrl);
				return true;
			} catch (Exception e) {
				Logger.error(TAG, url, e);
				return false;
			}
		}

		return false;
	}

	// =========================================================================
	// Overriden methods from EventListener
	// =========================================================================

	@Override
	public void onEvent(int event, Object data) {
		// Only event -7 closes the screen; all other events are ignored.
		if (event == -7) {
			infoWebViewHelper.getUiStateManager().fireAction(InfoWebActions.CLOSE);
		}
	}
}
