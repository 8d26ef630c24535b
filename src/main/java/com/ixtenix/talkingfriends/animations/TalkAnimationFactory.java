/*
 * Factory contract with a single method returning a TalkAnimation.
 */
package com.ixtenix.talkingfriends.animations;

public interface TalkAnimationFactory {
	
	public TalkAnimation newTalkAnimation();
}
