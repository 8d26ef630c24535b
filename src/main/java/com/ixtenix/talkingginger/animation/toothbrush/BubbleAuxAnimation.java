/*
 * Animates one soap bubble that grows while it drifts away from its start point, then arcs under a
 * simple gravity model and pops when tapped or when its touch zone crosses the left, right or
 * bottom screen edge. onEntry picks a random maximum size, direction and speed, adds an invisible
 * touch View to the scene on the UI thread, and registers the instance in a static list shared by
 * all bubbles. Each getNextAnimationElt step either expands or applies gravity, maps the logical
 * position to screen coordinates with setXY, and moves the touch zone to match. After a pop the
 * position stops changing and the remaining elements play out until quit; quit removes the touch
 * zone and onExit drops the instance from the shared list.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.AddOnLessAuxAnimation;

import java.util.LinkedList;
import java.util.Random;

/**
 * Bubbles pop when tapped.
 * Implements a fly-out using things like gravity, horizontal movement and animation scaling.
 * If colliding with the borders, the bubble pops accordingly.
 * 
 * @ingroup Animations_Toothbrush
 *
 */
public class BubbleAuxAnimation extends AddOnLessAuxAnimation {

	/**
	 * Scales yLimit, the downward speed the bubble settles at after its apex.
	 */
	private final static int GRAVITY = 1;
	/**
	 * The span constants are divided by 10 to give a speed in pixels per step, so this horizontal
	 * range 20..70 gives a speed of 2..7 in either direction.
	 */
	private final static int BUBBLE_EXPANSION_HORIZONTAL_SPAN_MIN = 20;
	private final static int BUBBLE_EXPANSION_HORIZONTAL_SPAN_MAX = 70;
	/**
	 * Upward speeds come from 25..110, giving 2..11; downward speeds come from 25..50, giving
	 * 2..5.
	 */
	private final static int BUBBLE_EXPANSION_VERTICAL_SPAN_MIN = 25;
	private final static int BUBBLE_EXPANSION_VERTICAL__TOP_SPAN_MAX = 110;
	private final static int BUBBLE_EXPANSION_VERTICAL__BOTTOM_SPAN_MAX = 50;
	private final static int Y_MAX = 6;	// Multiplies depending on GRAVITY. Best to keep GRAVITY = 1 and use this instead.
	private final static int Y_MIN = 3;
	/**
	 * Cap on live bubbles in listOfBubbles; add quits the oldest bubble once the list grows past
	 * this.
	 */
	private final static int MAX_FEATHERS = 12;
	/**
	 * The maximum scale is this step times a random multiplier in [MIN, MAX), so 1.0 to 1.7.
	 */
	private final static float BUBBLE_SCALE_FACTOR_STEP = 0.1f;
	private final static int MIN_BUBBLE_SCALE_FACTOR_MULTIPLIER = 10;
	private final static int MAX_BUBBLE_SCALE_FACTOR_MULTIPLIER = 18;	
	/**
	 * Side of the square touch zone before it is multiplied by the screen ratios and the current
	 * scale rPre.
	 */
	private final static int BUBBLE_TOUCHZONE_HEIGHT = 34;
	private	int bubbleStepCounter = 0;	
	private int bubbleScaleFactorMultiplier = 0;
	/**
	 * Set once yVel turns positive, which marks the apex; the horizontal slowdown only starts
	 * after that.
	 */
	private boolean yMaxAchieved;
	private float maxScaleFactor = 0;
	private float scaleFactor = 0;
	private boolean bubblePop = false;
	private int x1 = 0;	// initial x, y
	private int y1 = 0;	
	private int yVel = 0;	// velocities and their limits
	private int yLimit; 
	private int xVel = 0;
	private int xLimit;
	private View touchZone;	// tap/touch zone to pop bubble
	/**
	 * Shared by all instances and guarded by synchronizing on the list itself.
	 */
	private static LinkedList<BubbleAuxAnimation> listOfBubbles = new LinkedList<BubbleAuxAnimation>();	// manage instances	
	
	/**
	 * Constructor. 
	 * 
	 * @param x1	Initial X position.
	 * @param y1	Initial Y position.
	 */
	public BubbleAuxAnimation(int x1, int y1) {		
		this.x1 = x1;
		this.y1 = y1;		
		killListener = false;
		paint = new Paint();
		paint.setFilterBitmap(true);
	}
	
	
	@Override
	public void onEntry() {
		super.onEntry();
		loadImageDir("bubble");
		addAllImages();
		
		// View creation and addView must run on the UI thread; the zone has no size or position
		// until handleTouchzone first sets layout params.
		TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {		
				View target = TalkingFriendsApplication.getMainActivity().findViewById(R.id.scene);
				ViewGroup viewGroup = (ViewGroup) target;
				touchZone = new View(TalkingFriendsApplication.getMainActivity());
				touchZone.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View view, MotionEvent event) {
						popBubble();
						// Returning false leaves the touch unconsumed, so the event can still
						// reach other handlers.
						return false;
					}
				});
				viewGroup.addView(touchZone);				
			}
		});
		
		Random rnd = new Random();
		// nextInt(8) + 10 gives 10..17; for example 15 gives maxScaleFactor 1.5 and a growth step
		// of 0.15.
		bubbleScaleFactorMultiplier = rnd.nextInt(MAX_BUBBLE_SCALE_FACTOR_MULTIPLIER - MIN_BUBBLE_SCALE_FACTOR_MULTIPLIER) + MIN_BUBBLE_SCALE_FACTOR_MULTIPLIER;
		maxScaleFactor = BUBBLE_SCALE_FACTOR_STEP * bubbleScaleFactorMultiplier;
		// Because rPre restarts at 0, the bubble reaches full size after about ten expansion
		// steps.
		scaleFactor = maxScaleFactor / 10;		
		// While rPre is 0, handleTouchzone leaves the touch zone untouched.
		rPre = 0.0f;
		bubblePop = false;
		yMaxAchieved = false;
		bubbleStepCounter = 0;
		
		// choose up/down
		if(rnd.nextInt(4) < 3){
			// up
			yVel = -((rnd.nextInt(BUBBLE_EXPANSION_VERTICAL__TOP_SPAN_MAX - BUBBLE_EXPANSION_VERTICAL_SPAN_MIN + 1) + BUBBLE_EXPANSION_VERTICAL_SPAN_MIN) / 10);   
		} else {
			// down
			yVel = (int) ((rnd.nextInt(BUBBLE_EXPANSION_VERTICAL__BOTTOM_SPAN_MAX - BUBBLE_EXPANSION_VERTICAL_SPAN_MIN + 1) + BUBBLE_EXPANSION_VERTICAL_SPAN_MIN) / 10);   
		}			
		// nextInt(3) + 3 gives a settling downward speed of 3, 4 or 5.
		yLimit = GRAVITY * (rnd.nextInt(Y_MAX - Y_MIN) + Y_MIN);
		
		// choose left/right	
		if(rnd.nextBoolean()){
			xVel = -((rnd.nextInt(BUBBLE_EXPANSION_HORIZONTAL_SPAN_MAX - BUBBLE_EXPANSION_HORIZONTAL_SPAN_MIN + 1) + BUBBLE_EXPANSION_HORIZONTAL_SPAN_MIN) / 10);   
		} else {
			xVel = (rnd.nextInt(BUBBLE_EXPANSION_HORIZONTAL_SPAN_MAX - BUBBLE_EXPANSION_HORIZONTAL_SPAN_MIN + 1) + BUBBLE_EXPANSION_HORIZONTAL_SPAN_MIN) / 10;   
		}			
		// Integer division truncates toward zero, so 7 becomes 2 and -5 becomes -1.
		xLimit = xVel / 3;	// reduce for animated slow down 
		
		add(); // make list for max num of bubbles possible
	}
	
	/**
	 * Maps a logical point through the shared scaling matrix and stores the truncated result in
	 * xPre and yPre, which handleTouchzone reads.
	 */
	private void setXY(float x, float y) {
		float[] lastPoint = {x, y};			
		TalkingFriendsApplication.getMainActivity().staticScalingMatrix.mapPoints(lastPoint);
		xPre = (int) lastPoint[0];
		yPre = (int) lastPoint[1];			
	}
	
	
	@Override
	public AnimationElt getNextAnimationElt(boolean activityPaused) {	
		if (quit) {
			return null;
		}
		// While paused, the element index still advances but no frame is returned.
		if (activityPaused) {
			currAnimationEltIndex++;
			return null;
		}

		if (currAnimationEltIndex >= (elts.size())) {			
			quit();
			return null;
		}
		
		// Its parity controls the every-second-step horizontal slowdown in applyGravity.
		bubbleStepCounter++;
		
		if(!bubblePop){
			
			// jumpToFrame(0) runs only before a pop; after a pop the index moves on by one each
			// step until it passes the last element and quit runs.
			jumpToFrame(0); 
			
			// rPre serves as the current scale; growth ends once it reaches maxScaleFactor.
			if (rPre < maxScaleFactor) {
				animateExpansion();			
			} else {
				applyGravity();			
			}
		}
		
		AnimationElt elt = elts.get(currAnimationEltIndex);
		
		currAnimationEltIndex++;
		
		return elt;		
	}
	
	/**
	 * Pop bubble.
	 */
	public void popBubble() {
		// The guard means the sound plays only once, even when a tap and an edge hit both land.
		// nextInt(4) gives 0..3, so one of the four cases always runs.
		if(!bubblePop){
			Random rand = new Random();
			switch(rand.nextInt(4)){
				case 0:
					playSound("pop1");
					break;
				case 1:
					playSound("pop2");
					break;
				case 2:
					playSound("pop3");
					break;
				case 3:
					playSound("pop4");
					break;	
			}

			bubblePop = true;
		}
	}

	private void animateExpansion(){
		rPre += scaleFactor;
		x1 += xVel;
		y1 += yVel;
		setXY(x1, y1);
		handleTouchzone();		
	}

	/**
	 * yVel moves one step toward yLimit on each call. For example, with yVel -6 and yLimit 4 it
	 * goes -6, -5, ..., 0, 1, so yMaxAchieved is set at 1. It then climbs to 4, and after that it
	 * alternates between 5 and 4.
	 */
	private void applyGravity() {

		// vertical
		if (yLimit < yVel) {				
			yVel--;
		} else {					       
			yVel++;  
		}
		if (!yMaxAchieved && yVel > 0) { // we are on the way down to bottom
			yMaxAchieved = true;
		}
		y1 += yVel;
		
		// horizontal, slow down every 2nd cycle
		if (bubbleStepCounter % 2 == 0 && yMaxAchieved){
			if (xVel > xLimit) {				
				xVel--;
			} else if (xVel < xLimit) {					       
				xVel++;
			}
		}		
		x1 += xVel;

		setXY(x1, y1);
		handleTouchzone();		
	}
	
	/**
	 * Runs on the UI thread and reads rPre, xPre and yPre when the Runnable executes, not when it
	 * was posted.
	 */
	private void handleTouchzone() {
		TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (rPre != 0.0f) {										
					
					final float imgRatio = TalkingFriendsApplication.getMainActivity().imgRatio;
					final float staticRatio = TalkingFriendsApplication.getMainActivity().staticRatio;
					final float leftMarginDelta = TalkingFriendsApplication.getMainActivity().leftMarginDelta;
					final float topMarginDelta = TalkingFriendsApplication.getMainActivity().topMarginDelta;
					
					// Side length in pixels; for example, with both ratios 1 and rPre 1.5 it is
					// 51.
					final int v = (int) (BUBBLE_TOUCHZONE_HEIGHT * staticRatio * imgRatio * rPre);
					
					RelativeLayout.LayoutParams layoutParams = new
							RelativeLayout.LayoutParams(v, v);

					// Logical image coordinates become screen margins by scaling with imgRatio and
					// adding the letterbox offsets.
					layoutParams.leftMargin = (int) (xPre * imgRatio + leftMarginDelta);
					layoutParams.topMargin = (int) (yPre *imgRatio + topMarginDelta);
					touchZone.setLayoutParams(layoutParams);	
										
					// pop if collision with borders
					if (layoutParams.leftMargin < 0) { // left border
						popBubble();
					} else if (layoutParams.leftMargin + v > TalkingFriendsApplication.getMainActivity().metrics.widthPixels){
						popBubble();	// right border
					} else if (layoutParams.topMargin +  v > TalkingFriendsApplication.getMainActivity().metrics.heightPixels){
						popBubble(); // bottom border
					}					
				}
			}
		});	
	}
	
	/**
	 * Removes all bubbles from the screen and playlist.
	 */
	public void clearBubbleAnimations(){
		// Quits every bubble in the shared list, whichever instance it is called on. The entries
		// are not removed here; each one leaves the list through its own onExit.
		synchronized(listOfBubbles){
			for(BubbleAuxAnimation b : listOfBubbles){
				b.quit();
			}
		}		
	}
	
	/**
	 * With 13 entries, poll takes and quits the oldest, leaving 12.
	 */
	private void add(){
		synchronized(listOfBubbles){			
			listOfBubbles.add(this);	
			if(listOfBubbles.size() > MAX_FEATHERS){
				listOfBubbles.poll().quit();
			}			
		}
	}
	
	/**
	 * quit and removal both happen under the list lock, so they cannot overlap with add or
	 * clearBubbleAnimations.
	 */
	private void remove(){		
		synchronized(listOfBubbles){
			quit();
			listOfBubbles.remove(this);
		}
	}	
	
	@Override
	public void quit(){
		// The touch zone is removed on the UI thread before the engine-side quit runs.
		TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {		
				View target = TalkingFriendsApplication.getMainActivity().findViewById(R.id.scene);
				ViewGroup viewGroup = (ViewGroup) target;
				viewGroup.removeView(touchZone);				
			}
		});	
		super.quit();
	}	
	
	@Override
	public void onExit() {
		super.onExit();
		this.remove();
	}
}
