/*
 * Holds the state and constants shared by a GLSurfaceView renderer that draws a toilet-paper roll,
 * with rolling, resetting and cleanup left to subclasses. Most fields are public so the
 * touch-handling view can write finger deltas into paperRollDxQue and set flags such as
 * startToSlowDown and releaseDy. The renderer keeps the screen height in inches and turns it into
 * the static ROLL_SCALE_FACTOR when setRollScaleFactor is called. Roll timing rests on
 * startRollTime, which resetStartRollTime stamps with wall-clock time while counting restarts.
 */
package com.ixtenix.talkingginger.opengl.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.opengl.data.ToiletPaperTextureData;
import com.ixtenix.talkingginger.opengl.data.ToiletPaperVertexData;

import java.util.LinkedList;
import java.util.Queue;

public abstract class ToiletPaperOpenGLRenderer implements GLSurfaceView.Renderer {

    protected static final float FOV = 16.996f;
    protected static float NEAR_VIEW_PLANE = 1.0f;
    protected static float FAR_VIEW_PLANE = 400.0f;
    protected static final float NUM_OF_TIME_MEASUREMENTS = 10.0f;
    public static float fps;
    /**
     * Milliseconds: the surface view subtracts elapsed wall-clock time from it and divides it by
     * 1000 for seconds, so 25000 is a 25 second roll.
     */
    public static final long MAX_ROLL_TIME = 25000;
    public static float paperTranslate = 0;
    /**
     * The view multiplies the combined release delta by this, so two height-normalised moves of
     * 0.02 and 0.03 become a releaseDy of 0.25.
     */
    public final static float DY_SCALE_FACTOR = 5.0f;

    public static final float MAX_FINGER_VELOCITY = 0.02f;
    protected final static float FPS_GINGER_SHOW_LIMIT = 15;
    public static float MAX_SCALE_FACTOR = 0.81f;
    public static float MIN_SCALE_FACTOR = 0.43f;
    /**
     * Static and left at 0 until setRollScaleFactor runs, so every instance shares the last
     * computed value.
     */
    protected static float ROLL_SCALE_FACTOR;
    protected static final float FALL_DOWN_VELOCITY = 0.30f;
    protected static final float INTRO_TOILET_ROLL_VELOCITY = 0.0015f;
    protected static final String GL_OES_framebuffer_object = "GL_OES_framebuffer_object";
    protected static final String GL_EXT_discard_framebuffer = "GL_EXT_discard_framebuffer";
    protected static final CharSequence GL_QCOM_tiled_rendering = "GL_QCOM_tiled_rendering";
    protected ToiletPaperTextureData textureData;
    protected ToiletPaperVertexData data;
    protected Context context;
    public float rollFactor = 1;
    float currentRotation = 0.0f;
    public float currentVelocity;
    public boolean startToSlowDown = false;
    public long startRollTime;
    public boolean timeElapsed;
    protected boolean resetGame;
    protected boolean cantUseBGRenderingOptimisation;
    private boolean firstFrameDrawn = false;
    public int frame1Drawn = 0;
    /**
     * LinkedList is not thread-safe; the view adds and clears under a lock on this queue, so any
     * reader must synchronize on the same object.
     */
    public Queue<Float> paperRollDxQue = new LinkedList<Float>();
    /**
     * Starts at MAX_SCALE_FACTOR; the view maps rollScale within MIN..MAX onto a distance, so this
     * start value reads as the full distance.
     */
    public float rollScale = 1.0f * MAX_SCALE_FACTOR;
    public float rollDy = 0;
    protected boolean releaseTheKraken = false;
    protected boolean blockRollingBack = false;
    public float releaseDy;
    public boolean firstRenderDone = false;
    protected boolean startRollPresentationAnimation = true;
    protected int noOfRestarts = 0;
    /**
     * The view passes pixel height divided by vertical dpi.
     */
    private final float screenHeightInInches;

    protected ToiletPaperOpenGLRenderer(Context context, float screenHeightInInches) {
        this.context = context;
        this.screenHeightInInches = screenHeightInInches;
    }

    public abstract void resetGame();

    public boolean hasReleasedTheKraken() {
        return releaseTheKraken;
    }

    public boolean isTimeElapsed() {

        return timeElapsed;
    }

    public void setTimeElapsed(boolean timeElapsed) {
        this.timeElapsed = timeElapsed;
    }

    /**
     * Each call restarts the roll clock and adds to noOfRestarts, which only
     * resetRestartCounter(true) sets back to zero.
     */
    public void resetStartRollTime() {
        startRollTime = System.currentTimeMillis();
        noOfRestarts++;
    }

    public void resetRestartCounter(boolean fromPlayReset) {
        if (fromPlayReset) {
            noOfRestarts = 0;
        }
    }

    public abstract void startRolling();

    public void setRollScaleFactor() {
        // Inversely proportional to screen height: a 5 inch screen gives about 500.8, while a 4
        // inch screen gives about 626 and is clamped to 600; a zero height divides to infinity and
        // is clamped the same way.
        ROLL_SCALE_FACTOR = 2503.7998f / screenHeightInInches;
        if (ROLL_SCALE_FACTOR > 600) {
            ROLL_SCALE_FACTOR = 600;
        }
        // Debug mode overrides the computed value, including the clamp, with a fixed 50.
        if (TalkingFriendsApplication.isInDebugMode()) {
            ROLL_SCALE_FACTOR = 50;
        }
        Logger.debug("FIRSTPOINT", "ROLL_SCALE_FACTOR: %s", ROLL_SCALE_FACTOR);
    }

    public boolean isFirstFrameDrawn() {
        return firstFrameDrawn;
    }

    public void setFirstFrameDrawn(boolean firstFrameDrawn) {
        this.firstFrameDrawn = firstFrameDrawn;
    }

    public abstract void cleanup();
}
