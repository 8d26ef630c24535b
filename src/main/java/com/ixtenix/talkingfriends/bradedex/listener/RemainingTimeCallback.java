package com.ixtenix.talkingfriends.bradedex.listener;

public interface RemainingTimeCallback {
    /**
     * Seconds of play left, or -1 when no limit applies.
     */
    void remainingTime(int seconds);
}
