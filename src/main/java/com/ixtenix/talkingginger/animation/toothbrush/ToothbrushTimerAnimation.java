/*
 * Runs the close-up brushing loop for timer mode using frames 0 to LAST_FRAME of
 * gingerToothbrushCloseUpD. A looping timer track plays through a MediaPlayer from onEntry to
 * onExit. Playback stays inside a window set by left, right, up, down or middle, using the same
 * frame pairs as ToothbrushAnimation. This loop never freezes: any frame below jumpTo or at or
 * past jumpFrom sends playback back to jumpTo, and sound 106 plays on that same condition.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.superstars.SuperstarAnimation;
import com.ixtenix.superstars.SuperstarsSoundGenerator;

public class ToothbrushTimerAnimation extends SuperstarAnimation {

	private static final int LAST_FRAME = 20;
	private final MediaPlayer mediaPlayer;
    private int jumpFrom;
    private int jumpTo;
	
	public ToothbrushTimerAnimation(Context context) {
		this.setActionPriority(90);
		// MediaPlayer.create returns null when the player cannot be created, which is why every
		// later use is null-checked.
		mediaPlayer = MediaPlayer.create(context, R.raw.tb_timer_loop);
		if(mediaPlayer != null){
			mediaPlayer.setLooping(true);
		}
		middle();
	}
	
	public void setInitialPriority() {
		super.setInitialPriority();
		this.setActionPriority(50);
	}
	
    public void onEntry() {    
        super.onEntry();
        loadImageDir("gingerToothbrushCloseUpD");
        addImages(0, LAST_FRAME);
        if(mediaPlayer != null){
        	mediaPlayer.start();
        }
    }

    public synchronized void onPreCycle(int eltIndex) {
        super.onCycle(eltIndex);

        // Uses the same condition as onCycle, so the sound plays on the cycle where the loop
        // wraps.
        if(eltIndex < jumpTo || eltIndex >= jumpFrom) {
        	SuperstarsSoundGenerator.getInstance().playSound(106);
        }
    }

    public synchronized void onCycle(int eltIndex) {
        super.onCycle(eltIndex);

    	// Example with middle(): frames 0, 1 and 2 play, and frame 3 jumps back to 0.
    	if(eltIndex < jumpTo || eltIndex >= jumpFrom) {
	       	jumpToFrame(jumpTo);
        }
    }
    
    public void onExit() {
        super.onExit();
        if(mediaPlayer != null){
        	// Release frees the native player. The player is created only in the constructor.
        	mediaPlayer.stop();
        	mediaPlayer.release();
        }
    }
    
    /**
     * These methods synchronize with onCycle so the jumpFrom and jumpTo pair changes together.
     */
    public synchronized void left() {
        jumpFrom = 11;
        jumpTo = 8;
    }
    
    public synchronized void right() {
        jumpFrom = 7;
        jumpTo = 4;
    }
    
    public synchronized void up() {
        jumpFrom = 15;
        jumpTo = 12;
    }
    
    public synchronized void down() {
        jumpFrom = 19;
        jumpTo = 16;
    }
    
    public synchronized void middle() {
        jumpFrom = 3;
        jumpTo = 0;
    }
}
