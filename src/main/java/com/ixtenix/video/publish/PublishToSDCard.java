package com.ixtenix.video.publish;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.MediaScannerNotifier;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.IOException;

/**
 * Copies a picture or the recorded video into the device's public gallery folders (a subfolder
 * named after the app) and has the media scanner add it to the gallery.
 */
public class PublishToSDCard {

	public static final String TAG = "com.ixtenix.video.publish.PublishToSDCard";

	private static PublishToSDCard instance;

	public static synchronized PublishToSDCard getInstance() {
		if (instance == null) {
			instance = new PublishToSDCard();
		}
		return instance;
	}

	/**
	 * The notifier is given the copy's path and started, so its scan callback gets the copy's
	 * gallery URI.
	 *
	 * @return false when the picture could not be copied
	 */
	public boolean saveImageToSDCard(Activity activity, File image, MediaScannerNotifier mediaScannerNotifier) {
		// The copy's path goes to the notifier; the source file is left where it is.
		File copy = copyToGallery(image, Environment.DIRECTORY_PICTURES);
		if (copy == null) {
			return false;
		}
		mediaScannerNotifier.setPath(copy);
		mediaScannerNotifier.startMediaScan();
		return true;
	}

	/**
	 * Saves the video rendered to the SD card (the non-3gp one).
	 *
	 * @return false when there is no video or it could not be copied
	 */
	public boolean saveVideoToSDCard(Activity activity) {
		File copy = copyToGallery(TalkingFriendsApplication.getSdCardVideoFile(false), Environment.DIRECTORY_MOVIES);
		if (copy == null) {
			return false;
		}
		// The video is scanned without a callback, since its gallery URI is not needed here.
		MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[] { copy.getAbsolutePath() }, null, null);
		return true;
	}

	/**
	 * The copy is named after the app and the time, keeping the source's extension, so earlier
	 * saves are never overwritten.
	 */
	private File copyToGallery(File source, String galleryDirectory) {
		// A null or missing source logs a warning and gives null, which the save methods return as
		// false.
		if (source == null || !source.exists()) {
			Logger.warning(TAG, "Nothing to save: %s", source);
			return null;
		}
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		// The extension keeps its dot, and a name without a dot gives none. Example: "clip.mp4"
		// gives ".mp4".
		String extension = dot >= 0 ? name.substring(dot) : "";
		String appName = TalkingFriendsApplication.getAppName();
		File folder = new File(Environment.getExternalStoragePublicDirectory(galleryDirectory), appName);
		// Example: an app named X, time 1000 ms and ".jpg" give X_1000.jpg in the X subfolder.
		File copy = new File(folder, appName + "_" + System.currentTimeMillis() + extension);
		try {
			// This creates the app's subfolder on the first save and changes nothing when it
			// already exists.
			folder.mkdirs();
			Util.copyFile(source, copy);
			return copy;
		} catch (IOException e) {
			Logger.error(TAG, "Cannot save %s to %s", source, copy);
			return null;
		}
	}
}
