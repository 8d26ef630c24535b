/*
 * Contract for talk animations: setup, playback, last cycle index, the speech sound, and quitting.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.sound.Sound;

public interface TalkAnimation {

	public abstract void setup();

	public abstract int getLastCycle();
	
	public abstract void playAnimation();

	public abstract Sound getSpeech();

	public abstract void quit();

}
