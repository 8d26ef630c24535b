/*
 * Creates a fresh DefaultTalkAnimation on each call, all sharing the single non-null
 * SpeechAnimation supplied at construction.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

public class DefaultTalkAnimationFactory implements TalkAnimationFactory {
	
	/**
	 * Protected, so subclasses can build other talk animations around the same SpeechAnimation.
	 */
	protected final SpeechAnimation speechAnimation;
	
	public DefaultTalkAnimationFactory(SpeechAnimation speechAnimation) {
		Preconditions.checkNotNull(speechAnimation, "speechAnimation must not be null");
		
		this.speechAnimation = speechAnimation;
	}

	/* (non-Javadoc)
	 * @see com.ixtenix.talkingfriends.animations.TalkAnimationFactory#newTalkAnimation()
	 */
	@Override
	public TalkAnimation newTalkAnimation() {
		return new DefaultTalkAnimation(this.speechAnimation);
	}
}
