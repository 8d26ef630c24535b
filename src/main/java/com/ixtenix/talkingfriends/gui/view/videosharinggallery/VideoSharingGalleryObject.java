/*
 * Describes one gallery video as filled by Gson from JSON. The non-transient fields come from the
 * JSON, while the transient ones hold local vote and display state that Gson neither reads nor
 * writes. parseJSONVideoListObject converts an org.json object into this type and accepts it only
 * when videoId, videoUrl, thumbnailUrl and title are all non-empty.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import org.json.JSONObject;

public class VideoSharingGalleryObject implements NonObfuscatable {
	private String videoId;
	private String videoUrl;
	private String thumbnailUrl;
	private String title;
	private String description;
	private String author;
	private int duration;
	private int thumbsUpCount;
	private int thumbsDownCount;
	private long viewCount;
	private String promoText;
	private String promoUrl;
	private String impUrl;
	private String clickUrl;

	/**
	 * Local vote: 1 for up, -1 for down, 0 for none. The count getters add it on top of the counts
	 * from the JSON.
	 */
	private transient int userThumbsCount = 0;
	private transient boolean impressionShown;
	private transient boolean removed;
	private transient boolean visible;

	/**
	 * Any exception during conversion is logged and yields null, the same result as failing
	 * validation.
	 */
	public static VideoSharingGalleryObject parseJSONVideoListObject(JSONObject jsonObject) {
		try {
			String jsonString = jsonObject.toString();

			Gson gson = new Gson();
			VideoSharingGalleryObject tempObject = gson.fromJson(jsonString, VideoSharingGalleryObject.class);
			if (checkForInvalidStrings(tempObject)) {
				return tempObject;
			}
		} catch(Exception e) {
			e.printStackTrace();
			Logger.error(e.getMessage());
		}

		return null;
	}

	/**
	 * Each of the four fields fails on null or on an empty string.
	 */
	private static boolean checkForInvalidStrings(VideoSharingGalleryObject tempObject) {

		if (tempObject.videoId != null && !tempObject.videoId.equals("")) {
		} else {
			return false;
		}

		if (tempObject.videoUrl != null && !tempObject.videoUrl.equals("")) {
		} else {
			return false;
		}

		if (tempObject.thumbnailUrl != null && !tempObject.thumbnailUrl.equals("")) {
		} else {
			return false;
		}

		if (tempObject.title != null && !tempObject.title.equals("")) {
		} else {
			return false;
		}
		return true;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public int getDuration() {
		return duration;
	}

	public long getViewCount() {
		return viewCount;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	/**
	 * With thumbsUpCount 10 and a local up vote this returns 11. After rateThumbsDown it returns
	 * 10 again and the down count gains one instead, so the local vote is counted only once.
	 */
	public int getThumbsUpCount() {
		return (userThumbsCount > 0 ? thumbsUpCount + 1 : thumbsUpCount);
	}

	public int getThumbsDownCount() {
		return (userThumbsCount < 0 ? thumbsDownCount + 1 : thumbsDownCount);
	}

	public void rateThumbsUp() {
		userThumbsCount = 1;
	}

	public void rateThumbsDown() {
		userThumbsCount = -1;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getPromoText() {
		return promoText;
	}

	public String getPromoUrl() {
		return promoUrl;
	}

	/**
	 * Not saved by Gson since it is transient. VideoSharingGallery.saveList also sets it back to
	 * false on every stored item.
	 */
	public boolean isImpressionShown() {
		return impressionShown;
	}

	public void setImpressionShown(boolean impressionShown) {
		this.impressionShown = impressionShown;
	}

	public String getImpUrl() {
		return impUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}
