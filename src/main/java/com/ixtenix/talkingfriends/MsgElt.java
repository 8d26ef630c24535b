/*
 * Holds one REWARD_BUBBLE message: its text, an optional image resource, an optional app icon
 * bitmap and whether to show progress.
 */
package com.ixtenix.talkingfriends;

import android.graphics.Bitmap;

public class MsgElt {

	public int image;
	public MessageType messageType;
	public String text;
	public Bitmap appIcon;
	public boolean showProgress;

	public enum MessageType {
		REWARD_BUBBLE
	};

	public MsgElt(MessageType messageType, int image, String text, Bitmap appIcon) {
		this.messageType = messageType;
		this.image = image;
		this.text = text;
		this.appIcon = appIcon;
	}

	public MsgElt(MessageType messageType, int image, String text, Bitmap appIcon, boolean showProgress) {
		this.messageType = messageType;
		this.image = image;
		this.text = text;
		this.appIcon = appIcon;
		this.showProgress = showProgress;
	}

	public MsgElt(MessageType messageType, int image, String text) {
		this.messageType = messageType;
		this.image = image;
		this.text = text;
	}

	public MsgElt(MessageType messageType, String text) {
		this.messageType = messageType;
		this.text = text;
	}

	public boolean hasImage() {
		// Zero means no image, and constructors without an image argument leave it at 0; only the
		// five-argument constructor can set showProgress to true.
		return image != 0;
	}

	public boolean shouldShowProgress() {
		return showProgress;
	}

}
