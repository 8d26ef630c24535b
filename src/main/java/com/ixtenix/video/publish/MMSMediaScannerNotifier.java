package com.ixtenix.video.publish;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.util.MediaScannerNotifier;

import java.io.File;

/**
 * Class that receives a callback from media scanner saying that media scanner is done with scanning currently
 * recorded video. Only then can we send it to Video Multimedia Messaging client.
 * 
 */
final class MMSMediaScannerNotifier extends MediaScannerNotifier {

	private MediaScannerConnection mConnection;
	private File mPath;
	private Activity activity;

	public MMSMediaScannerNotifier(File path, Activity activity) {
		super(activity, path);
		this.activity = activity;
		this.mPath = path;
		// The scan starts only once the connection reports it is connected, so the file is not
		// scanned before connect completes.
		mConnection = new MediaScannerConnection(activity, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Disconnect before opening the chooser, so each notifier releases its scanner connection
		// after its one scan.
		mConnection.disconnect();
		String publishText = GridManager.getPromoSharingText(activity, "video", "MMS");
		String dialogTitle = activity.getResources().getString(R.string.publish_menu_mms_intent);
		// The URI comes from the scanner, so the messaging client gets a media-store entry rather
		// than a raw file path.
		ActionUtils.sendViaVideoMessage(activity, publishText, uri, PublishViaMMS.mimeType, dialogTitle, 7);
	}
}
