/*
 * Draws a texture as a 2D image over the whole viewport with OpenGL ES 1.x. The constructor reads
 * the driver's extension string and sets a public flag only when the draw-texture extension is
 * listed and the context implements GL11. draw2DImage uses the vertex-array path. It sets a unit
 * orthographic projection, binds the texture and feeds the scaled background vertex and UV buffers
 * from the shared vertex data. It then draws one quad under an identity modelview and turns the
 * array and blend state back off. A second path draws through the OES draw-texture call with a
 * crop rectangle instead of vertex arrays.
 */
package com.ixtenix.talkingginger.opengl.renderer;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingginger.opengl.data.FullScreenTextureParams;
import com.ixtenix.talkingginger.opengl.data.Texture;
import com.ixtenix.talkingginger.opengl.data.ToiletPaperVertexData;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class ImageRenderer {

	private static final String TAG = ImageRenderer.class.getName();
		
	private static final String GL_OES_draw_texture = "GL_OES_draw_texture";
	
	/**
	 * Shared source of the background vertex and UV buffers, fetched for each draw by the scale
	 * argument.
	 */
	private final ToiletPaperVertexData data;
	
	/**
	 * Defines availability of OES DRAW_TEXTURE Method
	 */
	public boolean GL11ExtSupported = false;


	public ImageRenderer(ToiletPaperVertexData data, GL10 gl) {
		this.data = data;
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		Logger.debug(TAG, extensions);
		Logger.debug(TAG, "GL10 instanceof GL11: %s", gl instanceof GL11);
		GL11ExtSupported = extensions.contains(GL_OES_draw_texture);
		// Both tests must pass because the OES path casts gl to GL11 and GL11Ext; the
		// non-short-circuit & still evaluates both sides.
		GL11ExtSupported = GL11ExtSupported & (gl instanceof GL11);
		Logger.debug(TAG, "GL11ExtSupported: %s", GL11ExtSupported);
	}

	
	public void draw2DImage(GL10 gl, Texture texture, float width, float height, Integer scale) {
		draw2DImageGL10(gl, texture, width, height, scale);	
	}
	
	private void draw2DImageGL10(GL10 gl, Texture texture, float width, float height, Integer scale) {
		
		gl.glShadeModel(GL10.GL_FLAT);
		setOrtographicProjection(gl);		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		if (texture.transparent) {
			gl.glEnable(GL10.GL_BLEND);
			// ONE / ONE_MINUS_SRC_ALPHA adds source colour unscaled, so textures are expected to
			// hold premultiplied alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);	
		}
       	
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Opaque white leaves texels unchanged under the default modulate texture environment.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureBindId);
		
		// Two floats per vertex with stride 0 (tightly packed); the buffers match the given scale.
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, data.getBackgroundScaledVertexBuffer(scale));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, data.getBackgroundScaledUVBuffer(scale));
		
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Push and pop keep the caller's modelview matrix intact around the identity draw.
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Four strip vertices form two triangles covering one quad.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glPopMatrix();
        
		// Turned off so later draws do not inherit array or blend state.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (texture.transparent) {
			gl.glDisable(GL10.GL_BLEND);
		}		
	}
	
	/**
	 * Draws in window coordinates through glDrawTexfOES, so no vertex buffers are needed; gl must
	 * implement GL11 and GL11Ext for the casts.
	 */
	private void draw2DImageGL11Ext(GL10 gl, Texture texture, float width, float height, FullScreenTextureParams params) {
		
		if (texture.transparent) {
			RenderUtil.checkError(gl);
			gl.glEnable(GL10.GL_BLEND);
			RenderUtil.checkError(gl);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			RenderUtil.checkError(gl);
		}
		Logger.debug("TEST", "t0: %s", gl.glGetError());
		gl.glShadeModel(GL10.GL_FLAT); 
		Logger.debug("TEST", "t1: %s", gl.glGetError());
		
		Logger.debug("TEST", "t2: %s", gl.glGetError());
		
        // Resets whichever matrix mode is current at entry before applying the unit orthographic
        // projection.
        gl.glLoadIdentity();
        gl.glOrthof(0, 1, 0, 1, 0, 1);
  
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
		gl.glEnable(GL10.GL_TEXTURE_2D);

		Logger.debug("TEST", "t3: %s", gl.glGetError());
		
		float m_width = texture.width;
		float m_height = texture.height;
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureBindId);
		Logger.debug("TEST", "t4: %s", gl.glGetError());
        
        // negative crop height flips the texture vertically
        int m_crop_rect[] = new int[] {0, (int) m_height, (int) m_width, (int) -m_height};
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                                   m_crop_rect, 0);
		// The crop covers the full texture size from the texture fields; for a 256x128 texture it
		// is {0, 128, 256, -128}.
		Logger.debug("TEST", "t5: %s", gl.glGetError());
		
		// Without params the image is drawn at the window origin, sized width by height; otherwise
		// params supply the offset and size. The depth is 1.0 in both cases.
		if (params == null) {
		((GL11Ext) gl).glDrawTexfOES(0.0f, 0.0f, 1.0f, width, height);
		} else {
			((GL11Ext) gl).glDrawTexfOES(
					params.xOffset, 
					params.yOffset, 
					1.0f, 
					params.width, 
					params.height);
		}
		Logger.debug("TEST", "t6: " + gl.glGetError());
		
		if (texture.transparent) {
			RenderUtil.checkError(gl);
			gl.glDisable(GL10.GL_BLEND);
			RenderUtil.checkError(gl);
		}
	}
	
	/**
	 * Maps x and y 0..1 onto the viewport, with near 0 and far 400; the matrix mode is left as
	 * projection, so callers switch to modelview afterwards.
	 */
	private void setOrtographicProjection(GL10 gl) {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 400);
	}
}
