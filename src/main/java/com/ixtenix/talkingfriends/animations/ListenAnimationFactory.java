/*
 * Factory contract with a single method returning a ListenAnimation.
 */
package com.ixtenix.talkingfriends.animations;

public interface ListenAnimationFactory {
	
	public ListenAnimation newListenAnimation();
}
