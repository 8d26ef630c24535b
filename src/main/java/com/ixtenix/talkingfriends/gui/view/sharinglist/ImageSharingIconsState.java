/*
 * UI state for the image sharing icons, the first step of a sharing flow. Age gate actions go to
 * the list helper. For START, BACK and CLOSE, the state checks which state made the call, then
 * opens, backs out of or closes the sharing list. Button actions pass through the age check, the
 * age gate state, the buttonsEnabled latch and the pre-press hook before the list is shown and the
 * button's work runs. While the state is active it listens for event -9 on the event bus and opens
 * dialog -26 when that event arrives.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateAction;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;

public class ImageSharingIconsState extends UiState implements EventListener {

    private ImageSharingListViewHelper imageSharingListViewHelper;
    /**
     * Latch against repeat presses. Showing the list sets it to false, and only START or CLOSE set
     * it back to true.
     */
    private boolean buttonsEnabled = true;

    @Override
    public void onAction(UiAction action, Object actionObject, UiState callerState) {
        
        Logger.verbose("action = " + action + ", actionObject = " + actionObject + ", callerState = " + callerState);
        
        if (action instanceof AgeGateAction) {
            imageSharingListViewHelper.handleAgeScreeningActions(action, actionObject);
        } else {
            // Any action that is neither an AgeGateAction nor an ImageSharingAction fails this
            // cast with a ClassCastException.
            switch ((ImageSharingAction)action) {
                case START:
                    Preconditions.checkState(callerState == this || callerState == null, "Unknown caller state: %s, action: %s", callerState, action);
                    buttonsEnabled = true;
                    break;
                case BACK:
                    Preconditions.checkState(callerState == this, "Unknown caller state: %s, action: %s", callerState, action);
                    
                    // If hideStatusView reports that it closed a status view, back stops there.
                    // Otherwise back turns into a CLOSE fired through the state manager.
                    if (imageSharingListViewHelper.hideStatusView()) {
                        return;
                    } else {
                        imageSharingListViewHelper.getStateManager().fireAction(ImageSharingAction.CLOSE);
                    }                   
                    
                    break;
                case CLOSE:
                    // ImageSharingState is an allowed caller, because that state passes CLOSE back
                    // to this state when this state came before it.
                    Preconditions.checkState(callerState == this || callerState instanceof ImageSharingState, "Unknown caller state: %s, action: %s", callerState, action);
                    
                    imageSharingListViewHelper.hide();
                    // A null actionObject means a plain close, which also opens dialog -26. A
                    // close carrying an object skips the dialog.
                    if (actionObject == null) {
                        imageSharingListViewHelper.getMain().checkAndOpenDialog(-26);
                    }
                    buttonsEnabled = true;
                    break;
                default:
                    Preconditions.checkState(callerState == this, "Unknown caller state: %s, action: %s", callerState, action);
                    
                    // When checkForAgeCheck returns true, it has taken over the press, and nothing
                    // more happens.
                    if (imageSharingListViewHelper.checkForAgeCheck(action, actionObject)) {
                        return;
                    }
                    
                    // Only the gallery button skips the age gate state. For the other buttons, a
                    // gate never used opens the age screening dialog and a failed gate drops the
                    // press silently. Any other gate state goes on.
                    switch ((ImageSharingAction)action) {
                        case BUTTON_HARDCODED_GALLERY:
                            break;
                        default:
                            AgeGateState ageGateState = imageSharingListViewHelper.getMain().getGridManager().getAgeGateInfo().getAgeGateState();
                            switch (ageGateState) {
                                case AGE_GATE_NEVER_USED:
                                    imageSharingListViewHelper.showAgeScreeningDialog();
                                    return;
                                case AGE_GATE_FAILED:
                                    return;
                            }
                    }
                    
                    switch ((ImageSharingAction)action) {
                        case BUTTON_DEFAULT:
                        case BUTTON_HARDCODED_GALLERY:
                        case BUTTON_HARDCODED_MMS:
                            if (!buttonsEnabled) {
                                return;
                            }
                            if (onPreButtonPress(action, actionObject)) {
                                return;
                            }
                            // Throws IllegalArgumentException if the list is already on screen;
                            // buttonsEnabled exists to stop that second press. If canShow returns
                            // false, the press is dropped and the latch stays open.
                            Preconditions.checkArgument(!imageSharingListViewHelper.isShown(), "Image Sharing View already shown!");
                            if (imageSharingListViewHelper.canShow()) {
                                imageSharingListViewHelper.show();
                                buttonsEnabled = false;
                            } else {
                                return;
                            }
                            break;
                        default:
                            throwOnUnknownAction(action, callerState);
                    }
                          
                    // The button's work runs only after the list has been shown. The post-press
                    // hook then runs after that work.
                    switch ((ImageSharingAction)action) {
                        case BUTTON_DEFAULT:
                            imageSharingListViewHelper.onButtonRelease(((SharingAppItem)actionObject));
                            break;
                        case BUTTON_HARDCODED_GALLERY:
                            imageSharingListViewHelper.saveImageToGallery(true);
                            break;
                        case BUTTON_HARDCODED_MMS:
                            imageSharingListViewHelper.sendViaMMS();
                            break;
                        default:
                            throwOnUnknownAction(action, callerState);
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

    public void setImageSharingListViewHelper(ImageSharingListViewHelper imageSharingListViewHelper) {
        this.imageSharingListViewHelper = imageSharingListViewHelper;
    }
    
    /**
     * The listener is added on enter and removed on exit, so event -9 is handled only while this
     * state is active.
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
