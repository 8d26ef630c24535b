/*
 * The close-up version of the spit animation: it plays gingerToothbrushCloseUpD images from index
 * 20 on, with spit3 on the first element, then calls afterSpitOut on ToothbrushTimerState on the
 * UI thread when done.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.ToothbrushTimerState;

public class ToothbrushTimerSpitAnimation extends SimpleAnimation {

	private final ToothbrushTimerState toothbrushState;

	public ToothbrushTimerSpitAnimation(final ToothbrushTimerState toothbrushState) {
		this.toothbrushState = toothbrushState;
	}

	@Override
	public void onEntry() {
		super.onEntry();
		loadImageDir("gingerToothbrushCloseUpD");
		addImagesFrom(20);
		// Element 0 is the first image added from index 20, so the sound starts with the
		// animation.
		getAnimationElt(0).setSound("spit3");
	}

	@Override
	public void onFinished() {
		super.onFinished();

		postOnUi(new Runnable() {
			@Override
			public void run() {
				toothbrushState.afterSpitOut();
			}
		});
	}

}
