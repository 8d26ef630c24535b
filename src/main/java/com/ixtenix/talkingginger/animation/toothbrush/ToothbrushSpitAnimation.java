/*
 * Plays the gingerToothbrushD images from index 20 on, with the spit3 sound on the sixth loaded
 * element, then calls ToothbrushState.afterSpitOut on the UI thread once playback finishes.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.ToothbrushState;

public class ToothbrushSpitAnimation extends SimpleAnimation {
	
	private final ToothbrushState toothbrushState;
	
	public ToothbrushSpitAnimation(final ToothbrushState toothbrushState){
		this.toothbrushState = toothbrushState;
	}
	
	@Override
	public void onEntry() {
		super.onEntry();
		loadImageDir("gingerToothbrushD");
		addImagesFrom(20);
		// Index 5 counts from the first image added here, not from image 0 of the directory.
		getAnimationElt(5).setSound("spit3");
	}
	
	@Override
	public void onFinished() {
		super.onFinished();
		
		postOnUi(new Runnable() {
			public void run() {
				toothbrushState.afterSpitOut();
			}			
		});
	}

}
