package com.ixtenix.gamelogic;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;

/** A state that neither listens, talks nor idles: for tests of the actions a state takes. */
public abstract class SilentState extends State {

	@Override
	public boolean shouldListen() {
		return false;
	}

	@Override
	public TalkAnimationFactory getTalkAnimationFactory() {
		// Every factory and animation is null, so a test state needs no animation objects.
		return null;
	}

	@Override
	public ListenAnimationFactory getListenAnimationFactory() {
		return null;
	}

	@Override
	public SpeechAnimation getSpeechAnimation() {
		return null;
	}

	@Override
	public AnimatingThread newIdleAnimation() {
		return null;
	}
}
