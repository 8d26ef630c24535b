/*
 * An ImageView whose background switches between the grid_icon_placeholder drawable and none,
 * chosen by a boolean in usePlaceholderPaddingImage.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.R;

public class O7ButtonInfo extends ImageView {

	public O7ButtonInfo(Context context) {
		super(context);
	}
	
	public O7ButtonInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7ButtonInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addPlaceholderPaddingImage() {
		setBackgroundResource(R.drawable.grid_icon_placeholder);
	}

	public void removePlaceholderPaddingImage() {
		// Resource id 0 clears the background.
		setBackgroundResource(0);
	}

	public void usePlaceholderPaddingImage(boolean shouldUsePlaceholderImage) {
		if (shouldUsePlaceholderImage) {
			addPlaceholderPaddingImage();
		} else {
			removePlaceholderPaddingImage();
		}
	}

}
