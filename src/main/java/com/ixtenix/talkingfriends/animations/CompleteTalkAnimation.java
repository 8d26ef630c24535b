/*
 * Contract with one method, makeComplete, for talk animations to implement.
 */
package com.ixtenix.talkingfriends.animations;

public interface CompleteTalkAnimation {
	public void makeComplete();
}
