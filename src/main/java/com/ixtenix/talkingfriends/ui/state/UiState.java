package com.ixtenix.talkingfriends.ui.state;

/**
 * One state of a view's state machine ({@link UiStateManager}). The manager calls {@link #onExit} on the
 * state it leaves, {@link #onEnter} on the state it enters, then {@link #onAction} on the current state.
 */
public abstract class UiState {
    /** The state that was current when this one was entered (null when entered from idle). */
    protected UiState previousState;

    /**
     * Kept by onEnter and onExit; a subclass that overrides them must call super, or isEntered is
     * wrong.
     */
    private boolean entered;

    public abstract void onAction(UiAction action, Object data, UiState callerState);

    public void onEnter(UiState previousState) {
        // previousState outlives onExit, so getPreviousState still answers after the state is
        // left.
        this.previousState = previousState;
        entered = true;
    }

    public void onExit(UiState nextState) {
        entered = false;
    }

    /** True between {@link #onEnter} and {@link #onExit}. */
    public boolean isEntered() {
        return entered;
    }

    public UiState getPreviousState() {
        return previousState;
    }

    /**
     * callerState may be null (entered from idle); the message then shows null.
     */
    protected void throwOnUnknownAction(UiAction action, UiState callerState) {
        throw new IllegalStateException("Unknown action " + action + " in state " + getClass().getSimpleName()
                + " from state " + (callerState == null ? null : callerState.getClass().getSimpleName()));
    }
}
