/*
 * Turns the samples captured by the engine listener into a mouth-movement frame sequence with the
 * speech attached. setup reads and clears the listener buffer, lets the SpeechAnimation process
 * the speech, then adds one mouth frame per tenth of a second of samples. onEntry runs setup and
 * notifies the thread blocked in playAnimation; onRefuse notifies it as well, so playAnimation
 * returns once the animation is entered or refused.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.engine.sound.Speech;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public class DefaultTalkAnimation extends AnimatingThread implements TalkAnimation {
	
	private final SpeechAnimation speechAnimation;
	private int lastCycle; 
	private Speech speech;
	
	public DefaultTalkAnimation(SpeechAnimation speechAnimation) {
		Preconditions.checkNotNull(speechAnimation, "speechAnimation must not be null");
		
		this.speechAnimation = speechAnimation;
		
		// set the progress action priority to a high value
	    setActionPriority(40);
	}
	
	@Override
	public void setup(){
		Engine engine = Engine.getEngine();
		
		// preprocessing amplitudes
		int[] list2mouth = engine.listener.getAudioAmplitudeChunks();
		
	    short[] sound = engine.listener.readSPData();
	    
	    // Cleared only after reading, so the samples used below are the ones just captured.
	    engine.listener.clearSPBuffer();
	    
	    speech = new Speech(sound, sound.length);
	    int offsetStart = getSpeechAnimation().processSpeech(speech);

	    // Frame count is dur / (sRate/10) in integer division, e.g. dur 8000 with an sRate of
	    // 16000 gives 8000 / 1600 = 5 frames; a remainder under a tenth of a second adds no frame.
	    int dur = sound.length + offsetStart;

	    loadImageDir(this.getSpeechAnimation().getSpeechAnimationDir());
	    // add images
	    for(int i = 0; i < dur / (TalkingFriendsApplication.sRate/10); ++i){
	      // one image per 0.1 sec of samples
	      addImage(  engine.listener.getMouthIndex(i, list2mouth)  );
	    }// add elts
		// Sound is attached to the first frame only; a capture too short for one frame yields no
		// frames and no sound.
		if (elts.size() > 0) {
			getAnimationElt(0).setSound(speech);
		}
	}// setup

	@Override
	public void onEntry() {
		super.onEntry();
		setup();
		synchronized (this) {
			// notify needs this object's monitor and wakes the thread waiting in playAnimation.
			notify(); 			// notify playAnimation
		}
	} // onEntry
			

	@Override
	public void onExit() {
		super.onExit();
		getSpeechAnimation().speechFinished();
		TalkingFriendsApplication.getMainActivity().talkAnimationOnExit(haveFinishedNormally);
	}// onExit

	// remember last played cycle
	@Override
	public void onCycle(int  idx){
		super.onCycle(idx);
		// Overwritten on every cycle, so getLastCycle gives the latest index, or 0 before any
		// cycle.
		lastCycle = idx;
	}// onCycle


	@Override
	public int getLastCycle() {
		return lastCycle;
	}


	@Override
	public void onRefuse() {
		super.onRefuse();
		synchronized (this) {
			notify(); 			// notify playAnimation
		}
	}// onRefuse

	@Override
	public synchronized void playAnimation() {
	
		super.playAnimation();
		
		if ( ! isEngineRunning) return; // nothing would notify us
		
		try{	      
			// Because the method is synchronized, wait releases the monitor so onEntry or onRefuse
			// can take it and notify; an interrupt simply ends the wait.
			wait(); 	// wait for a notify
		} catch(InterruptedException e){
			/* ignore */
	    }
	}// playAnimation


	public SpeechAnimation getSpeechAnimation() {
		return speechAnimation;
	}

	@Override
	public Sound getSpeech() {
		return speech;
	}

	public void setSpeech(Speech speech) {
		this.speech = speech;
	}

	@Override
	public void quit() {
		super.quit();
	}
}
