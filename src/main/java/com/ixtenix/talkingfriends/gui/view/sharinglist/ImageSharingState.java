/*
 * UI state for the image sharing list itself, which runs the sharing buttons without the icon
 * step's latch or age gate state check. Age gate actions go to the list helper. START may come
 * from this state, from no state, or from ImageSharingIconsState. CLOSE first hides any status
 * view. When an ImageSharingIconsState came before this state, CLOSE is handed to it; otherwise
 * the list is hidden here. As in the icons state, event -9 on the event bus opens dialog -26 while
 * this state is active.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public class ImageSharingState extends UiState implements EventListener {

    private ImageSharingListViewHelper imageSharingListViewHelper;

    @Override
    public void onAction(UiAction action, Object actionObject, UiState callerState) {
        Logger.verbose("action = " + action + ", actionObject = " + actionObject + ", callerState = " + callerState);

        if (action instanceof AgeGateAction) {
            imageSharingListViewHelper.handleAgeScreeningActions(action, actionObject);
        } else {
            switch ((ImageSharingAction)action) {
                case START:
                    // ImageSharingIconsState is accepted as a caller, unlike in the icons state's
                    // START. That lets the icons step move straight into this state.
                    Preconditions.checkState(callerState == this || callerState == null || callerState instanceof ImageSharingIconsState, "Unknown caller state: %s, action: %s", callerState, action);
                    break;
                case BACK:
                    Preconditions.checkState(callerState == this, "Unknown caller state: %s, action: %s", callerState, action);

                    // Back closes an open status view first, and only a second back, with no
                    // status view left, fires CLOSE.
                    if (imageSharingListViewHelper.hideStatusView()) {
                        return;
                    } else {
                        imageSharingListViewHelper.getStateManager().fireAction(ImageSharingAction.CLOSE);
                    }                   

                    break;
                case CLOSE:
                    Preconditions.checkState(callerState == this, "Unknown caller state: %s, action: %s", callerState, action);

                    // The status view is hidden before the CLOSE is handed on, so neither path
                    // leaves it on screen.
                    imageSharingListViewHelper.hideStatusView();
                    // previousState is the state inherited from UiState. CLOSE is fired at that
                    // state with the same actionObject, so the icons state hides the list, handles
                    // the dialog and resets its latch.
                    if (previousState != null && previousState instanceof ImageSharingIconsState) {
                        imageSharingListViewHelper.getStateManager().fireAction(previousState, ImageSharingAction.CLOSE, actionObject);
                    } else {
                        imageSharingListViewHelper.hide();                        
                        // Only a plain close with a null actionObject opens dialog -26.
                        if (actionObject == null) {
                            imageSharingListViewHelper.getMain().checkAndOpenDialog(-26);
                        }
                    }
                    break;
                default:
                    Preconditions.checkState(callerState == this, "Unknown caller state: %s, action: %s", callerState, action);

                    if (imageSharingListViewHelper.checkForAgeCheck(action, actionObject)) {
                        return;
                    }

                    // Here, unlike the icons state, there is no age gate state check and no
                    // buttonsEnabled latch. The pre-press hook alone can cancel a press.
                    switch ((ImageSharingAction)action) {
                        case BUTTON_DEFAULT:
                        case BUTTON_HARDCODED_GALLERY:
                        case BUTTON_HARDCODED_MMS:
                            if (onPreButtonPress(action, actionObject)) {
                                return;
                            }
                            break;
                        default:
                            throwOnUnknownAction(action, callerState);
                    }

                    // This switch has no default: any other action has already gone to
                    // throwOnUnknownAction in the switch above.
                    switch ((ImageSharingAction)action) {
                        case BUTTON_DEFAULT:
                            // BUTTON_DEFAULT expects a SharingAppItem as its actionObject, or the
                            // cast fails.
                            imageSharingListViewHelper.onButtonRelease(((SharingAppItem)actionObject));
                            break;
                        case BUTTON_HARDCODED_GALLERY:
                            imageSharingListViewHelper.saveImageToGallery(true);
                            break;
                        case BUTTON_HARDCODED_MMS:
                            imageSharingListViewHelper.sendViaMMS();
                            break;
                    }
                    onPostButtonPress(action, actionObject);
                    break;
            }

        }
    }

    /**
     * Returns true only when a pre-button hook is set and that hook asks to consume the press.
     */
    private boolean onPreButtonPress(UiAction action, Object actionObject) {
        if (imageSharingListViewHelper.getOnPreButtonClicked() != null) {
            return imageSharingListViewHelper.getOnPreButtonClicked().onPreButtonClicked(action, actionObject);
        }
        return false;
    }
    
    private void onPostButtonPress(UiAction action, Object actionObject) {
        if (imageSharingListViewHelper.getOnPostButtonClicked() != null) {
            imageSharingListViewHelper.getOnPostButtonClicked().onPostButtonClicked(action, actionObject);
        }
    }
    
    public ImageSharingListViewHelper getImageSharingListViewHelper() {
        return imageSharingListViewHelper;
    }

    public void setImageSharingListViewHelper(
            ImageSharingListViewHelper imageSharingListViewHelper) {
        this.imageSharingListViewHelper = imageSharingListViewHelper;
    }
    
    /**
     * Registered on enter and removed on exit, so each entry pairs with one listener registration.
     */
    @Override
    public void onEnter(UiState previousState) {
        super.onEnter(previousState);
        imageSharingListViewHelper.getMain().getEventBus().addListener(-9, this);
    }
    
    @Override
    public void onExit(UiState nextState) {
        super.onExit(nextState);
        imageSharingListViewHelper.getMain().getEventBus().removeListener(-9, this);
    }

    @Override
    public void onEvent(int event, Object v) {
        if (event == -9) {
            this.imageSharingListViewHelper.getMain().checkAndOpenDialog(-26);
        }
    }
}
