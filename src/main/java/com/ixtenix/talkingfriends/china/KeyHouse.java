package com.ixtenix.talkingfriends.china;

import android.app.Activity;

import com.bradedex.demand.AppAllocation;

/**
 * Keys of this build in the China channel: the game's key at the user centre and the store
 * (channel) it is published in.
 */
public class KeyHouse {

    /**
     * The channel of this build (the Xiaomi store); also the channel name the anti-addiction
     * limits are started with.
     */
    private static final String STORE_KEY = "xiaomi";

    /**
     * app_key of asset TrackSdkConfig.properties; "" when it is missing.
     */
    public static String getGameKey(Activity activity) {
        // The application context is passed, so the activity itself is not handed on.
        return AppAllocation.Init(activity.getApplicationContext()).GetAppKey();
    }

    public static String getStoreKey() {
        // This is fixed per build. LimitUtils.init is started with this value, so a build for
        // another channel must change STORE_KEY.
        return STORE_KEY;
    }
}
