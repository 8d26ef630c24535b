package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Vertical wheel of values from minValue to maxValue, drawn with its own typeface and number of
 * visible rows; the middle row is the value. Dragging moves the wheel a row at a time, a fling moves
 * it further, a tap above or below the middle moves it by one. Like android.widget.NumberPicker,
 * only changes made by the player reach the listener.
 */
public class NumberPicker extends View {

	/**
	 * Called once per value step, so a move of three rows gives three calls.
	 */
	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	// Default number of visible rows, as the platform picker shows
	private static final int DEFAULT_WHEEL_ITEM_COUNT = 3;
	// Seconds of travel a fling is worth
	private static final float FLING_SECONDS = 0.25f;

	/**
	 * Invariant: minValue <= value <= maxValue. Each range setter restores it through setValue.
	 */
	private int minValue = 0;
	private int maxValue = 0;
	private int value = 0;
	private String[] displayedValues;
	private int wheelItemCount = DEFAULT_WHEEL_ITEM_COUNT;
	private OnValueChangeListener onValueChangeListener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// Pixels the wheel is dragged away from the rest position of the current value
	private float scrollOffset = 0;
	private float lastY;
	private float downY;
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private int touchSlop;

	public NumberPicker(Context context) {
		super(context);
		init(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, context.getResources().getDisplayMetrics()));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public void setOnValueChangedListener(OnValueChangeListener onValueChangeListener) {
		this.onValueChangeListener = onValueChangeListener;
	}

	public void setSelectorTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	/**
	 * Even counts are made odd, so the value stays in the middle row.
	 */
	public void setSelectorWheelItemCount(int count) {
		// count | 1 sets the lowest bit: 4 becomes 5 and 5 stays 5. The max turns 0 and negative
		// counts into 1.
		wheelItemCount = Math.max(1, count | 1);
		requestLayout();
		invalidate();
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		// A minimum raised past the maximum drags the maximum along, so the range is never empty.
		if (maxValue < minValue) {
			maxValue = minValue;
		}
		setValue(value);
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (minValue > maxValue) {
			minValue = maxValue;
		}
		setValue(value);
	}

	public int getValue() {
		return value;
	}

	/**
	 * Clamped to the range; the listener is not told.
	 */
	public void setValue(int value) {
		this.value = Math.max(minValue, Math.min(maxValue, value));
		// A change from code drops any half-finished drag.
		scrollOffset = 0;
		invalidate();
	}

	/**
	 * Entry i is shown for value minValue + i; without them the values are shown as numbers.
	 */
	public void setDisplayedValues(String[] displayedValues) {
		this.displayedValues = displayedValues;
		requestLayout();
		invalidate();
	}

	public String[] getDisplayedValues() {
		return displayedValues;
	}

	private String textOf(int v) {
		int index = v - minValue;
		// An index outside the array falls back to the number, so a too short array does not
		// throw.
		if (displayedValues != null && index >= 0 && index < displayedValues.length) {
			return displayedValues[index];
		}
		return Integer.toString(v);
	}

	private float rowHeight() {
		// At least 1px, so drag and fling never divide by zero before layout.
		return Math.max(1f, (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / wheelItemCount);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Each row is 1.6 times the text height. For example, 30px text gives 48px rows, or 144px
		// for 3 rows plus padding.
		float row = (fm.descent - fm.ascent) * 1.6f;
		// The width of four digits is the minimum, even for shorter numbers or labels.
		float widest = paint.measureText("0000");
		if (displayedValues != null) {
			for (String s : displayedValues) {
				widest = Math.max(widest, paint.measureText(s));
			}
		}
		int w = (int) Math.ceil(widest * 1.5f) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(row * wheelItemCount) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float row = rowHeight();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Moves the baseline so that the middle of the text sits on y.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		int half = wheelItemCount / 2;
		int alpha = paint.getAlpha();
		// One extra row on each side keeps the edge filled while dragging
		for (int k = -half - 1; k <= half + 1; k++) {
			int v = value + k;
			if (v < minValue || v > maxValue) {
				continue;
			}
			float y = centerY + k * row + scrollOffset;
			// Rows fade with their distance from the middle
			float distance = Math.min(1f, Math.abs(y - centerY) / (row * (half + 1)));
			paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
			canvas.drawText(textOf(v), centerX, y + baselineShift, paint);
		}
		paint.setAlpha(alpha);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				downY = lastY = event.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves that stay within the touch slop remain a tap.
				if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					scrollBy(event.getY() - lastY);
				}
				// lastY is updated even before dragging starts, so the first drag step covers only
				// the motion since the last event.
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000);
					// Velocity is in px per second. For example, 2000 px/s over 0.25 s is 500px,
					// which is 5 rows of 100px. A downward fling is positive and goes back, hence
					// the minus.
					float flingRows = velocityTracker.getYVelocity() * FLING_SECONDS / rowHeight();
					moveBy(-Math.round(flingRows));
				} else {
					// A tap above the middle row goes back one value, below it forward one
					float centerY = getHeight() / 2f;
					if (event.getY() < centerY - rowHeight() / 2) {
						moveBy(-1);
					} else if (event.getY() > centerY + rowHeight() / 2) {
						moveBy(1);
					}
					// performClick tells click listeners and accessibility about the tap.
					performClick();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				// Both up and cancel snap back to the rest position and free the tracker; the next
				// touch obtains a new one.
				scrollOffset = 0;
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				invalidate();
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Dragging down shows the earlier values: each half row passed moves the value by one, and the
	 * wheel stops at both ends.
	 */
	private void scrollBy(float dy) {
		float row = rowHeight();
		scrollOffset += dy;
		// For example, with 100px rows, a 130px drag passes half a row once: the value drops by
		// one and 30px of offset stays.
		while (scrollOffset > row / 2 && value > minValue) {
			scrollOffset -= row;
			changeValue(value - 1);
		}
		while (scrollOffset < -row / 2 && value < maxValue) {
			scrollOffset += row;
			changeValue(value + 1);
		}
		// At either end the wheel cannot be pulled past the last value.
		if ((value == minValue && scrollOffset > 0) || (value == maxValue && scrollOffset < 0)) {
			scrollOffset = 0;
		}
		invalidate();
	}

	private void moveBy(int rows) {
		// The target is clamped, so a fling past an end stops there. When the target equals the
		// value, the loop does not run.
		int target = Math.max(minValue, Math.min(maxValue, value + rows));
		int step = target > value ? 1 : -1;
		// Steps one value at a time, so the listener sees every value in between.
		while (value != target) {
			changeValue(value + step);
		}
	}

	/**
	 * Only player moves come through here. setValue bypasses it, so changes made from code are not
	 * reported.
	 */
	private void changeValue(int newValue) {
		int oldValue = value;
		value = newValue;
		if (onValueChangeListener != null) {
			onValueChangeListener.onValueChange(this, oldValue, newValue);
		}
	}
}
