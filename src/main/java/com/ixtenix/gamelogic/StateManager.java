/*
 * Holds one process-wide current State and drives it. fireAction asks the current state for its
 * successor and switches when a different object comes back, calling onExit on the old state
 * before onEnter on the new one. setCurrentState must be called before start, because start enters
 * the current state directly and then fires the start action. Fired actions are dropped while
 * blocked, and most methods require the UI thread.
 */
package com.ixtenix.gamelogic;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

public class StateManager {

    private static final String TAG = StateManager.class.getName();

    private static StateManager instance;

    protected State currentState;

    private boolean blocked = false;

    public static StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    public void start() {
        start(Actions.START);
    }

    public void start(int action) {
        // Enters with no old state, and no onExit is called here.
        currentState.onEnter(action, null);
        fireAction(action);
    }

    public void stop() {
        Util.ensureUiThread();
        if (currentState == null) {
            return;
        }
        // Skips onExit when the state was never entered or has already exited, so a second stop
        // does nothing.
        if (!currentState.isEntered()) {
            return;
        }
        currentState.onExit(null, null);
    }

    public void fireAction(int action) {
        Util.ensureUiThread();
        Logger.verbose(TAG, "Action %s fired - blocked=%s", action, blocked);
        if (blocked) {
            return;
        }
        State newState = currentState.onAction(action);
        // A state returns itself to stay put; a null result throws NullPointerException.
        Preconditions.checkNotNull(newState);
        // This is an identity check, so returning a new instance of the same class still triggers
        // exit and enter.
        if (newState != currentState) {
            changeState(action, newState);
        }
    }

    public void cancelAction(int action) {
        Util.ensureUiThread();
        currentState.cancelAction(action);
    }

    public void changeState(State newState) {
        changeState(null, newState);
    }

    public void changeState(Integer action, State newState) {
        Util.ensureUiThread();

        Logger.verbose(TAG, "Changing state from %s to %s, action = %s", currentState, newState, action);
        if (currentState != null) {
            // Exit runs before currentState changes, so getCurrentState during onExit still
            // returns the old state.
            currentState.onExit(action, newState);
        }
        State oldState = currentState;
        currentState = newState;
        newState.onEnter(action, oldState);
    }

    public void block() {
        Util.ensureUiThread();
        Logger.verbose(TAG, "Blocked");
        blocked = true;
    }

    public void unblock() {
        Util.ensureUiThread();
        Logger.verbose(TAG, "Unblocked");
        blocked = false;
    }

    public void setCurrentState(State state) {
        currentState = state;
    }

    public State getCurrentState() {
        return currentState;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean shouldAcquireMicrophone() {
        // Defaults to true before any state is set, which matches State's default.
        if (currentState == null) {
            return true;
        } else {
            return currentState.shouldAcquireMicrophone();
        }
    }

}
