package com.ixtenix.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ixtenix.funnetworks.util.Logger;

import java.io.File;

/**
 * Has the media scanner add a file to the media store, and keeps the content URI it gives. Subclasses
 * act on {@link #onScanCompleted} (calling super).
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = MediaScannerNotifier.class.getName();

    private final Context context;
    private File path;
    private Uri uri;
    private MediaScannerConnection connection;

    public MediaScannerNotifier(Context context, File path) {
        this.context = context;
        this.path = path;
    }

    public void setPath(File path) {
        this.path = path;
    }

    /** @return the content URI of the last scanned file, null before a scan completed */
    public Uri getUri() {
        return uri;
    }

    /** Connects to the scanner; the file is scanned once connected. */
    public void startMediaScan() {
        // The URI is cleared first, so getUri returns null until this scan completes.
        uri = null;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Without a path the connection closes at once and onScanCompleted never runs, so uri
        // stays null.
        if (path == null) {
            connection.disconnect();
            return;
        }
        // A null MIME type lets the scanner take the type from the file extension.
        connection.scanFile(path.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String scannedPath, Uri scannedUri) {
        Logger.debug(TAG, "Scanned %s: %s", scannedPath, scannedUri);
        uri = scannedUri;
        // The scanner connection is closed once the URI is kept. A new scan opens a new
        // connection.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
