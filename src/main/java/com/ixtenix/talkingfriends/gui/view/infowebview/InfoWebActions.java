package com.ixtenix.talkingfriends.gui.view.infowebview;

import com.ixtenix.talkingfriends.ui.state.UiAction;

/**
 * Actions of the info screen: its buttons and legal links, plus the moves between the main and the
 * web state.
 */
public enum InfoWebActions implements UiAction {
	/**
	 * BUTTON_ values come from the screen's buttons and LINK_ values from its legal links.
	 */
	START, BACK, CLOSE,
	BUTTON_HOW_TO_PLAY, BUTTON_URL_SHOP, BUTTON_URL_WEBSITE, BUTTON_MORE_SETTINGS, BUTTON_ACHIEVEMENTS, BUTTON_NO_ADS,
	LINK_COPYRIGHT, LINK_EULA, LINK_PRIVACY
}
