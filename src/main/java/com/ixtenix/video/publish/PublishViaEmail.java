package com.ixtenix.video.publish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.ixtenix.funnetworks.util.FunnetworkFileProvider;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;

/**
 * Public Utility Class for use when you want to send the recorded video by email
 */
public class PublishViaEmail {

	/**
	 * Tag for log lines from this class.
	 */
	public static final String TAG = "com.ixtenix.video.publish.PublishViaEmail";

	public static final String MIME_TYPE_VIDEO_MP4 = "video/mp4";

	/**
	 * Request code of the mail client; its result brings the recorder menu back.
	 */
	public static final int REQUEST_CODE = 1;

	/**
	 * Opens a chooser of the mail apps with the video rendered to the SD card attached.
	 */
	public static void showMailClientWithVideoAttachment(Activity activity) {
		File video = TalkingFriendsApplication.getSdCardVideoFile(false);
		Uri uri;
		Intent intent = new Intent(Intent.ACTION_SEND);
		// Past M a file path may not leave the app, so the file provider hands out a content URI.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			uri = FileProvider.getUriForFile(activity, FunnetworkFileProvider.getFileProviderAuth(activity), video);
			// Without this read grant the chosen mail app cannot open the content URI it is
			// handed.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(video);
		}
		// The chooser offers only apps that take ACTION_SEND for this type.
		intent.setType(MIME_TYPE_VIDEO_MP4);
		intent.putExtra(Intent.EXTRA_SUBJECT, TalkingFriendsApplication.getAppName());
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// The result comes back under REQUEST_CODE; the chooser title is the app name too.
		activity.startActivityForResult(Intent.createChooser(intent, TalkingFriendsApplication.getAppName()), REQUEST_CODE);
	}
}
