package com.ixtenix.gamelogic;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;

public abstract class State {

    /**
     * Tracks whether onEnter has run without a matching onExit; StateManager.stop reads it to
     * avoid exiting twice.
     */
    private boolean entered = false;

    public void onEnter(Integer action, State oldState) {
        // Entering and exiting must happen on the UI thread.
        Util.ensureUiThread();
        entered = true;
    }

    public void onExit(Integer action, State newState) {
        Util.ensureUiThread();
        entered = false;
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Called when an action is cancelled. Any resource acquired for the
     * action should be freed here.
     */
    public void cancelAction(int action) {
    }

    /**
     * Whether the microphone should be acquired while in this state.
     */
    public boolean shouldAcquireMicrophone() {
        // Defaults to true, so states acquire the microphone unless they override this.
        return true;
    }

    /**
     * Whether speech should be listened to while in this state.
     */
    public abstract boolean shouldListen();

    public abstract TalkAnimationFactory getTalkAnimationFactory();

    public abstract ListenAnimationFactory getListenAnimationFactory();

    public abstract SpeechAnimation getSpeechAnimation();

    /**
     * Handles the given action and returns the state to switch to.
     */
    public abstract State onAction(int action);

    public abstract AnimatingThread newIdleAnimation();

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
