/*
 * Hosts the toilet-paper renderer in a GLSurfaceView and turns touch input into roll movement. The
 * constructor measures the screen height in inches, installs the config chooser and renderer with
 * continuous rendering, and picks display units from the locale. onTouchEvent converts vertical
 * drags into height-normalised deltas, queues downward ones for the renderer, fires state-manager
 * actions and stores a scaled velocity on release. The remaining methods derive time left and
 * distance pulled from renderer fields, or forward reset and cleanup calls to the renderer. Field
 * initialisers cast getContext() to Main, so the view must be created with a Main context.
 */
package com.ixtenix.talkingginger.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;
import com.ixtenix.talkingginger.opengl.renderer.ToiletPaperOpenGLES10Renderer;
import com.ixtenix.talkingginger.opengl.renderer.ToiletPaperOpenGLRenderer;

import java.util.Locale;

public class OpenGLES10SurfaceView extends GLSurfaceView {
  
	private ToiletPaperOpenGLRenderer renderer;
	
    private float mPreviousY;
    private boolean firstMoveDone = false;

    private long lastMoveTime = 0l;
    private long lastTouchEventTime = 0l;
    /**
     * Field initialisers run right after super(context), so getContext() is already set; a
     * non-Main context fails here with a ClassCastException.
     */
    private StateManager stateManager = ((Main) getContext()).getStateManager();
    private ToiletPaperState toiletPaperState = ((Main)getContext()).getToiletPaperState();
    private float previousDy;
    private boolean closeOnPressed;
    private boolean USLocale;
    private String distanceUnit;
    private String timeUnit;


	
	public OpenGLES10SurfaceView(Context context) {
		super(context);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		    ((Main) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            float screenHeightInPixels = displaymetrics.heightPixels;
            float yDpi = displaymetrics.ydpi;
            // For example 1920 pixels at 480 dpi gives 4.0 inches.
            float screenHeightInInches = screenHeightInPixels / yDpi; 
        Logger.debug("FIRSTPOINT", "Screen inches: %s", screenHeightInInches);
		renderer = new ToiletPaperOpenGLES10Renderer(context, screenHeightInInches);
		// GLSurfaceView requires the chooser before setRenderer, which starts the render thread
		// and rejects later chooser changes.
		setEGLConfigChooser(new GingerEGLConfigChooser());
		
		setRenderer(renderer);
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
		distanceUnit = getResources().getString(R.string.toilet_distance_unit);
	    timeUnit = getResources().getString(R.string.toilet_time_unit);
	    // Only an exact en_US default switches units: distance is shown in feet and getMaxDistance
	    // returns 60 instead of 20.
	    if(Locale.getDefault().equals(Locale.US)) {
	        USLocale = true;
	        distanceUnit = "ft";
	    }
	}
	


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning true still consumes the event, so touches before the first frame, after time
		// runs out or outside the toilet state are swallowed.
		if (!renderer.isFirstFrameDrawn()) {
		    return true;
		}
		
		if(renderer.isTimeElapsed() || !isInToiletState()) {
		    return true;
		}
		
		// Fires action 200 once on the next touch after setCloseOnPressed(true), then lets the
		// touch continue.
		if (closeOnPressed) {
            closeOnPressed = false;
            stateManager.fireAction(200);
        }
        if(renderer.hasReleasedTheKraken()){
          return true;  
        }
        final float x = event.getX();
        final float y = event.getY();
        lastTouchEventTime = System.currentTimeMillis();
        long downTime = event.getDownTime();
        long passedTimeAfterDown = lastTouchEventTime - downTime;
        if (passedTimeAfterDown > 100) {
	    	Logger.debug("TAG", "%s", passedTimeAfterDown);
	    }
        // A touch on the right 40% of the width while the roll is still, beyond x = 600 on a
        // 1000-pixel view, is handled here and returns before mPreviousY is updated.
        if (x > getWidth() * 0.6f && renderer.currentVelocity == 0) {
        	stateManager.fireAction(202);
            renderer.startToSlowDown = true;
            return true;
        }
        float dy = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            // Positive for downward finger motion, as a fraction of view height: moving from y=400
            // to 460 on a 1200-pixel view gives 0.05.
            dy = (y - mPreviousY);
            dy /= getHeight();
            
            if(Float.isNaN(dy)){
               throw new IllegalArgumentException("Fail assert dy" + dy + " " + getHeight() + " " + y + " " +mPreviousY);
            }
            if (dy > 0) {
                stateManager.fireAction(204);
            }
            // lastMoveTime stays 0 until one event has been processed, so the very first event
            // only seeds mPreviousY instead of measuring from 0.
            if (lastMoveTime != 0) {
                // Rolling starts only on the first downward move; firstMoveDone is cleared only by
                // resetTheGame.
                if (dy > 0 && !firstMoveDone) {
                    renderer.startRolling();
                    firstMoveDone = true;
                    
                    stateManager.fireAction(206);
                }
                if (dy > 0) {
                    renderer.startToSlowDown = false;
                    // The renderer runs on GLSurfaceView's own render thread, so changes to the
                    // queue are made under its lock.
                    synchronized (renderer.paperRollDxQue) {
						renderer.paperRollDxQue.add(dy);
					}
                }
            }
            
            
            break;
            case MotionEvent.ACTION_UP:
            	// Adds the final segment to the previous move's delta before scaling, then falls
            	// through to the ACTION_DOWN break.
            	renderer.releaseDy = ((y - mPreviousY) / getHeight() + previousDy) * ToiletPaperOpenGLRenderer.DY_SCALE_FACTOR;
            	Logger.debug("VELOCITYSTOP", "%s Release dy", renderer.releaseDy);
            	renderer.startToSlowDown = true;
            	synchronized (renderer.paperRollDxQue) {
            		renderer.paperRollDxQue.clear();
				}
            case MotionEvent.ACTION_DOWN:
            break;
        }
        // Runs for every event that reaches the switch, including ACTION_DOWN, so the next move is
        // measured from the touch-down point.
        lastMoveTime = lastTouchEventTime;
        mPreviousY = y;
        previousDy = dy;
        return true;
	}

	public void resetTheGame() {
		firstMoveDone = false;
		closeOnPressed = false;
		renderer.resetGame();
	}
	
	public float getCurrentRollTimeInMilliseconds() {
		final long timePassed = (System.currentTimeMillis() - renderer.startRollTime);
		// Value is in milliseconds: 10000 ms elapsed leaves 15000, and anything past 25000,
		// including an unset startRollTime of 0, returns 0.
		final float timeLeftInSeconds = ToiletPaperOpenGLRenderer.MAX_ROLL_TIME - timePassed;
		
		return timeLeftInSeconds < 0 ? 0 : timeLeftInSeconds;
	}
	
	public float getCurrentRollMeters() {
        // Linear mapping of rollScale onto distance: 0.62 gives (0.62-0.43)/(0.81-0.43) = 0.5, so
        // 10 units, or 30 in the US locale.
        final float rollScalePercent = (renderer.rollScale - ToiletPaperOpenGLRenderer.MIN_SCALE_FACTOR) * 1.0f / (ToiletPaperOpenGLRenderer.MAX_SCALE_FACTOR - ToiletPaperOpenGLRenderer.MIN_SCALE_FACTOR);
		final float rollMeters = rollScalePercent * getMaxDistance();
		return rollMeters;
	}

    public float getMaxDistance() {
        if (USLocale) {
            return 60;
        } else {
            return 20;
        }
    }
	
	public float getMaxTime() {
		// 25000 ms gives 25.0 seconds.
		return ToiletPaperOpenGLRenderer.MAX_ROLL_TIME * 1.0F / 1000;
	}

    public boolean isFirstMoveDone() {
        return firstMoveDone;
    }

    public boolean isRolling() {
        return firstMoveDone && !renderer.hasReleasedTheKraken();
    }
    
    public boolean isAllotedTimeElapsed() {
        final long timePassed = (System.currentTimeMillis() - renderer.startRollTime);
        final float timeLeftInSeconds = ToiletPaperOpenGLRenderer.MAX_ROLL_TIME - timePassed;
		// True while time remains or before any roll time has been stamped.
		return !(timeLeftInSeconds < 0) || renderer.startRollTime == 0;
	}

	public long getLastTouchEventTime() {
		return lastTouchEventTime;
	}

	public void cleanup() {
		renderer.cleanup();
    }

	public boolean isTimeElapsed() {
		return renderer.isTimeElapsed();
	}

	public void setTimeElapsed(boolean timeElapsed) {
		renderer.setTimeElapsed(timeElapsed);
	}

	public void resetStartRollTime() {
		renderer.resetStartRollTime();
	}

	public void resetRestartCounter(boolean fromPlayReset) {
		renderer.resetRestartCounter(fromPlayReset);
	}

	public boolean hasReleasedTheKraken() {
		return renderer.hasReleasedTheKraken();
	}
	
	public boolean isInToiletState() {
        if (stateManager.getCurrentState() instanceof ToiletPaperState) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFirstFrameDrawn() {
        return renderer.isFirstFrameDrawn();
    }
    
    public void setCloseOnPressed(boolean closeOnPressed)  {
        this.closeOnPressed = closeOnPressed;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getTimeUnit() {
        return timeUnit;
    }

    
}
