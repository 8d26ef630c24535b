/*
 * Actions the roulette state handles, from starting through popup and closing.
 */
package com.ixtenix.talkingfriends.view.roulette;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum RouletteAction implements UiAction {

	CLOSE, 
	BACK, 
	START, 
	ROULETTE_STOPPED,
	SHOW_POPUP,
	
}
