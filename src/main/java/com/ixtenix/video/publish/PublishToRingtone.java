package com.ixtenix.video.publish;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Makes the recorded sound (the MP3 rendered for the ringtone) the phone's ringtone.
 */
public class PublishToRingtone {

	public static final String TAG = "com.ixtenix.video.publish.PublishToRingtone";

	public static final String MIME_TYPE_AUDIO_MP3 = "audio/mpeg";

	private static PublishToRingtone instance;

	/**
	 * The instance is created lazily. Synchronization makes concurrent first callers share one
	 * instance.
	 */
	public static synchronized PublishToRingtone getInstance() {
		if (instance == null) {
			instance = new PublishToRingtone();
		}
		return instance;
	}

	/**
	 * Adds the file to the media store as a ringtone and sets it as the default one; an earlier
	 * entry of the same file is replaced.
	 *
	 * @throws FileNotFoundException when no ringtone was rendered
	 * @throws SecurityException     when the app may not change the system settings
	 */
	public void setAsRingtone(Context context) throws FileNotFoundException {
		File ringtone = TalkingFriendsApplication.getSdCardRingtoneFile();
		if (!ringtone.exists()) {
			throw new FileNotFoundException(ringtone.getAbsolutePath());
		}

		ContentValues values = new ContentValues();
		// The file path is also the key used below to remove the earlier media store entry.
		values.put(MediaStore.MediaColumns.DATA, ringtone.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, TalkingFriendsApplication.getAppName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE_AUDIO_MP3);
		values.put(MediaStore.MediaColumns.SIZE, ringtone.length());
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// The audio table is picked from the path, so delete and insert work on the same table.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(ringtone.getAbsolutePath());
		// Rows with this path are deleted first, so repeated calls leave one entry rather than
		// duplicates.
		context.getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
				new String[] { ringtone.getAbsolutePath() });
		Uri uri = context.getContentResolver().insert(contentUri, values);
		// A refused insert gives null. It is thrown as FileNotFoundException, so callers handle
		// one exception type for both failures.
		if (uri == null) {
			throw new FileNotFoundException("Media store refused " + ringtone.getAbsolutePath());
		}
		// The default ringtone is set only after the row exists, because it points to the new
		// content URI.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
		Logger.debug(TAG, "Ringtone set to %s", uri);
	}
}
