/*
 * Relative layout that lines its children up in one row across its full width. Each child is sized
 * from the first child's measurement, with equal gaps between them.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Homegrown layout used for arranging buttons in GUI design.
 * 
 * 
 */
public class O7ButtonLayout extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = O7ButtonLayout.class.getName();

	public O7ButtonLayout(Context context) {
		super(context);
	}

	public O7ButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed) {
			return;
		}

		final int count = getChildCount();
		
		float mh = 0;
		float mw = 0; //spacing
		float wsize = 0;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (wsize == 0) {
				wsize = child.getMeasuredWidth();
				mh = child.getMeasuredHeight();
				// The leftover width is split among count-1 gaps. For example, width 300 with
				// three 60px children gives (300-180)/2 = 60, so the lefts are 0, 120 and 240; a
				// single child still lands at left 0.
				float sp = (r-l-(count*wsize));
				mw = sp/(count-1);
			}

			int childLeft = (int) (i*(wsize+mw));
			child.layout(childLeft, 0, (int)(childLeft+wsize), (int)mh);
		}
	}
}
