/*
 * Defines fixed scene names as public string constants, plus a "*" wildcard, for other code to
 * reference as scene identifiers.
 */
package com.ixtenix.talkingfriends;

public class CommonInterstitialTransitionScene {

    public static final String SCENE_MAIN = "Home";

    public static final String SCENE_PURCHASE = "Purchase";
    public static final String SCENE_SHARE_RECORDING = "ShareVideo";
    public static final String SCENE_VIDEO_GALLERY = "MediaGallery";
    public static final String SCENE_INFO = "About";
    public static final String SCENE_GAMEWALL = "GameWall";
    public static final String SCENE_WILDCARD = "*";
    public static final String SCENE_PROMO = "PromoNews";

}
