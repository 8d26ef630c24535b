/*
 * Sends a file by MMS: the MIME type is stored in a static field, then a media-scanner notifier
 * scans the file and, once the scan finishes, opens the messaging client with that type.
 */
package com.ixtenix.video.publish;

import android.app.Activity;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;

/**
 * Public Utility Class for use when you want to send a video via MMS
 */
public class PublishViaMMS {

	public static final String TAG = "com.ixtenix.video.publish.PublishViaMMS";

	public static final String MIME_TYPE_VIDEO_3GPP = "video/3gpp";
	protected static String mimeType = MIME_TYPE_VIDEO_3GPP;

	public static void showMMSClientWithFileAttachment(Activity activity, File abovePath, String mimeType) {
		// The notifier reads this shared field only when its scan completes, so a second call
		// before then changes the type used by the first send.
		PublishViaMMS.mimeType = mimeType;
		new MMSMediaScannerNotifier(abovePath, activity);
	}

	public static void showMMSClientWithVideoAttachment(final Activity activity) {
		showMMSClientWithFileAttachment(activity, TalkingFriendsApplication.getSdCardVideoFile(true), MIME_TYPE_VIDEO_3GPP);
	}
}
