/*
 * Stand-in for the postitial service (a full-page ad shown when the player leaves the app): what
 * it asks of the host activity.
 */
package com.ixtenix.talkingfriends.ad.postitial;

public interface PostitialCallback {
    boolean canShowPostitial();
}
