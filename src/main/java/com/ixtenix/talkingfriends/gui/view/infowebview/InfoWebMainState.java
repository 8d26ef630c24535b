/*
 * Handles actions from the info screen's main page by opening web pages, leaving for settings or
 * achievements, or closing. Page actions switch the helper's info web view into web mode with
 * content-filter, header and footer flags, then forward the same action and data to the helper's
 * web state. Shop and website pages drop the header and footer, and they open only when the device
 * is online and the title and address pair carries a non-null address. Some actions log
 * screen-enter events. Settings and no-ads clear the helper's interstitial-after-close flag before
 * closing.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.util.Pair;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.util.Util;

public class InfoWebMainState extends UiState {

    private InfoWebViewHelper infoWebViewHelper;

    public InfoWebMainState(InfoWebViewHelper infoWebViewHelper) {
        this.infoWebViewHelper = infoWebViewHelper;
    }

    @Override
    public void onAction(UiAction action, Object data, UiState prevState) {
        // Read only for shop and website, whose data must be a pair of title and address.
        Pair<String, String> info;
        boolean needsWebContentFilter = true;
        boolean needsHeaderInWebView = true;
        boolean needsFooterInWebView = true;
        // The cast throws ClassCastException for an action of another type before the default
        // branch is reached.
        switch ((InfoWebActions) action) {
            case START:
                break;

            case BUTTON_HOW_TO_PLAY:
                if (action == InfoWebActions.BUTTON_HOW_TO_PLAY) {
                    TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-enter", "screen-how-to");
                }

                infoWebViewHelper.getInfoWebView().switchToWebView(needsWebContentFilter, needsHeaderInWebView, needsFooterInWebView);
                infoWebViewHelper.getUiStateManager().fireAction(infoWebViewHelper.getWebState(), action, data);
                break;

            // With no break, shop logs its event and then runs the website checks, so the event is
            // logged even when the offline check stops the page from opening.
            case BUTTON_URL_SHOP:
                TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-enter", "screen-toys");
            case BUTTON_URL_WEBSITE:
                // The offline case opens dialog -9 through the main proxy and stops.
                if (!Util.isOnline(infoWebViewHelper.getMainProxy())) {
                    infoWebViewHelper.getMainProxy().checkAndOpenDialog(-9);
                    return;
                }

                info = (Pair<String, String>) data;
                // A missing address ends the action without opening anything.
                if (info.second == null) {
                    return;
                }

                if (action == InfoWebActions.BUTTON_URL_WEBSITE) {
                    TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("screen-enter", "screen-mywebsite");
                }
                // Only shop and website reach these lines before falling into the link cases, so
                // their pages open without header or footer, while the link pages keep both.
                needsHeaderInWebView = false;
                needsFooterInWebView = false;

            case LINK_COPYRIGHT:
            case LINK_EULA:
            case LINK_PRIVACY:
                infoWebViewHelper.getInfoWebView().switchToWebView(needsWebContentFilter, needsHeaderInWebView, needsFooterInWebView);
                infoWebViewHelper.getUiStateManager().fireAction(infoWebViewHelper.getWebState(), action, data);
                break;
            case BUTTON_MORE_SETTINGS:
                infoWebViewHelper.getMainProxy().launchSettingsActivity();
                infoWebViewHelper.setCanShowInterstitialAfterClose(false);
                // Closing goes back through the state manager as a CLOSE action.
                infoWebViewHelper.getUiStateManager().fireAction(InfoWebActions.CLOSE);
                break;

            case BACK:
            case CLOSE:
                infoWebViewHelper.close();
                break;

            case BUTTON_ACHIEVEMENTS:
                infoWebViewHelper.getMainProxy().openAchievements();
                break;

            case BUTTON_NO_ADS:
                // The flag is cleared before the callback runs and the screen closes.
                infoWebViewHelper.setCanShowInterstitialAfterClose(false);
                infoWebViewHelper.getButtonNoAdsCallback().run();
                infoWebViewHelper.close();
                break;

            default:
                // Reached only by InfoWebActions values that have no case above.
                throwOnUnknownAction(action, prevState);
        }
    }
}
