/*
 * Wraps an array of event reports in one object. The array reference is stored and returned as
 * given, so the caller and this object share the same array.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

public class JSONVideoGalleryEventReports {
	@SuppressWarnings("unused")
	private JSONVideoGalleryEventReport[] eventReports;
	
	public JSONVideoGalleryEventReports(JSONVideoGalleryEventReport[] eventReports) {
		this.eventReports = eventReports;
	}

	public JSONVideoGalleryEventReport[] getEventReports() {
		return eventReports;
	}

	public void setEventReports(JSONVideoGalleryEventReport[] eventReports) {
		this.eventReports = eventReports;
	}
}
