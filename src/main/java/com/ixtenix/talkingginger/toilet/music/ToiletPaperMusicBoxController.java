package com.ixtenix.talkingginger.toilet.music;

import com.ixtenix.talkingginger.Main;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 
 * @brief given the velocity of finger swiping,
 * this class controls the Music Box tempo. The faster
 * one swipes, the faster is the tempo.
 * 
 */
public class ToiletPaperMusicBoxController {
	private float previousMBVelocity = 0;

	private final Main main;

	// samples of velocity rate to prevent fast changes
	private int NUM_OF_SAMPLES = 30;
	private Queue<Float> samplesQue = new LinkedList<Float>();
	private float velocitySum;
	private boolean firstChange = true;

	private final float MAX_FINGER_VELOCITY;

	public ToiletPaperMusicBoxController(Main main,float maxVelocity) {
		this.main=main;
		this.MAX_FINGER_VELOCITY=maxVelocity;
	}

	/**
	 * 
	 * @param velocity current rate of finger swiping
	 * @param isStuck whether the paper is stuck
	 */
	public void setMusicTempo(float velocity,boolean isStuck) {
		MusicBox musicBox=main.getToiletPaperState().getMusicBox();
		if (isStuck) {
			if(musicBox!=null){
			//we completely pause music on stuck
				musicBox.pause();
			}
			return;
		}

		// used to smooth out changes for tempo - we check just the average rate
		// of last velocities
		if (samplesQue.size()==NUM_OF_SAMPLES){
			Float oldVelocity=samplesQue.poll();
			velocitySum-= oldVelocity;
		}

		this.samplesQue.add(velocity);
		velocitySum+=velocity;

		float velocityForChange= velocitySum/samplesQue.size();

		if(!firstChange ){
			// Skips changes within ±5% of the last applied average. With previousMBVelocity 0 the
			// band is only exactly 0.
			if(velocityForChange>=(previousMBVelocity-(previousMBVelocity*0.05f))&&
				velocityForChange<=(previousMBVelocity+(previousMBVelocity*0.05f)))
			{
				// do not apply change on tempo that is less than 5% different
				return;
			}
		}else 
			firstChange=false;

		// The average is still recorded, so the 5% band works once a box exists.
		if (musicBox == null) {
			previousMBVelocity = velocityForChange;
			return;
		}

		// SETTING THE NEW TEMPO OF THE MUSIC BOX 
		
		if (velocityForChange < 0.0001f && musicBox.getTempo() != Integer.MAX_VALUE) {
			// we pause music if swipe velocity is really low
			musicBox.pause();
			return;
		}

		// Leaves pause when the average exceeds 0.0001, then falls through to set a real tempo.
		if (musicBox.getTempo() == Integer.MAX_VALUE && velocityForChange > 0.0001f) {
			// if velocity is suddenly high and music was paused - we resume it
			musicBox.resume();
		} else if (musicBox.getTempo() == Integer.MAX_VALUE && velocityForChange < 0.0001f) {
			return;
		}

		/*
		 * It is a linear function to map finger velocity to music tempo (y=kx+n).
		 * 
		 * the fastest is for velocity MAX_FINGER_VELOCITY and it
		 * corresponds to FASTEST_TEMPO_DELTA 
		 * 
		 * velocity 0 corresponds to SLOWEST_TEMPO_DELTA
		 */
		int newTempo=Math.round((MAX_FINGER_VELOCITY-Math.abs(velocity))*
				(MusicBox.SLOWEST_TEMPO_DELTA-MusicBox.FASTEST_TEMPO_DELTA)/MAX_FINGER_VELOCITY)+MusicBox.FASTEST_TEMPO_DELTA;

		// Speeds above MAX_FINGER_VELOCITY would give less than the fastest delta. Clamp to the
		// 25..200 range.
		if(newTempo<MusicBox.FASTEST_TEMPO_DELTA)newTempo=MusicBox.FASTEST_TEMPO_DELTA;
		newTempo=newTempo>MusicBox.SLOWEST_TEMPO_DELTA?MusicBox.SLOWEST_TEMPO_DELTA:newTempo;

		musicBox.setTempo(newTempo);

		previousMBVelocity = velocityForChange;
	}

	public void reset() {
		samplesQue.clear();
		previousMBVelocity = 0;
		velocitySum=0;
		// The return value is unused; this call only reads state.
		main.getToiletPaperState().getMusicBox();
		firstChange=true;
	}


}
