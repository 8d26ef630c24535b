/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the app's event logger, handed to the SDK at init.
 */
package com.ixtenix.ads.interfaces;

public interface O7EventLogger {
}
