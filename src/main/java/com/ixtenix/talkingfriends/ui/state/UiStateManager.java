package com.ixtenix.talkingfriends.ui.state;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Holds the current {@link UiState} of a view and hands actions to it. Used on the UI thread only.
 */
public class UiStateManager {
    private static final String TAG = UiStateManager.class.getName();

    private UiState currentState;

    public UiState getCurrentState() {
        return currentState;
    }

    /** Hands the action to the current state (dropped when idle). */
    public void fireAction(UiAction action) {
        fireAction(action, null);
    }

    public void fireAction(UiAction action, Object data) {
        UiState state = currentState;
        if (state == null) {
            Logger.debug(TAG, "No state, action %s dropped", action);
            return;
        }
        // No transition happened, so the state is passed as its own caller.
        state.onAction(action, data, state);
    }

    public void fireAction(UiState newState, UiAction action) {
        fireAction(newState, action, null);
    }

    /**
     * Moves to the given state (when it is not the current one: the old state exits, the new one enters),
     * then hands the action to it with the old state as the caller. A null state leaves the machine idle and
     * delivers nothing.
     */
    public void fireAction(UiState newState, UiAction action, Object data) {
        UiState oldState = currentState;
        // Firing with the current state skips onExit and onEnter and only delivers the action.
        if (newState != oldState) {
            Logger.debug(TAG, "State change %s -> %s on %s", oldState, newState, action);
            if (oldState != null) {
                oldState.onExit(newState);
            }
            // Set after onExit and before onEnter: an action fired from onExit still reaches the
            // old state, one fired from onEnter reaches the new one.
            currentState = newState;
            if (newState != null) {
                newState.onEnter(oldState);
            }
        }
        // A null action with a state only switches state.
        if (newState == null || action == null) {
            return;
        }
        // The action goes to newState even if its onEnter moved the machine on to another state.
        newState.onAction(action, data, oldState);
    }
}
