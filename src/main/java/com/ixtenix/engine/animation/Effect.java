package com.ixtenix.engine.animation;

import android.app.Activity;
import android.graphics.Canvas;

/**
 * Base for effects; only the two execute methods are required, every other hook is a no-op.
 */
public abstract class Effect {

    protected Activity activity;

    /**
     * This is executed only when display is not running (paused game).
     */
    public abstract void executeRecording();

    /**
     * Use this method to create animation effects. The effect is called before
     * the view redraw.
     */
    public abstract void executeLive();

    /**
     * Defaults to true, so an effect that does not override this counts as done at once.
     */
    public boolean haveFinished() {
        return true;
    }

    public void draw(Canvas c) {

    }

    public void nextEffectFrame() {

    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public Effect activity(Activity activity) {
        this.activity = activity;

        return this;
    }

    public void reset() {
    }

}
