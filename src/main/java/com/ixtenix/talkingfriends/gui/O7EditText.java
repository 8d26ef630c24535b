/*
 * Edit text drawn through a transform matrix, with touches mapped back through its inverse so taps
 * land on the transformed text. getMatrix hands out the forward matrix for callers to change, and
 * applyMatrix must then be called to refresh the inverse used for touches. Drawing concatenates
 * the forward matrix and then the public scale matrix. Back pressed before the input method
 * cancels the bound activity and consumes the key.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixtenix.talkingfriends.activity.CancelableActivity;

public class O7EditText extends EditText implements O7Button {
	@SuppressWarnings("unused")
	private  static final String TAG = O7EditText.class.getName();
	private CancelableActivity photo;
	private Matrix mForward = new Matrix();
	private Matrix mReverse = new Matrix();

	public Matrix scale = new Matrix();

	public O7EditText(Context context) {
		this(context, null);
	}

	public O7EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			photo.cancel();
			return true;
		} else {
			return false;
		}
	}

	public void setPhoto(CancelableActivity photo) {
		this.photo = photo;
	}

	public Matrix getMatrix() {
		return mForward;
	}

	public void applyMatrix() {
		mForward.invert(mReverse);
	}

	@Override
	protected void onDraw(Canvas canvas){
		canvas.save();

		canvas.concat(mForward);
		canvas.concat(scale);
		super.onDraw(canvas);

		canvas.restore();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {	
		final float [] raw = new float [] { ev.getX(), ev.getY() };
		mReverse.mapPoints(raw);
		ev.setLocation(raw[0], raw[1]);
		return super.dispatchTouchEvent(ev);
	}
}
