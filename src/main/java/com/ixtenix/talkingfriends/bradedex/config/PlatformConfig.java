/*
 * Loads key/value settings from the TrackSdkConfig.properties asset into a static map and serves
 * lookups from it. The map is shared by every PlatformConfig object, so getInstance only hands out
 * an accessor. init must run before the getters. Until then the map is null, and the getters
 * return the fallbacks NONE_EXISTED_ID, "debug" or null. The asset is read as UTF-8. An
 * IOException is printed and leaves the map empty.
 */
package com.ixtenix.talkingfriends.bradedex.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 读取配置类
 *
 */

public class PlatformConfig {
    private static PlatformConfig instance;
    private static Map save;
    public static final int NONE_EXISTED_ID = -10086;
    public static final String Platform_ID = "platform_id";
    public static final String App_ID = "app_id";
    public static final String VERSION = "version";
    public static final String IS_HIDE_LOGO = "hide_logo";
    public static final String SINGLE = "single";

    private PlatformConfig() {

    }

    /**
     * Creates the instance lazily on first call; it carries no fields of its own, so every caller
     * reads the same static map.
     */
    public static PlatformConfig getInstance() {
        if (instance == null) {
            instance = new PlatformConfig();
        }

        return instance;
    }

    public static void init(Context context) {
        // A non-null map means init already ran, even if that run hit an IOException, so later
        // calls never reload the asset.
        if (save != null){
            return;
        }
        save = new HashMap();
        try {
            InputStream is = context.getAssets().open("TrackSdkConfig.properties");
            Properties properties = new Properties();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            properties.load(reader);
            Set<Map.Entry<Object, Object>> sset = properties.entrySet();
            for (Map.Entry<Object, Object> entry : sset) {
                save.put(entry.getKey(), entry.getValue());
            }
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }
    public int getAppId() {
        if (save != null) {
            // The stored value must be a decimal integer string: "app_id=12" in the asset gives
            // 12.
            return Integer.valueOf((String) save.get(App_ID));
        }
        return NONE_EXISTED_ID;
    }

    public int getPlatformId() {
        if (save != null) {
            return Integer.valueOf((String) save.get(Platform_ID));
        }
        return NONE_EXISTED_ID;
    }

    public String getVersion(){
        if (save != null) {
            return (String) save.get(VERSION);
        }
        return "debug";
    }
    public  String get(String key) {
        if (save != null) {
            return (String) save.get(key);
        }
        return null;
    }

}
