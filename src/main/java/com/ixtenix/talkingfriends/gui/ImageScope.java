/*
 * Tracks which bitmap each image view shows so bitmaps can be recycled once no view uses them.
 * setBitmap records the new bitmap for its view and recycles the one it replaced.
 * setBitmapResource records null, so that resource's bitmap is never recycled here. clear empties
 * every view and recycles each tracked bitmap. All methods lock on the instance.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class ImageScope {
	private Context ctx;
	private Map<ImageView, Bitmap> activeImages;

	public ImageScope(Context ctx) {
		this.ctx = ctx;
		this.activeImages = new HashMap<ImageView, Bitmap>();
	}

	public synchronized void setBitmap(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		Bitmap bitmapToRecycle = activeImages.put(imageView, bitmap);

		// containsValue scans every entry, so a bitmap shared by two views survives until the last
		// of them moves on.
		if (bitmapToRecycle != null
				&& !activeImages.containsValue(bitmapToRecycle)) {
			bitmapToRecycle.recycle();
		}
	}

	public synchronized void setBitmapResource(ImageView imageView,
			int resourceId) {
		BitmapDrawable drawable = (BitmapDrawable) ctx.getResources()
				.getDrawable(resourceId);
		imageView.setImageBitmap(drawable.getBitmap());
		activeImages.put(imageView, null);
	}

	/**
	 * Call only when imageviews are not visible.
	 */
	public synchronized void clear() {
		for (ImageView imageView : activeImages.keySet()) {
			Bitmap bitmap = activeImages.get(imageView);
			imageView.setImageDrawable(null);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		activeImages.clear();
	}
}
