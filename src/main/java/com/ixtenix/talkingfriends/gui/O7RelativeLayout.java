/*
 * RelativeLayout that lets outside code take over child layout through an OnLayoutCallback and
 * replace pre-IME key handling with a registered callback; both hooks are optional and only one of
 * each is held at a time.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class O7RelativeLayout extends RelativeLayout
{
	public interface KeyEventPreImeCallback {
		boolean onKeyEventPreIme(KeyEvent event);
	}

	private OnLayoutCallback	onLayoutCallback;
	KeyEventPreImeCallback callback;

	public O7RelativeLayout(Context context)
	{
		super(context);
	}

	public O7RelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public O7RelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// A callback that returns true has handled layout itself, so the default child layout is
		// skipped for this pass.
		if(onLayoutCallback != null && onLayoutCallback.onLayout(changed, l, t, r, b))
		{
			return;
		}
		
		try
		{
			super.onLayout(changed, l, t, r, b);
		}
		catch(NullPointerException e)
		{
			// layout failures of children are ignored
		}
	}
	
	public OnLayoutCallback getOnLayoutCallback()
	{
		return onLayoutCallback;
	}
	
	public void setOnLayoutCallback(OnLayoutCallback onLayoutCallback)
	{
		this.onLayoutCallback = onLayoutCallback;
	}

	public synchronized void registerKeyPreImeCallback(KeyEventPreImeCallback callback) {
		this.callback = callback;
	}

	@Override
	public synchronized boolean dispatchKeyEventPreIme(KeyEvent event) {
		// A registered callback's result fully replaces the default dispatch, so super is not
		// consulted for any key while one is set.
		if (callback != null) return callback.onKeyEventPreIme(event);
		else return super.dispatchKeyEventPreIme(event);
	}
}
