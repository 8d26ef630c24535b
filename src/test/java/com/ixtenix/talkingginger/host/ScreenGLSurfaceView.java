package com.ixtenix.talkingginger.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's GLSurfaceView: the host has no GL, so its surface never comes (ScreenSurfaceView creates
 * none for it), its GL thread waits, and a test drives the view's renderer itself.
 */
@Implements(GLSurfaceView.class)
public class ScreenGLSurfaceView extends ScreenSurfaceView {

	/**
	 * Left empty, so the real view's pause and resume never run on the host.
	 */
	@Implementation
	protected void onPause() {
	}

	@Implementation
	protected void onResume() {
	}
}
