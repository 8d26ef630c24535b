package com.ixtenix.funnetworks.game;

/**
 * Game service of builds that have none: never connected.
 */
public class DummyGameCenterImpl implements GameCenter {
    @Override
    public boolean isConnected() {
        // Constant false: callers always see a service that is not connected.
        return false;
    }
}
