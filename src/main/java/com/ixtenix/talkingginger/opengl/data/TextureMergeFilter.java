package com.ixtenix.talkingginger.opengl.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Colours the roll's end-cap image with the current roll pattern, so the cap matches the paper
 * that is on the roll.
 */
public class TextureMergeFilter {

	/**
	 * Multiplies the side image (the rings of the cap, light where paper shows) by the roll
	 * texture stretched over it.
	 *
	 * @param side the end-cap image
	 * @param roll the current roll texture
	 * @return a new bitmap of the side image's size
	 */
	public static Bitmap mergeTextures(Bitmap side, Bitmap roll) {
		Bitmap merged = Bitmap.createBitmap(side.getWidth(), side.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(merged);

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The roll is stretched to the side image's size; FILTER_BITMAP_FLAG smooths that scaling.
		canvas.drawBitmap(roll, null, new Rect(0, 0, side.getWidth(), side.getHeight()), paint);

		// MULTIPLY multiplies both colour and alpha. The roll shows where the side is white, turns
		// black where it is dark, and vanishes where the side is transparent. The roll must be
		// drawn first.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(side, 0, 0, paint);

		return merged;
	}
}
