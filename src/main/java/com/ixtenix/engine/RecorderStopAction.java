package com.ixtenix.engine;

import com.ixtenix.engine.animation.ActionThread;

/**
 * Abstract action for stopping a recording.
 */
public abstract class RecorderStopAction extends ActionThread {

}
