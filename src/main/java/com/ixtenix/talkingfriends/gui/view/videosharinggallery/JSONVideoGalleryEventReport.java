/*
 * Holds one video's vote and offensive flag as 0 or 1 integers. rateUp and rateDown each clear the
 * other, while rateOffensive only ever sets flag and nothing clears it.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

public class JSONVideoGalleryEventReport {
    public static final String MAGIC_SHA1 = "080utf1t808";
    @SuppressWarnings("unused")
	private String videoId;
    @SuppressWarnings("unused")
    private int up = 0;
    @SuppressWarnings("unused")
    private int down = 0;
    @SuppressWarnings("unused")
    private int flag = 0;

    /**
     * Each true argument becomes 1 and each false one stays 0, so passing up and down both true
     * leaves both at 1.
     */
    public JSONVideoGalleryEventReport(String videoId, boolean up, boolean down, boolean flag) {
    	this.videoId = videoId;

    	if (up) { 
    		this.up = 1; 
    	}
    	if (down) { 
    		this.down = 1; 
    	}
    	if (flag) { 
    		this.flag = 1; 
    	}
    }

	public void rateUp() { 
		this.up = 1;
		this.down = 0;
	}

	public void rateDown() {
		this.down = 1;
		this.up = 0;
	}

	public void rateOffensive() {
		this.flag = 1;
	}

	public String getVideoId() {
		return videoId;
	}

	public int getUp() {
		return up;
	}

	public int getDown() {
		return down;
	}

	public int getFlag() {
		return flag;
	}
}
