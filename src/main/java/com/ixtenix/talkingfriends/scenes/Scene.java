/*
 * Tracks whether a scene is currently entered, changing the flag only on the UI thread; toString
 * gives the concrete subclass's simple name.
 */
package com.ixtenix.talkingfriends.scenes;

import com.ixtenix.funnetworks.util.Util;

public abstract class Scene {

	private boolean entered = false;

	public void onEnter() {
		Util.ensureUiThread();
		entered = true;
	}

	public void onExit() {
		Util.ensureUiThread();
		entered = false;
	}

	public boolean isEntered() {
		return entered;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

}
