package com.ixtenix.talkingfriends.vg;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * Reports the video gallery button to the analytics backend. Built and used on a background thread
 * (the calls only queue an event).
 */
public class VG {

	private static final String TAG = VG.class.getName();

	/**
	 * Whether the player sees ads (no full version); sent with each impression.
	 */
	public boolean showAds = true;

	private final MainProxy main;
	private final boolean debugMode;

	public VG(MainProxy main, boolean debugMode) {
		this.main = main;
		this.debugMode = debugMode;
	}

	/**
	 * Queues one "video-gallery"/"button-impression" event, with "ads" or "no-ads" as p1.
	 */
	public void reportVGButtonImpression() {
		// Category and action are fixed strings; every impression lands under the same pair.
		BigQueryEvent.Builder builder = new BigQueryEvent.Builder("video-gallery", "button-impression");
		builder.setP1(showAds ? "ads" : "no-ads");
		GridManager.getBigQueryTracker().addEvent(builder.build(main));
		// Only the log line depends on debugMode; the event is queued either way.
		if (debugMode) {
			Logger.debug(TAG, "Video gallery button impression reported, showAds = %s", showAds);
		}
	}
}
