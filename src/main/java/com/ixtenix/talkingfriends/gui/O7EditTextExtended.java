/*
 * Edit text whose pre-input-method key handling can be taken over by a listener. When one is set,
 * it alone decides whether the key is consumed and the default handling is skipped; otherwise the
 * standard behaviour runs.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class O7EditTextExtended extends EditText {

	private OnKeyPreIme onKeyPreIme;
	
	public O7EditTextExtended(Context context) {
		
		super(context);
	}

	public O7EditTextExtended(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	public O7EditTextExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if(onKeyPreIme != null)
			return onKeyPreIme.onKeyPreIme(keyCode, event);
		else
			return super.onKeyPreIme(keyCode, event);
	}

	public OnKeyPreIme getOnKeyPreIme() {
		return onKeyPreIme;
	}

	public void setOnKeyPreIme(OnKeyPreIme onKeyPreIme) {
		this.onKeyPreIme = onKeyPreIme;
	}
	
	public interface OnKeyPreIme {
		public boolean onKeyPreIme(int keyCode, KeyEvent event);
	}
}
