/*
 * Defines the parameter key names for a YouTube username, password and refresh token.
 */
package com.ixtenix.video;

public class VideoUploadedToYt {
    public final static String PARAM_NAME_YOUTUBE_USERNAME = "youtubeUsername";
    public final static String PARAM_NAME_YOUTUBE_PASSWORD = "youtubePassword";
    public final static String PARAM_NAME_YOUTUBE_REFRESH_TOKEN = "youtubeRefreshToken";
}
