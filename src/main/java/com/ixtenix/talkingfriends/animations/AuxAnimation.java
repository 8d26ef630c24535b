/*
 * Abstract base for auxiliary animations; adds nothing to AnimatingThread.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.AnimatingThread;

public abstract class AuxAnimation extends AnimatingThread {

}
