/*
 * Picks the EGL framebuffer configuration for the game's surface. It asks EGL for every
 * configuration that meets a reduced RGB565 specification with no alpha or stencil. Each candidate
 * is then scored by how far its colour, alpha and multisample attributes are from a preferred set,
 * and the lowest score wins. When the first query fails it returns null, and an empty candidate
 * list also ends in null.
 */
package com.ixtenix.talkingginger.opengl.view;

import android.opengl.GLSurfaceView;

import com.ixtenix.funnetworks.util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GingerEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * Key-value pairs ended by EGL_NONE; eglChooseConfig treats colour sizes as minimums, so
     * deeper formats can still come back and are ranked by the scoring below.
     */
    int[] reducedConfigSpec = new int[]{
	EGL10.EGL_RED_SIZE, 5,
	EGL10.EGL_GREEN_SIZE, 6,
	EGL10.EGL_BLUE_SIZE, 5,
	EGL10.EGL_ALPHA_SIZE, 0,
	EGL10.EGL_STENCIL_SIZE, 0,
	EGL10.EGL_NONE};
    private int preferedRedSize = 5;
    private int preferedGreenSize = 6;
    private int preferedBlueSize = 5;
    private int preferedAlphaSize = 0;
    private int preferedStencilSize = 0;
    private int preferedDepthSize = 0;
    
    private int preferedSampleBufferSize = 1;
    private int preferesSamples = 2;
    
    /**
     * Scratch array that holds the config count in chooseConfig and each attribute read in
     * findConfigAttrib; chooseConfig must allocate it before any attribute lookup.
     */
    private int[] mValue;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	mValue = new int[1];
	EGLConfig[] configs = null;
	// Two-pass query: the first call, with a null array, only writes the number of matches into
	// mValue[0], and the second fills an array of that size.
	if (egl.eglChooseConfig(display, reducedConfigSpec, null, 0, mValue)) {
	    configs = new EGLConfig[mValue[0]];
	    egl.eglChooseConfig(display, reducedConfigSpec, configs, mValue[0], mValue);
	    return chooseClosestRegulerConfig(egl, display, configs);
	} else {
	    return null;
	}
    }

    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
	if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
	    return mValue[0];
	}
	return defaultValue;
    }

    private EGLConfig chooseClosestRegulerConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
	EGLConfig chosenConfig = null;
	// Sentinel above any realistic score; the strict comparison below keeps the first config among
	// ties.
	int lastDiff = 1000;
	for (EGLConfig config : configs) {
	    int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
	    int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
	    // Both preferences are 0 and a failed read also yields 0, so this check admits every
	    // config.
	    if (d >= preferedDepthSize && s >= preferedStencilSize) {
		int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
		int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
		int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
		int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
		int sampleBuffers = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLE_BUFFERS, 0);
		int samples = findConfigAttrib(egl, display, config, EGL10.EGL_SAMPLES, 0);
		// Sum of absolute differences: a 5/6/5/0 config with 0 sample buffers and 0 samples scores
		// 0+0+0+0+1+2 = 3, while an 8/8/8/8 config with 1 buffer and 2 samples scores 3+2+3+8 =
		// 16, so the first one wins.
		int diff = Math.abs(r - preferedRedSize) +
			Math.abs(g - preferedGreenSize) +
			Math.abs(b - preferedBlueSize) +
			Math.abs(a - preferedAlphaSize) +
			Math.abs(sampleBuffers - preferedSampleBufferSize) +
			Math.abs(samples - preferesSamples);
		Logger.debug("TAG", "RGBADSS %s %s %s %s %s %s %s", r, g, b, a, sampleBuffers, samples, diff);
		if (diff < lastDiff) {
		    Logger.debug("TAG", "Last chosen: %s %s %s %s %s %s %s", r, g, b, a, sampleBuffers, samples,
			    diff);
		    lastDiff = diff;
		    chosenConfig = config;
		}

	    }
	}
	return chosenConfig;
    }

}
