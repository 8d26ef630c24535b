/*
 * Idle animation that passes its arguments unchanged to IdleAnimation and skips add-on setup.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.gamelogic.StateManager;

public class AddOnLessIdleAnimation extends IdleAnimation {

	public AddOnLessIdleAnimation(StateManager stateManager,
			com.ixtenix.gamelogic.State validState,
			String animation,
			int image) {
		
		super(stateManager, validState, animation, image);
	}
	
	/**
	 * Empty body, so this class sets up no add-ons of its own.
	 */
	@Override
	protected void setupAddOns() {
	    // nothing to do here
	}
}
