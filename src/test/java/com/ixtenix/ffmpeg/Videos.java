package com.ixtenix.ffmpeg;

import android.graphics.Color;

import org.jcodec.common.model.Picture;

/** Colours of decoded video pictures. */
public final class Videos {

	private Videos() {
	}

	/** The colour at (x, y) of a full-range YUV 4:2:0 picture (samples stored as value - 128). */
	public static int rgbAt(Picture yuv, int x, int y) {
		double l = yuv.getPlaneData(0)[y * yuv.getWidth() + x] + 128;
		// Chroma planes hold one sample per 2x2 block, with rows rounded up: at width 5 a row
		// holds 3, so (4, 3) reads index 1 * 3 + 2 = 5.
		int c = (y / 2) * ((yuv.getWidth() + 1) / 2) + x / 2;
		double u = yuv.getPlaneData(1)[c], v = yuv.getPlaneData(2)[c];
		// Only luma gets the 128 back; u and v stay centred on zero as the formula needs.
		return Color.rgb(clip(l + 1.402 * v), clip(l - 0.344 * u - 0.714 * v), clip(l + 1.772 * u));
	}

	private static int clip(double v) {
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Whether two colours differ by at most the tolerance in each channel. */
	public static boolean near(int a, int b, int tolerance) {
		return Math.abs(Color.red(a) - Color.red(b)) <= tolerance && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
				&& Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
	}
}
