package com.ixtenix.engine;

/**
 * Idle action that is run by calling its execute() method.
 */
public interface IdleAction {
    /**
     * Executes the idle action.
     */
    public void execute();
}
