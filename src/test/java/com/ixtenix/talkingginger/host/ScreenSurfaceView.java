package com.ixtenix.talkingginger.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's screen behind a SurfaceView: Robolectric's own holder gives no canvas, so this one draws
 * into a bitmap of the view's size. The surface is created once the view is laid out with a size, as
 * the device does when the window is shown (a GL surface never: the host has no GL).
 */
@Implements(SurfaceView.class)
public class ScreenSurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Created once: later layouts, even with a new size, send no surfaceChanged, and
				// zero-size layouts wait for a real size.
				if (holder.bitmap == null && right > left && bottom > top && !(view instanceof GLSurfaceView)) {
					holder.create(right - left, bottom - top);
				}
			}
		});
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** What was last posted to the view's surface, or null before it was shown. */
	public static Bitmap screen(SurfaceView view) {
		return ((ScreenSurfaceView) Shadow.extract(view)).holder.bitmap;
	}

	private static class ScreenSurface extends Surface {
		/**
		 * volatile: set where the layout runs, read by whichever thread draws.
		 */
		volatile boolean valid;

		@Override
		public boolean isValid() {
			return valid;
		}
	}

	private static class Holder implements SurfaceHolder {
		final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		volatile Bitmap bitmap;
		/** Invalid until the window is shown, as the device's surface is. */
		final ScreenSurface surface = new ScreenSurface();

		void create(int width, int height) {
			// The bitmap comes before valid, so whoever sees a valid surface also gets a canvas.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			surface.valid = true;
			// Only callbacks added by now are told; one added later never hears of the surface.
			// The copy-on-write list lets a callback remove itself here.
			for (Callback callback : callbacks) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}


		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Canvas lockCanvas() {
			// null until created, so drawing before the surface exists draws nothing.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		/**
		 * Nothing to post: lockCanvas drew straight into the bitmap that screen returns.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public Rect getSurfaceFrame() {
			// An empty frame before the surface exists.
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			return surface;
		}
	}
}
