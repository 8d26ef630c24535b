/*
 * Image view that reports its visibility to its host: each setVisibility call passes through, then
 * tells the context, which must implement ActivityWithBackground, whether it is now visible.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class BackgroundImageView extends ImageView {

	public BackgroundImageView(Context context) {
		super(context);
	}
	
	public BackgroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		((ActivityWithBackground)getContext()).setBackgroundVisible(visibility == View.VISIBLE);
	}
}
