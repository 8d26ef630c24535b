/*
 * Actions sent to the image sharing states: lifecycle steps and the sharing buttons.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum ImageSharingAction implements UiAction {

    START,
    BACK,
    CLOSE,
    
    BUTTON_DEFAULT,
    BUTTON_HARDCODED_GALLERY,
    BUTTON_HARDCODED_MMS,
}
