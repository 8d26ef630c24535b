/*
 * An abstract subclass of AnimatingThread that adds no members.
 */
package com.ixtenix.engine.animation;

public abstract class SimpleAnimation extends AnimatingThread {

}
