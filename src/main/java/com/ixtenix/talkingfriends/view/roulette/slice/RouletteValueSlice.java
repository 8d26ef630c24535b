/*
 * A slice that records the integer it stands for; the factory sets it alongside the image resource
 * looked up for that value.
 */
package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.util.AttributeSet;

public class RouletteValueSlice extends RouletteSlice {
	
	private int value;

	public RouletteValueSlice(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RouletteValueSlice(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RouletteValueSlice(Context context) {
		super(context);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
