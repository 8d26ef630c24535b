package com.ixtenix.talkingfriends.view.puzzle.drag.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The picture that follows the finger while something is dragged; it lies in the drag layer, above
 * everything else there.
 */
public class DragView extends View {

	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public DragView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is exactly the bitmap's size, whatever the parent offers, so onDraw paints it
		// unscaled at 0,0.
		setMeasuredDimension(bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, paint);
	}

	/**
	 * Puts the view's top left corner at the given place in the drag layer.
	 */
	public void move(float left, float top) {
		// Translation moves the view without a new layout pass; it is added to the left and top
		// the view got from layout.
		setTranslationX(left);
		setTranslationY(top);
	}
}
