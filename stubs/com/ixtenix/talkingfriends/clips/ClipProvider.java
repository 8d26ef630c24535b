/*
 * Stand-in for the legacy rewarded-clips service: a network that serves rewarded video clips.
 */
package com.ixtenix.talkingfriends.clips;

public interface ClipProvider {
}
