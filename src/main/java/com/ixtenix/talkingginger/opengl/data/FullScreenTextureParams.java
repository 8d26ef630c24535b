/*
 * Plain data holder: an x and y offset plus a width and height, as floats.
 */
package com.ixtenix.talkingginger.opengl.data;

public class FullScreenTextureParams {
	public float xOffset;
	public float yOffset;
	public float width;
	public float height;
}
