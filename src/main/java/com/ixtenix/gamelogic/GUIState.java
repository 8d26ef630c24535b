/*
 * Base for UI states that keep a parent and remember the state they were entered from. It turns
 * State's two-argument enter, exit and action callbacks into three-argument forms with a payload,
 * which is null when arriving through the older path. It also gives defaults that turn off
 * listening and return no talk, listen, speech or idle animation.
 */
package com.ixtenix.gamelogic;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;

public abstract class GUIState extends State {
    /**
     * Set from oldState on each enter and named in the unknown-action message.
     */
    protected GUIState previousState;
    protected GUIState parentState;

    public GUIState(GUIState parentState) {
        super();

        this.parentState = parentState;
    }

    @Deprecated
    @Override
    public void onEnter(Integer action, State oldState) {
        // This path calls State.onEnter first, so the entered flag and the UI-thread check apply.
        super.onEnter(action, oldState);
        // The cast requires oldState to be a GUIState or null; any other State throws
        // ClassCastException.
        onEnter(action, (GUIState) oldState, null);
    }

    /**
     * Subclasses that override this must call super, or previousState is not recorded.
     */
    public void onEnter(Integer action, GUIState oldState, Object payload) {
        previousState = oldState;
    }

    @Deprecated
    @Override
    public void onExit(Integer action, State newState) {
        super.onExit(action, newState);
        onExit(action, (GUIState) newState, null);
    }

    public void onExit(Integer action, GUIState newState, Object payload) {
    }

    @Override
    public boolean shouldListen() {
        return false;
    }

    @Override
    public TalkAnimationFactory getTalkAnimationFactory() {
        return null;
    }

    @Override
    public ListenAnimationFactory getListenAnimationFactory() {
        return null;
    }

    @Override
    public SpeechAnimation getSpeechAnimation() {
        return null;
    }

    @Override
    public GUIState onAction(int action) {
        // Routes the payload-less call to the abstract form with a null payload.
        return onAction(action, null);
    }

    public abstract GUIState onAction(int action, Object payload);

    @Override
    public AnimatingThread newIdleAnimation() {
        return null;
    }

    public void throwIllegalStateExceptionUnknowAction(Integer action)
            throws IllegalStateException {
        // The message names the subclass, the action and the previous state's simple name, or null
        // when there is none.
        throw new IllegalStateException(getClass().getSimpleName()
                + ": unknown action = " + action + ", previousState = "
                + (previousState != null ? previousState.getClass().getSimpleName() : null));
    }

}
