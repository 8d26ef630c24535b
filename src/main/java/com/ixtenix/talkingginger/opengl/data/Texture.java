package com.ixtenix.talkingginger.opengl.data;

/**
 * Stores texture related, width, height, and so on ...
 * 
 */
public class Texture {

	/**
	 * GL texture name this texture is bound to.
	 */
	public int textureBindId;

	public boolean isLoaded;

	/**
	 * Width in pixels of the bitmap actually uploaded, which may be a padded power-of-two copy.
	 */
	public int width;

	public int height;

	// has transparent parts
	public boolean transparent = false;

}
