/*
 * Static OpenGL ES 1.x helpers. They render an FPS value as red text into an offscreen 100x100
 * bitmap and log it, and draw a sprite through the OES draw-texture call with a flipped crop
 * rectangle. They also turn a pending GL error into a RuntimeException carrying the numeric code.
 */
package com.ixtenix.talkingginger.opengl.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixtenix.funnetworks.util.Logger;

import java.text.DecimalFormat;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class RenderUtil {
	
	private static final String TAG = RenderUtil.class.getName();
	
    static public void drawFPS(Context context, GL10 gl, float fps) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Colour 0 fills the bitmap with fully transparent pixels.
        canvas.drawColor(0);

        Paint text_paint = new Paint();
        text_paint.setTextSize(32);
        text_paint.setAntiAlias(true);
        text_paint.setARGB(0xff, 0xff, 0, 0);
        
        // The "#.##" pattern keeps up to two decimals: 59.876 becomes "59.88" and 60.0 becomes
        // "60".
        DecimalFormat df = new DecimalFormat("#.##");
        String fpsText = df.format(fps);
        
        canvas.drawText(fpsText, 20, 50, text_paint);
        Logger.debug(TAG, "FPS: %s", fpsText);
    }

    /**
     * The negative crop height flips the sprite vertically; it is drawn at the window origin at
     * depth 0.5 with the destination width and height.
     */
    static private void drawSpriteOnTop(GL10 gl, int textureId, int destX, int destY, int destHeight, int destWidth) {
        gl.glEnable(GL10.GL_ALPHA);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        gl.glShadeModel(GL10.GL_FLAT); 

        gl.glPushMatrix();
        
        gl.glLoadIdentity();
        gl.glOrthof(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f);
  
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        
        gl.glLoadIdentity();

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        int m_crop_rect[] = new int[] {0, destHeight, destWidth, -destHeight};
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                                   m_crop_rect, 0);

        ((GL11Ext) gl).glDrawTexfOES(0.0f, 0.0f, 0.5f, destWidth, destHeight);
        // Unbinding and disabling blend stop the sprite's state from leaking into later draws.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_ALPHA);
        gl.glDisable(GL10.GL_BLEND);
    }
    
    /**
     * glGetError returns and clears one pending flag, so calling this right after a GL call ties
     * any failure to that call.
     */
    public static void checkError(GL10 gl) {

		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Logger.error("TEST", "error code: %s", error);
			throw new RuntimeException(String.valueOf(error));
		}
    }
}
