/*
 * Tells a quick tap from a long press on a view. Finger-down records the time and wakes this
 * listener's own thread, which sleeps 200 ms and then calls tick. tick posts a click if the finger
 * moved less than 5 px, otherwise a long click. A finger-up within 200 ms posts a click through a
 * handler thread, unless tick already handled the press. lastDownTime is shared under the lock,
 * and 0 means no pending press. nTouchDowns lets queued clicks drop themselves when a newer
 * finger-up has happened.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class AnOnTouchListener extends Thread implements View.OnTouchListener
{
	private OnTouchHandler handler;
	private Activity activity;
	private long lastDownTime;
	private long nTouchDowns;
	private float drMax;
	private float xDown, yDown;
	private View view;
	private Lock lock;
	private Condition tickCond;
	private Condition startedCond;

	private static final long INTENT_DETECTION_MILLIS = 200;
	private static final float CLICK_MARGIN = 5;

	public AnOnTouchListener(Activity activity) {
		super();
		lock = new ReentrantLock();
		startedCond = lock.newCondition();
		tickCond = lock.newCondition();
		this.activity = activity;
		
		// The lock is held before start, so run can only signal after await has released it. The
		// constructor returns once handler exists.
		lock.lock();
		try {
			start();
			try {startedCond.await(); } catch (InterruptedException e) {}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void run() 
	{
		lock.lock();
		try {
			HandlerThread th = new HandlerThread("onTouch");
			th.start();
			handler = new OnTouchHandler(th.getLooper());
			startedCond.signal();
		} finally {
			lock.unlock();
		}
		
		// Idles on tickCond until a press is pending, then waits the detection delay before
		// judging it.
		while(true) {
			
			lock.lock();
			try {
				if(lastDownTime == 0) {
					try { tickCond.await(); } catch (InterruptedException e) {}
					continue;
				}
			} finally {
				lock.unlock();
			}
			
			try { sleep(INTENT_DETECTION_MILLIS); } catch (InterruptedException e) {}
			tick();
		}
	}

	private class OnTouchHandler extends Handler
	{
		OnTouchHandler(Looper looper) {
			super(looper);
		}
	}
	
	/**
	 * Returns true, so the view never sees these events itself.
	 */
	public synchronized boolean onTouch(final View v, final MotionEvent event) 
	{
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				drMax = 0;
				xDown = event.getRawX();
				yDown = event.getRawY();
				
				view = v;
				
				lock.lock();
				try {
					lastDownTime = System.currentTimeMillis();
					tickCond.signal();
				} finally {
					lock.unlock();
				}
				break;
			}
			
			case MotionEvent.ACTION_UP: {
				// Each finger-up bumps the counter. Runnables that captured an older value skip
				// their click.
				nTouchDowns++;

				handler.post(new Runnable() {
					//this touchdowns at the time of touch
					private long currTouchDowns = nTouchDowns;
					
					public void run() {
						lock.lock();
						try {
							if (lastDownTime != 0) { //could have been canceled before getting here
								lastDownTime = 0;
								
								// Only releases shorter than 200 ms click here. Longer presses are
								// left to tick.
								if (event.getEventTime() - event.getDownTime() < INTENT_DETECTION_MILLIS) {
									activity.runOnUiThread(new Runnable() {	
										public void run() {
											if (currTouchDowns < nTouchDowns) {
												return;
											}
											v.performClick();
										}
									});
								}
							}
						} finally {
							lock.unlock();
						}
					}
				});

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// drMax is the largest single-axis offset from the down point, not a distance.
				// Moves of dx 3 and dy 4 give 4, which still counts as a click.
				float dx = Math.abs(event.getRawX() - xDown);
				float dy = Math.abs(event.getRawY() - yDown);
				if(dx > drMax) {
					drMax = dx;
				}
				if(dy > drMax) {
					drMax = dy;
				}
			}
		}
		
		return true;
	}
	
	//called after INTENT_DETECTION_MILLIS (approximately)
	private void tick() 
	{
		lock.lock();
		try {
			if (lastDownTime == 0) {
				return;
			}

			if(drMax < CLICK_MARGIN) {
				//we have a simple click, not a long press
				
				handler.post(new Runnable() {
					//this touchdowns at the time of touch
					private long currTouchDowns = nTouchDowns;
					
					public void run() {
						lock.lock();
						try {
							activity.runOnUiThread(new Runnable() {
								
								public void run() {
									if (currTouchDowns < nTouchDowns) {
										return;
									}
									view.performClick();
								}
							});
						} finally {
							lock.unlock();
						}
					}
				});
				
				// Clearing the time under the lock means the later finger-up finds 0 and does not
				// click a second time.
				lastDownTime = 0;

			} else {
				// lastDownTime stays set on this path, so the loop calls tick again about every
				// 200 ms and the long click repeats until a finger-up clears it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//also check if view is still shown on the screen
						if (view.isShown()) {
							view.performLongClick();
						}
					}
				});	
			}
		} finally {
			lock.unlock();
		}
	}
}
