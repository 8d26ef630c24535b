/*
 * A slice with no content of its own; the factory inflates it for zero or unmapped values and sets
 * its background.
 */
package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.util.AttributeSet;

public class RouletteSliceEmpty extends RouletteSlice
{

	public RouletteSliceEmpty(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RouletteSliceEmpty(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RouletteSliceEmpty(Context context)
	{
		super(context);
	}

}
