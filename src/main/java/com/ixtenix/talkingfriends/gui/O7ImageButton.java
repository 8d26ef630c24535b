/*
 * Text view shaped as an icon button that fits its background image. onMeasure caps the width at
 * the smaller of the background's intrinsic width and the available width, and the height at the
 * background's intrinsic height, both as upper limits. Both init overloads set the label and apply
 * the semi-bold font when Util.getFont finds it. They place the icon on the left, bounded by a
 * rectangle derived from the background's padding.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.util.Util;

/**
 * Used as font and side background text for dialogs
 * 
 */
public class O7ImageButton extends TextView {
	

	public O7ImageButton(Context context) {
		super(context);
	}

	public O7ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only in the layout editor, a long sample label previews how overflowing text looks.
		if (isInEditMode()) {
			setText("A very long string not for single line button");
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Needs a background, since both measure specs come from its intrinsic size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(getBackground()
				.getIntrinsicWidth(), MeasureSpec.getSize(widthMeasureSpec)),
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getBackground()
				.getIntrinsicHeight(), MeasureSpec.AT_MOST));
	}

	public void init(int labelRes, int iconRes) {

		// Resource ids of zero or less mean no label, and the same rule skips the icon below.
		if (labelRes > 0) {
			setText(labelRes);
		}

		Typeface typeFace = Util.getFont(getContext().getString(
				R.string.info_web_screen_semi_bold_typeface),
				getContext().getAssets());
		if (typeFace != null) {
			setTypeface(typeFace);
		}

		if (iconRes > 0 ) {
			Drawable icon;
			icon = getResources().getDrawable(iconRes);
			icon.setBounds(com.ixtenix.funnetworks.util.Util.getIconRectBasedOnBackgroundPadding(getBackground()));
			setCompoundDrawables(icon, null, null, null);
		}
	}
	
	public void init(CharSequence text, Drawable icon) {
		setText(text);

		Typeface typeFace = Util.getFont(getContext().getString(
				R.string.info_web_screen_semi_bold_typeface),
				getContext().getAssets());
		if (typeFace != null) {
			setTypeface(typeFace);
		}

		icon.setBounds(com.ixtenix.funnetworks.util.Util.getIconRectBasedOnBackgroundPadding(getBackground()));
		
		setCompoundDrawables(icon, null, null, null);
	}
}
