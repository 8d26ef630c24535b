package com.ixtenix.talkingginger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vertical task meter of the main scene (showering, drying, teeth brushing). The bar image fills
 * from the bottom up to the completed percentage over a faded copy of itself, and the ending line
 * marks the top, where the task counts as done. Values over 100 keep the bar full.
 */
public class VerticalProgressBar extends View {

	private static final int EMPTY_BAR_ALPHA = 70;

	private Drawable barDrawable;
	private Drawable endingLineDrawable;

	private int completed = 0;

	public VerticalProgressBar(Context context) {
		super(context);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows or hides the bar with the given bar and ending line images.
	 *
	 * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
	 * @param drawableRes the bar image
	 * @param endingLineRes the line drawn at the top of the bar
	 */
	public void setVisibility(int visibility, int drawableRes, int endingLineRes) {
		// Both images are loaded again on every call, before the visibility changes, so the next
		// draw uses the new pair.
		barDrawable = getResources().getDrawable(drawableRes);
		endingLineDrawable = getResources().getDrawable(endingLineRes);
		setVisibility(visibility);
		invalidate();
	}

	/**
	 * Hides the bar; the progress is kept for the next show.
	 */
	public void close() {
		setVisibility(View.GONE);
	}

	/**
	 * @param completed the completed percentage, 0 or more; 100 and above draw a full bar
	 */
	public void setCompleted(int completed) {
		// An unchanged value skips invalidate, so repeated updates with the same percentage cause
		// no redraw.
		if (this.completed == completed) {
			return;
		}
		this.completed = completed;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until setVisibility(int, int, int) has given the bar image.
		if (barDrawable == null) {
			return;
		}

		final int width = getWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}

		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		// The ending line takes its own height at the top; the bar fills the space below it.
		int lineHeight = 0;
		if (endingLineDrawable != null) {
			// A twentieth of the height is the fallback when the line image has no intrinsic size,
			// as with a color drawable.
			lineHeight = height / 20;
			if (endingLineDrawable.getIntrinsicWidth() > 0 && endingLineDrawable.getIntrinsicHeight() > 0) {
				// keeps the line's aspect at the bar's width
				lineHeight = endingLineDrawable.getIntrinsicHeight() * width / endingLineDrawable.getIntrinsicWidth();
			}
			// The line height is clamped to 1..height/4. Example: a 100x10 line on a bar 50 px
			// wide and 200 px high gives 10*50/100 = 5 px.
			lineHeight = Math.min(height / 4, Math.max(1, lineHeight));
		}
		final int barTop = top + lineHeight;
		final int barBottom = top + height;

		barDrawable.setBounds(left, barTop, left + width, barBottom);

		// empty part
		barDrawable.setAlpha(EMPTY_BAR_ALPHA);
		barDrawable.draw(canvas);
		// The bar goes back to opaque before the filled part is drawn with the same drawable.
		barDrawable.setAlpha(255);

		// filled part, from the bottom up
		final int percent = Math.max(0, Math.min(100, completed));
		// Example: a bar from 10 to 210 at 30 percent gives 210 - 200*30/100 = 150, so the bottom
		// 60 px are filled.
		final int fillTop = barBottom - (barBottom - barTop) * percent / 100;
		// At 0 percent fillTop equals barBottom and nothing is drawn over the faded copy.
		if (fillTop < barBottom) {
			canvas.save();
			// Clipping shows the lower part of the full-size image rather than squeezing it into
			// the filled height.
			canvas.clipRect(left, fillTop, left + width, barBottom);
			barDrawable.draw(canvas);
			canvas.restore();
		}

		if (endingLineDrawable != null) {
			endingLineDrawable.setBounds(left, top, left + width, barTop);
			endingLineDrawable.draw(canvas);
		}
	}
}
