package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that intercepts touch events once a scroll has started, and keeps
 * doing so until the user lifts his finger from the list.
 * 
 */
public class BetterGallery extends Gallery {

	// single flag which drives the complex interaction
	private boolean scrollingHorizontally = false;

	public BetterGallery(Context context) {
		super(context);
	}

	public BetterGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BetterGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Super is still called so the gallery's gesture tracking sees every event; children lose
	 * events only after a scroll has begun.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return scrollingHorizontally;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Set on the first scroll and held until UP or CANCEL clears it.
		scrollingHorizontally = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/**
	 * Resets scrolling flag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The flag is cleared before super handles the event, so the next gesture starts
		// unintercepted.
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			scrollingHorizontally = false;
			break;
		}

		return super.onTouchEvent(event);
	}
}
