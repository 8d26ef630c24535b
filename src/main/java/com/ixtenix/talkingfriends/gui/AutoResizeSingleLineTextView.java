package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single line text view that shrinks its text until it fits the width. The size given in the
 * layout is the largest one used, so a shorter text (e.g. after a language change) grows back to
 * it.
 */
public class AutoResizeSingleLineTextView extends TextView {

	// Smallest text size, in pixels, the text is shrunk to
	private static final float MIN_TEXT_SIZE = 8;

	// Text size from the layout, the upper limit
	private float maxTextSize;

	public AutoResizeSingleLineTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeSingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeSingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Only the size from the layout becomes the ceiling. A size set later from code does not
		// move it.
		maxTextSize = getTextSize();
		setSingleLine(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A single line depends only on width, so a change of height alone keeps the size.
		if (w != oldw) {
			resizeText(w);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	/**
	 * Steps down 1px at a time from the layout size to the first size whose text fits; before the
	 * view is measured (width 0) nothing changes.
	 */
	private void resizeText(int width) {
		// maxTextSize is still 0 while the super constructor sets the first text
		if (maxTextSize <= 0) {
			return;
		}
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (available <= 0) {
			return;
		}
		String text = getText().toString();
		// The paint is a copy, so trial sizes leave the view's own paint alone until the final
		// size is set.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// The loop stops at MIN_TEXT_SIZE even if the text still overflows. For example, from 20px
		// a text that first fits at 16px takes four steps.
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		// Setting the size only when it changed avoids a needless relayout.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
