/*
 * Lists the UI actions that the age-gate dialog and view fire into a UiStateManager.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum AgeGateAction implements UiAction {
	START, BACK, SHOW, CLOSE, BUTTON_OK, BUTTON_GALLERY, BUTTON_RINGTONE
}
