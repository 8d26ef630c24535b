package com.ixtenix.talkingginger.animation.toilet;

/**
 * Toilet scene animation that also sends Superstar toy beeps; each subclass picks its beeps into
 * TOILET_ANIM_BEEP in its constructor and plays one of them on its first frame.
 */
public abstract class ToiletSuperstarAnimation extends ToiletAnimation {

    /**
     * Null until a subclass constructor fills it, and it is read on the first frame.
     */
    protected int[] TOILET_ANIM_BEEP;

    public ToiletSuperstarAnimation(boolean showGinger) {
        super(showGinger);
    }
}
