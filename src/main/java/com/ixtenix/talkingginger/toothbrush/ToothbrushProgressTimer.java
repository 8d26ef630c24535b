/*
 * Counts down a brushing session and pushes the remaining time to a progress bar through a timer
 * task with a 100 ms delay. init must run before start: it resets the clock and reads the session
 * length, 5 s in debug mode, otherwise the "brushTimerInterval" preference in seconds with 90 as
 * default. The first update stamps the start time. When time runs out, action 300 goes to the
 * state manager and the task stops. destroy stops the task and releases the bar.
 */
package com.ixtenix.talkingginger.toothbrush;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.task.TimerTask;

public class ToothbrushProgressTimer {

	private final Context context;
	private final StateManager stateManager;
	private final ToothbrushTimerProgressBar progressBar;
	private final TimerTask updater;
	private long startBrushingTimeMs;
	private long brushingTimeMs;
	/**
	 * init sets this to 1 so a new session starts positive; it reaches zero or below once the
	 * session ends.
	 */
	private long currentBrushingTimeRemainingMs;

	public ToothbrushProgressTimer(Context context, StateManager stateManager, ToothbrushTimerProgressBar progressBar) {
		this.context = context;
		this.stateManager = stateManager;
		this.progressBar = progressBar;

		updater = new TimerTask() {

			@Override
			protected void runTask() {
				if (isCompleted()) {
					return;
				}
				ToothbrushProgressTimer.this.updateProgress();
			}
		};
		updater.setDelayMs(100);
	}

	private void updateProgress() {
		// Zero marks a fresh session reset by init, so the first call afterwards fixes the start
		// time and later calls measure elapsed time from it.
		if (startBrushingTimeMs == 0) {
			startBrushingTimeMs = System.currentTimeMillis();
		}
		// Example: a 90000 ms session with 30500 ms elapsed leaves 59500 ms.
		currentBrushingTimeRemainingMs = brushingTimeMs - (System.currentTimeMillis() - startBrushingTimeMs);

		// The final tick skips the bar update, so the bar keeps the last positive value it
		// received.
		if (currentBrushingTimeRemainingMs <= 0) {
			// brushing timer finished
			stateManager.fireAction(300);
			updater.stop();
		} else {
			progressBar.updateProgress(brushingTimeMs, currentBrushingTimeRemainingMs);
		}
	}

	public void init() {
		startBrushingTimeMs = 0;
		currentBrushingTimeRemainingMs = 1;

		progressBar.init();

		if (TalkingFriendsApplication.isInDebugMode()) {
			// 5 seconds
			brushingTimeMs = 5000;
		} else {
			SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
					Context.MODE_PRIVATE);
			// The interval is stored as a string; parseInt throws NumberFormatException on a
			// non-numeric value, and init does not catch it.
			int seconds = Integer.parseInt(preferences.getString("brushTimerInterval", "90"));

			brushingTimeMs = seconds * 1000L;
		}
	}

	public void start() {
		// Calling once directly stamps the start time and feeds the bar before the task's first
		// run.
		updateProgress();

		updater.start();
	}

	public void destroy() {
		updater.stop();
		progressBar.destroy();
	}

	public int getBrushingTimeS() {
		return Math.round(brushingTimeMs / 1000f);
	}

	/**
	 * Example: a 90 s session with 59500 ms remaining has spent 30500 ms, which rounds to 31 s.
	 */
	public int getTimeSpentBrushingS() {
		return Math.round((brushingTimeMs - currentBrushingTimeRemainingMs) / 1000f);
	}
}
