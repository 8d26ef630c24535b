/*
 * Plays every gingerToothbrushCloseUpFinishD image followed by copies of the last image, with the
 * ting_ting sound on element 5. When playback finishes, it posts onTimerFinishAnimationFinish to
 * the ToothbrushTimerState on the UI thread.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.talkingginger.gamelogic.ToothbrushTimerState;

public class ToothbrushTimerFinishAnimation extends SimpleAnimation {

	private static final int TING_FRAME = 5;
	private static final int LAST_FRAME_UP_FRAMES = 40;
	private final ToothbrushTimerState state;
	
	public ToothbrushTimerFinishAnimation(final ToothbrushTimerState state) {
		super();
		this.state = state;
	}
	
	@Override
	public void onEntry() {
		super.onEntry();
		loadImageDir("gingerToothbrushCloseUpFinishD");
		addAllImages();
		// The last image is added LAST_FRAME_UP_FRAMES more times, which lengthens the end hold
		// before onFinished runs.
		addLastImageNTimes(LAST_FRAME_UP_FRAMES);
		getAnimationElt(TING_FRAME).setSound("ting_ting");
	}
	
	@Override
	public void onFinished() {
		super.onFinished();
		postOnUi(new Runnable() {
			@Override
			public void run() {
				state.onTimerFinishAnimationFinish();
			}
		});
		
	}

}
