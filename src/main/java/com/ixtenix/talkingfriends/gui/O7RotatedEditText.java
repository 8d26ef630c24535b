/*
 * EditText that catches the Back key before the soft keyboard sees it and turns it into a cancel
 * call on the CancelableActivity given through setPhoto.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

public class O7RotatedEditText extends EditText	
implements O7Button
{
	private static final String TAG = "com.ixtenix.talkingfriends.gui.O7RotatedEditText";

	private CancelableActivity	photo;

	public O7RotatedEditText(Context context)
	{
		this(context, null);
	}

	public O7RotatedEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			photo.cancel();
			return true;
		}
		
		// Keys other than Back are reported as unhandled without going through the superclass
		// pre-IME dispatch.
		return false;
	}
	
	@Override
	public void setPhoto(CancelableActivity photo)
	{
		this.photo = photo;
	}
}
