/*
 * Rate-limits an optional promo dialog with two checks: an in-memory count of answers in the
 * current session and a persisted timestamp of the last answer. canShowDialog reads both,
 * dialogAnswered updates both, and resetSession clears only the count. Debug mode bypasses every
 * limit.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.content.Context;

import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public class LessIntrusivePromoDialogHelper {
	
	private static final String SETTING_LAST_ANSWERED = "nAnswered";
	
	private static final int MAX_NUMBER_ASKED_PER_SESSION = 1;
	/**
	 * The product is 129,600,000 ms, which still fits in an int before widening to long.
	 */
	private static final long MIN_ASK_MEAN_TIME_MS = 36 * 60 * 60000; 	// 36h x 60mins x 60000 ms
	
	private final MainProxy main;
	
	/**
	 * Per-instance only, so it restarts at zero whenever a new helper is created or resetSession
	 * is called.
	 */
	private int nAnswered = 0;
	
	public LessIntrusivePromoDialogHelper(MainProxy main) {
		this.main = main;
	}
	
	public boolean canShowDialog() {
		if (TalkingFriendsApplication.isInDebugMode()) {
			return true;
		}
		
		if (nAnswered >= MAX_NUMBER_ASKED_PER_SESSION) {
			return false;
		}
		
		// With no stored time the default is 0, so the first check always passes. For an answer at
		// time T, a check at T + 36h - 1 ms returns false and one at T + 36h returns true.
		return (System.currentTimeMillis() - getLastTimeMs() >= MIN_ASK_MEAN_TIME_MS);
	}
	
	public void dialogAnswered() {
		nAnswered += 1;
		
		setLastTimeMs(System.currentTimeMillis());
	}
	
	private long getLastTimeMs() {
		return main.getSharedPreferences("promoDialog", Context.MODE_PRIVATE).getLong(SETTING_LAST_ANSWERED, 0);
	}

	private void setLastTimeMs(long lastTimeMs) {
		main.getSharedPreferences("promoDialog", Context.MODE_PRIVATE).edit().putLong(SETTING_LAST_ANSWERED, lastTimeMs).apply();
	}
	
	public void resetSession() {
		nAnswered = 0;
	}
}
