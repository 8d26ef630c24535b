package com.ixtenix.superstars;

import com.ixtenix.engine.animation.SimpleAnimation;

/**
 * Base type of the animations a superstar toy answers; each sends its own beeps through
 * SuperstarsSoundGenerator as its frames play.
 */
public abstract class SuperstarAnimation extends SimpleAnimation {

}
