/*
 * Stand-in for the online video gallery (videos served by the publisher's gallery server). There
 * is no gallery server for this host, so no gallery URL is available and nothing opens.
 */
package com.ixtenix.funnetworks.ui.videogallery;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.talkingfriends.event.EventBus;

public class VideoGallery {
    private static final String TAG = "VideoGallery";

    public VideoGallery(Activity activity, BigQueryTracker tracker, EventBus eventBus) {
    }

    /** false: there is no gallery server for this host */
    public static boolean isVideoGalleryUrlAvailable(Context context) {
        return false;
    }

    /**
     * Opens the gallery; with no gallery available nothing opens and the callback is not called.
     *
     * @param openFrom what the gallery was opened from, or null
     */
    public void openVideoGallery(Object openFrom, VideoGalleryCallback callback) {
        Log.i(TAG, "no video gallery available on this host");
    }
}
