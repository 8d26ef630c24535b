package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Speech;

import java.util.List;

/**
 * Frame paths, frame ranges and lifecycle hooks for the talk and listen animations.
 */
public interface SpeechAnimation {

    public String getAnimation(int i);


    public List<BitmapProxy> getAnimationBMPs(int i);


    public BitmapProxy getAuxAnimationBMPs(int i);


    public String getListenAnimation();


    // TODO This should be replaced with getAnimationDir()
    public String getSpeechAnimationDir();


    // TODO This should be replaced with getAnimationDir()
    public String getListenAnimationDir();


    public String getBase();


    public String getBaseDir();


    public int getBaseIndex();


    /**
     * With lastImageIdx, gives the listen frames loaded in DefaultListenAnimation.onEntry.
     */
    public int firstImageIdx();


    public int lastImageIdx();


    /**
     * With getCycleEnd, sets the listen animation's cycle range.
     */
    public int getCycleBegin();


    public int getCycleEnd();

    
    public void listeningStarted();


    public void listeningFinished();


    public void resetBoredom();


    public void speechStarted();


    public void speechFinished();
    
    /**
     * Called when a speech sound is about to be processed.
     * Use it to transform talking animation or the voice itself if necessary.
     * @param speech
     * @return the time in samples speech sound should start earlier than before
     */
    public int processSpeech(Speech speech);
}
