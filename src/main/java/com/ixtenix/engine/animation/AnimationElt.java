/*
 * Describes one frame of an AnimatingThread: an image name picked by index from the owner's image
 * list, plus an optional sound given by file name or as a Sound object, with its delays, an effect
 * and a cached bitmap proxy. Setters return this, so a frame can be configured in a chain after
 * addImages creates it.
 */
package com.ixtenix.engine.animation;

import com.ixtenix.engine.sound.Sound;

public class AnimationElt {

	Sound wavSound;
	public String image, sound;
	public long stopDelayMillis;
	
	int z;
	boolean shouldPause;
	public int imgIdx, sndSkipFrames;
	/**
	 * False by default. When true, execute stores the first proxy it builds for this frame and
	 * reuses it.
	 */
	private boolean canCache;
	/**
	 * Defaults to true and is passed to the sound that execute loads by name.
	 */
	private boolean killMic = true;
	public BitmapProxy bmProxy;
	public boolean canRemove;
	Effect effect;
	private final AnimatingThread animatingThread;
	
	public AnimationElt(AnimatingThread animatingThread) {
		
		this.animatingThread = animatingThread;
	
	}
	 
	public AnimationElt setKillMic(boolean killMic) {
		this.killMic = killMic;
		return this;
	}
	
	public boolean getKillMic() {
		return killMic;
	}
	
	/**
	 * nImage must be a valid index into the owner's images; imgIdx is later passed to drawBitmap.
	 */
	AnimationElt setImage(int nImage) {
		image = animatingThread.getImages().get(nImage); 
		imgIdx = nImage;
		return this;
	}
	
	public AnimationElt setBitmapProxy(BitmapProxy bmProxy) {
		this.bmProxy = bmProxy;
		return this;
	}
	
	public AnimationElt canCache(boolean canCache) {
		this.canCache = canCache;
		return this;
	}
	
	public boolean canCache() {
		return canCache;
	}
	
	/**
	 * Recycles the cached bitmap only when the proxy allows it. The bmProxy reference and the
	 * canCache flag are left as they are.
	 */
	public void dontCache() {
		if (bmProxy == null) {
			return;
		}
		if (bmProxy.bm == null) {
			return;
		}
		if (bmProxy.canRecycle) {
			bmProxy.bm.recycle();
		}		
	}
	
	public AnimationElt setSound(String soundFile) {
		return setSound(soundFile, false);
	}

	AnimationElt setSound(String soundFile, boolean pause) {
		sound = soundFile;
		shouldPause = pause;
		return this;
	}
	
	public AnimationElt setSound(Sound sound) {
		wavSound = sound;
		return this;
	}

	public AnimationElt setStopDelay(long millis) {
		stopDelayMillis = millis;
		return this;
	}

	@Override
	public String toString() {
		return image;
	}

	public AnimationElt addEffect(Effect effect) {
		this.effect = effect; 
		return this;
	}

	public AnimationElt sndSkipFrames(int sndSkipFrames) {
		this.sndSkipFrames = sndSkipFrames;
		return this;
	}
	

}
