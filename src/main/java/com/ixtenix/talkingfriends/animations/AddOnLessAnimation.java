/*
 * Abstract simple animation whose add-on setup step does nothing.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.SimpleAnimation;

public abstract class AddOnLessAnimation extends SimpleAnimation {

	@Override
	protected void setupAddOns() {
		// nothing to do here
	}
}
