package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * One slice of the wheel. The slice is laid out as a view (background and content), then drawn
 * into sliceBitmap, which the wheel draws rotated into place.
 */
public abstract class RouletteSlice extends RelativeLayout {

	private Bitmap sliceBitmap;
	private int sliceBitmapRID;

	public RouletteSlice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RouletteSlice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RouletteSlice(Context context) {
		super(context);
	}

	/**
	 * Null until the helper builds the slice's picture; a slice without one is left out of the
	 * drawing.
	 */
	public Bitmap getSliceBitmap() {
		return sliceBitmap;
	}

	public void setSliceBitmap(Bitmap sliceBitmap) {
		this.sliceBitmap = sliceBitmap;
	}

	public int getSliceBitmapRID() {
		return sliceBitmapRID;
	}

	public void setSliceBitmapRID(int sliceBitmapRID) {
		this.sliceBitmapRID = sliceBitmapRID;
	}

	@Override
	public String toString() {
		// The roulette log writes slices through this, naming the concrete class and its resource
		// id.
		return getClass().getSimpleName() + "[sliceBitmapRID = " + sliceBitmapRID + "]";
	}
}
