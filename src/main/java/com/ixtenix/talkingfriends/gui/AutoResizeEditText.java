/*
 * Editable text field that picks the largest text size, within its min and max bounds, at which
 * the wrapped text still fits the view's height. A text watcher calls resizeText after every edit.
 * A size change sets needResize, so the next onLayout resizes before laying out. calcSize starts
 * from the current size and steps it one pixel up or down, measuring each candidate through
 * calcHeight at the padded width with the stored line spacing.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

/**
 * Text view that auto adjusts text size to fit within the view.
 * 
 */
public class AutoResizeEditText extends EditText {
	
	// Minimum text size for this text view
	private float minTextSize = 1;
	// Maximum text size for this text view
	private float maxTextSize = Float.MAX_VALUE;
	// Flag for text and/or size changes to force a resize
	private boolean needResize = false;
	/**
	 * Kept in step by setLineSpacing so calcHeight measures with the same spacing the view draws
	 * with.
	 */
	private float spacingMult = 1.0f;
	private float spacingAdd = 0.0f;

	public AutoResizeEditText(Context context) {
		super(context);
		init();
	}

	public AutoResizeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including one made by setText, so the size follows the
				// content without waiting for a layout pass.
				resizeText();
			}
		});
	}

	/**
	 * When size changes, resize the text
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only sets a flag here; the resize happens in onLayout, when getWidth and getHeight
		// report the new size.
		if (w != oldw || h != oldh) {
			needResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Resizing before super applies the new text size before the superclass lays the view out.
		if (changed || needResize) {
			resizeText();
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	public void resizeText() {
		String text = getText().toString();
		int heightLimit = getHeight();
		int widthLimit = getWidth();
		// Empty text keeps its current size and leaves needResize set, so the next layout tries
		// again.
		if (text.length() == 0) {
			return;
		}
		// Pixels are the unit because calcSize starts from getTextSize, which reports pixels.
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				calcSize(text, widthLimit, heightLimit));
		needResize = false;
	}

	private float calcSize(String text, int widthLimit, int heightLimit) {
		float size = getTextSize();

		int usePadding = getPaddingTop() + getPaddingBottom();
		// Height and width available for text, with padding removed.
		int useTargetHeight = heightLimit - usePadding;
		// Clamped at zero so a view narrower than its padding still passes a non-negative width to
		// StaticLayout.
		widthLimit = Math.max(0, widthLimit - getPaddingLeft() - getPaddingRight());
		int textHeight = calcHeight(size, widthLimit, text);
		// An exact fit keeps the current size, only pulled into the min/max range.
		if (textHeight == useTargetHeight) {
			if (size >= maxTextSize) {
				return maxTextSize;
			} else if (size <= minTextSize) {
				return minTextSize;
			} else {
				return size;
			}
		} else if (textHeight < useTargetHeight) {
			// Grows one pixel at a time until the text overflows. For example, from 20 with a fit
			// at 23 and an overflow at 24, it stops at 24 and returns 23. Passing maxTextSize
			// returns the cap at once.
			do {
				size = size + 1;
				if (size > maxTextSize) {
					return maxTextSize;
				}
				textHeight = calcHeight(size, widthLimit, text);
				if (textHeight > useTargetHeight) {
					break;
				}
			} while (true);
			return size - 1;
		} else {
			// Shrinks one pixel at a time and returns the first size that fits; reaching
			// minTextSize returns the minimum even if the text still overflows.
			do {
				size = size - 1;
				if (size <= minTextSize)
					return minTextSize;
				textHeight = calcHeight(size, widthLimit, text);
				if (textHeight <= useTargetHeight) {
					break;
				}
			} while (true);
			return size;
		}
	}

	private int calcHeight(float textSize, int widthLimit, CharSequence text) {
		// Copies the view's paint so changing the size for measuring leaves the drawn text
		// untouched.
		TextPaint tp = new TextPaint(getPaint());
		tp.setTextSize(textSize);

		StaticLayout sl = new StaticLayout(text, tp, widthLimit,
				Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, true);

		return sl.getHeight();
	}
	
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		spacingMult = mult;
		spacingAdd = add;
	}

	/**
	 * Set the lower text size limit and invalidate the view
	 * 
	 * @param minTextSize
	 */
	public void setMinTextSize(float minTextSize) {
		// checkState throws IllegalStateException for a bound that is zero, negative or above the
		// current maximum.
		Preconditions.checkState(minTextSize > 0, "minTextSize must be > 0");
		Preconditions.checkState(minTextSize <= maxTextSize,
				"minTextSize must be <= max text size");

		this.minTextSize = minTextSize;
		// Only a current size below the new minimum forces a layout and redraw; otherwise the
		// bound takes effect at the next resize.
		if (getTextSize() < minTextSize) {
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Return lower text size limit
	 * 
	 * @return
	 */
	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Set the maximum text size
	 * 
	 * @param maxTextSize
	 */
	public void setMaxTextSize(float maxTextSize) {
		// Checked only against the minimum; a current size above the new cap requests a layout and
		// redraw.
		Preconditions.checkState(maxTextSize >= minTextSize,
				"maxTextSize must be >= min text size");

		this.maxTextSize = maxTextSize;
		if (getTextSize() > maxTextSize) {
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Return upper text size limit
	 * 
	 * @return
	 */
	public float getMaxTextSize() {
		return maxTextSize;
	}

}
