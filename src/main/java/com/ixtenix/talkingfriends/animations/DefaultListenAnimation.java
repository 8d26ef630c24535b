/*
 * Plays the listening animation while the engine recorder is switched off, and reports lifecycle
 * events to a SpeechAnimation. onEntry disables the recorder, loads the listen image directory and
 * frame and cycle range from the SpeechAnimation, then calls listeningStarted. onExit re-enables
 * the recorder, resets boredom, signals startRecorder under recorderLock and calls
 * listeningFinished. stopListening sets the inherited quit flag under the same lock.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.RecorderStopAction;
import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultListenAnimation extends AnimatingThread implements ListenAnimation {

    private final SpeechAnimation speechAnimation;
    
    /**
     * Set to true by quit(ActionThread) when the quitting action is a RecorderStopAction.
     */
    private boolean dontResetMarkedPosition;

    public DefaultListenAnimation(SpeechAnimation speechAnimation) {
        Preconditions.checkNotNull(speechAnimation, "speechAnimation must not be null");

        this.speechAnimation = speechAnimation;

        setActionPriority(40);
        // Inherited flags killListener, isRecordable and requestIdleAnimation all start false;
        // scheduleIdleAnimation can later turn the last one on.
        killListener = false;
        this.isRecordable = false;
        this.requestIdleAnimation = false;
    } // DefaultListenAnimation


    /**
     * onExit signals startRecorder while holding this lock, and stopListening writes quit under it
     * too.
     */
    private Lock recorderLock = new ReentrantLock();
    private Condition startRecorder = recorderLock.newCondition();

    @Override
    public void onEntry() {

        // We do not listen using engine recorder.
        // Our sound is doing the listening

        super.onEntry();
        Engine.getEngine().recorder.disableRecorder();

        loadImageDir(getSpeechAnimation().getListenAnimationDir());
        // With DefaultSpeechAnimation the frame range is 0 to 0 and the cycle runs from 0 to 1.
        addImages(getSpeechAnimation().firstImageIdx(), getSpeechAnimation().lastImageIdx());
        cycleBegin = getSpeechAnimation().getCycleBegin();
        cycleEnd = getSpeechAnimation().getCycleEnd();

        getSpeechAnimation().listeningStarted();
    } // onEntry


    @Override
    public void onExit() {

        super.onExit();
        Engine.getEngine().recorder.enableRecorder();

        getSpeechAnimation().resetBoredom();

        // notify the recorder to start recording again
        recorderLock.lock();
        try {
            // Condition.signal requires recorderLock to be held and wakes at most one waiting
            // thread.
            startRecorder.signal();
        } finally {
        	recorderLock.unlock();
        }

        getSpeechAnimation().listeningFinished();
    } // onExit


    /**
     * super.quit() runs the base quit directly, so unlike the no-argument quit below the recorder
     * is not re-enabled here; the flag is set only for a RecorderStopAction.
     */
    public void quit(final ActionThread actionThread) {
    	 // dirty hack, do not reset the marked position
    	super.quit();
    	
    	if(!(actionThread instanceof RecorderStopAction)) {
    		return;
    	}
    	
    	this.dontResetMarkedPosition = true;
    }


    @Override
    public void quit() {

        super.quit();
        // The no-argument quit also re-enables the recorder that onEntry disabled.
        Engine.getEngine().recorder.enableRecorder();
    } // quit


    @Override
    public void setListener(Listener listener) {
        // TODO Do we still need this? We are using the listener object from Engine.
    } // setListener


    @Override
    public void stopListening() {

        recorderLock.lock();
        try {
            // Written under recorderLock, the lock onExit holds while signalling.
            quit = true;
        } finally {
        	recorderLock.unlock();
        }
    } // stopListening


    public SpeechAnimation getSpeechAnimation() {
        return speechAnimation;
    }

    public void scheduleIdleAnimation() {
        // Sets the inherited requestIdleAnimation flag that the constructor cleared.
        requestIdleAnimation = true;
    }
} // DefaultListenAnimation
