/*
 * ScrollView whose touch interception can be switched off, so that while it is locked, touch
 * streams reach child views instead of being claimed by the scroll view for dragging.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class O7ScrollView extends ScrollView
{
	private boolean scrollLocked = false;
	
	public O7ScrollView(Context context)
	{
		super(context);
	}

	public O7ScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public O7ScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(scrollLocked)
		{
			// Never intercepting leaves the gesture with the child that received the down event.
			return false;
		}
		else
		{
			return super.onInterceptTouchEvent(ev);
		}
	}

	public boolean isScrollLocked()
	{
		return scrollLocked;
	}

	public void setScrollLocked(boolean scrollLocked)
	{
		this.scrollLocked = scrollLocked;
	}
}
