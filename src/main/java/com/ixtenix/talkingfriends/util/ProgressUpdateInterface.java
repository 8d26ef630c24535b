/*
 * Callback base for progress reporting: only updateProgress must be implemented, the other hooks
 * do nothing by default, and progressMax holds the caller-set maximum.
 */
package com.ixtenix.talkingfriends.util;

public abstract class ProgressUpdateInterface {

	protected double progressMax;

	public abstract void updateProgress(double d);

	public void onStart() {
	}

	public void onFinish() {
	}

	public double getProgressMax() {
		return this.progressMax;
	}

	public void setProgressMax(double max) {
		this.progressMax = max;
	}

	public void onCancel() {
	}

	public void onError() {
	}
}
