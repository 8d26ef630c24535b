/*
 * Drives a recorder button's frame animation and a countdown counter from recording updates that
 * arrive on an event bus under id -100. The constructor looks up the views and drawables, fails
 * fast if any is missing, and registers itself as a listener. Each onEvent call then does one of
 * two things: when the value is not an integer, it resets to the still image and hides the
 * counter; otherwise it advances the button animation and slides the counter in near the end. The
 * update count, the button's current drawable and the counter's visibility carry state from one
 * event to the next.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.util.Util;

public class RecorderButtonAndCounterManager implements EventListener {

	private final ViewGroup counterView;
	private final ImageView recorderButton;
	private final TextView counterText;
	private final Context activity;
	private int recorderTrayImageRID = R.drawable.record_tray;
	
	
	private Drawable recorderStillDrawable;
	private Drawable recorderDrawable1;
	private Drawable recorderDrawable2; 
	private int counterSlideAnimationId = R.anim.recorder_counter_slide_down;
	
	
	/**
	 * Counts integer updates since the last reset; every multiple of 5 swaps the button frame.
	 */
	private int recorderUpdateN = 0;
	
	/**
	 * Remaining count at or below which the counter is shown.
	 */
	private int startAnimationAtFrameNumber = 9;
	
	/**
	 * Resolves three views and three drawables from the activity; each Preconditions.checkNotNull
	 * throws NullPointerException when a lookup returns null, so a wrong id fails here rather than
	 * on the first event.
	 */
	public RecorderButtonAndCounterManager(Activity activity, EventBus eventBus,
			int recorderButtonId, int counterViewId, int counterTextId, int recorderStillDrawableId, int recorderDrawable1, int recorderDrawable2, 
			int counterSlideAnimationId) {
		this.activity  = activity;
		
       Preconditions.checkNotNull(activity);

        recorderButton = (ImageView) activity.findViewById(recorderButtonId);
        Preconditions.checkNotNull(recorderButton);

        counterView = (ViewGroup) activity.findViewById(counterViewId);
        Preconditions.checkNotNull(counterView);

        counterText = (TextView) activity.findViewById(counterTextId);
        Preconditions.checkNotNull(counterText);

        recorderStillDrawable = activity.getResources().getDrawable(recorderStillDrawableId);
        Preconditions.checkNotNull(recorderStillDrawable);

        this.recorderDrawable1 = activity.getResources().getDrawable(recorderDrawable1);
        Preconditions.checkNotNull(this.recorderDrawable1);

        this.recorderDrawable2 = activity.getResources().getDrawable(recorderDrawable2);
        Preconditions.checkNotNull(this.recorderDrawable2);

        this.counterSlideAnimationId = counterSlideAnimationId;
        
        // Listens only for id -100; onEvent rejects any other id with IllegalArgumentException.
        eventBus.addListener(-100, this);

		// Debug mode shows the counter from 42 remaining instead of 9.
		if (TalkingFriendsApplication.isInDebugMode()) {
			startAnimationAtFrameNumber = 42;
		}
		
		// The font is applied only when Util.getFont returns one; otherwise the TextView keeps its
		// default typeface.
		Typeface typeFace = Util.getFont(activity.getString(R.string.info_web_screen_extra_bold_typeface), activity.getAssets());
		if (typeFace != null) {
			this.counterText.setTypeface(typeFace);
		}
	}	

	/**
	 * Plain factory that passes every argument straight to the constructor.
	 */
	public static RecorderButtonAndCounterManager createInstance(Activity activity, EventBus eventBus,
			int recorderButtonId, int counterViewId, int counterTextId,
			int recorderStillDrawableId, int recorderDrawable1, int recorderDrawable2, 
			int counterSlideAnimationId) {
		return new RecorderButtonAndCounterManager(activity, eventBus, recorderButtonId, counterViewId, counterTextId,
				recorderStillDrawableId, recorderDrawable1, recorderDrawable2, counterSlideAnimationId);
	}
	
	/**
	 * Swaps the drawable set at runtime: the button shows the new still image at once, and from
	 * then on the toggle in onEvent compares against the new recorderDrawable2 instance.
	 */
	public void changeRecDrawables(int recorderStillDrawableId, int recorderDrawable1, int recorderDrawable2){
        recorderButton.setImageResource(recorderStillDrawableId);

        recorderStillDrawable = activity.getResources().getDrawable(recorderStillDrawableId);
        Preconditions.checkNotNull(recorderStillDrawable);

        this.recorderDrawable1 = activity.getResources().getDrawable(recorderDrawable1);
        Preconditions.checkNotNull(this.recorderDrawable1);

        this.recorderDrawable2 = activity.getResources().getDrawable(recorderDrawable2);
        Preconditions.checkNotNull(this.recorderDrawable2);
	}

	@Override
	public void onEvent(int eventId, Object value) {
		Preconditions.checkArgument(eventId == -100, "Unknown eventId=%s", eventId);
		// A value that is not a String throws ClassCastException here.
		String updateString = (String)value;
        int numberOfSecondsToBeRecorded = Integer.MAX_VALUE;
        boolean recordingIsInProgress = false;
        // Any text that is not an integer means recording has stopped, including null, which
        // Integer.parseInt rejects with NumberFormatException.
        try{
        	int nextsecondsToRecord = Integer.parseInt(updateString);
        	numberOfSecondsToBeRecorded = nextsecondsToRecord;
        	recordingIsInProgress = true;
        }catch(NumberFormatException nfe){
        	recordingIsInProgress = false;
        }
        
        // Zeroing the update count makes the next recording start its 5-update cycle from scratch,
        // and the running slide animation is cleared before the counter is hidden.
        if(!recordingIsInProgress){
        	// not recording: reset to the still image
        	recorderUpdateN = 0;
        	recorderButton.setImageDrawable(recorderStillDrawable);
        	//clear anims
        	counterView.clearAnimation();
        	counterView.setVisibility(View.GONE);
        	counterText.setText(null);
        }else{
        	// toggle the button image every 5th update
        	recorderUpdateN++;
        	// Example: updates 1 to 4 keep the current frame, update 5 switches to
        	// recorderDrawable2, and update 10 switches back to recorderDrawable1.
        	boolean toggleRecorderButton = (recorderUpdateN % 5 == 0);
        	if(toggleRecorderButton){
        		Drawable previousDrawable = recorderButton.getDrawable();
        		// Identity comparison: any drawable other than recorderDrawable2, the still image
        		// included, is followed by recorderDrawable2.
        		Drawable nextDrawable = previousDrawable == recorderDrawable2 ? recorderDrawable1 : recorderDrawable2;
                
        		recorderButton.setImageDrawable(nextDrawable);
        	}
        	
        	// update the time
        	
        	if(numberOfSecondsToBeRecorded <= getStartAnimationAtFrameNumber() && counterView.getVisibility() != View.VISIBLE){
        		// The visibility check stops the slide from restarting while the counter is
        		// already shown; the text is hidden first and revealed only in onAnimationEnd.
        		Animation animation = AnimationUtils.loadAnimation(activity, counterSlideAnimationId);
        		animation.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						counterText.setVisibility(View.VISIBLE); // delay making the text visible until the showing animation has stopped, 
																 // otherwise it is immediately visible.
					}
				});
        		counterText.setVisibility(View.GONE);
        		counterView.setAnimation(animation);
        		counterView.setVisibility(View.VISIBLE);
        	}
        	// Strictly less than: with threshold 9, a value of 9 slides the counter in without
        	// changing its text, 8 writes "9" and 0 writes "1", so the number shown is one more
        	// than the value received.
        	if (numberOfSecondsToBeRecorded < getStartAnimationAtFrameNumber()) {
                // hide the actual countdown. At the minimum time, we show the space, but don't count down anymore.
                counterText.setText("" + (numberOfSecondsToBeRecorded+1));
            }
        	
        }

	}
	
	public int getCounterSlideAnimationId() {
		return counterSlideAnimationId;
	}

	public void setCounterSlideAnimationId(int counterSlideAnimationId) {
		this.counterSlideAnimationId = counterSlideAnimationId;
	}

	/**
	 * Threshold used both to slide the counter in (at or below) and to write the number (strictly
	 * below).
	 */
	public int getStartAnimationAtFrameNumber() {
		return startAnimationAtFrameNumber;
	}

	public void setStartAnimationAtFrameNumber(int startAnimationAtFrameNumber) {
		this.startAnimationAtFrameNumber = startAnimationAtFrameNumber;
	}

	public int getRecorderTrayImageRID() {
		return recorderTrayImageRID;
	}

	/**
	 * The initial value is only stored, but a value set here is applied at once as the counter's
	 * background.
	 */
	public void setRecorderTrayImageRID(int recorderTrayImageRID) {
		this.recorderTrayImageRID = recorderTrayImageRID;
		counterView.setBackgroundResource(this.recorderTrayImageRID);
	}

	
}
