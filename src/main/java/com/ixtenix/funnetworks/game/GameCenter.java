package com.ixtenix.funnetworks.game;

/**
 * A game service (achievements); the info screen shows its button state.
 */
public interface GameCenter {
    /**
     * Polled for the current state; the dummy implementation always answers false.
     */
    boolean isConnected();
}
