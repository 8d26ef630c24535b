/*
 * Singleton that serves tracking configuration and screen/notch geometry, backed by a private
 * SharedPreferences file named AppAllocation. On first construction it loads the cached
 * TrackSdkConfig JSON. When nothing is cached, it copies every entry of the
 * TrackSdkConfig.properties asset into JSON and caches it; notch data is read from the PhoneBang
 * key the same way. The screen-size getters fall back to Initialization.getPhoneNotchInfo and
 * cache what it returns, and SetPhoneBang stores data supplied by the caller. Init must run with a
 * Context before any instance method, because mContext is static and set only there.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.Log;

import com.quanorix.Initialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TrackingSdk 联运方提供数据
 */
public class AppAllocation {
    private static AppAllocation mAppAllocation;
    public static final String TAG = AppAllocation.class.getName();
    private JSONObject appAllocationJson; // 配置信息
    private static Context mContext;
    private SharedPreferences mSharedPreferences;
    private static final String OPPO = "OPPO";
    /**
     * Notch and screen JSON: null until it is loaded from the cache, fetched by GetUserCenter or
     * set by SetPhoneBang, which is why the screen getters check it first.
     */
    private JSONObject PhoneBangJson;

    private AppAllocation() {
        try {
            String TrackSdkConfig = ReadingCache("TrackSdkConfig");
            // An empty string is ReadingCache's default, so this branch runs on first launch or
            // after the preferences have been cleared.
            if (TrackSdkConfig.equals("")) {
                appAllocationJson = new JSONObject();
                ReadingConfiguration();
            } else {
                appAllocationJson = new JSONObject(TrackSdkConfig);
            }
            String PhoneBangConfig = ReadingCache("PhoneBang");
            if (!PhoneBangConfig.equals("")) {
                PhoneBangJson = new JSONObject(PhoneBangConfig);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static AppAllocation Init(Context context) {
        // Only the first Context is kept; later calls return the existing instance and ignore
        // their argument.
        if (mAppAllocation == null) {
            mContext = context;
            mAppAllocation = new AppAllocation();
        }
        return mAppAllocation;
    }

    // 读取配置
    private void ReadingConfiguration() throws IOException, JSONException {
        // 获取Assets资源管理器
        AssetManager mAssetManager = mContext.getAssets();
        // 通过管理器打开文件并读取
        InputStream mInputStream = mAssetManager.open("TrackSdkConfig.properties");
        Properties mProperties = new Properties();
        mProperties.load(mInputStream);
        // Properties values are strings, so every config value is stored as a JSON string; for
        // example, app_id=12 becomes "app_id":"12".
        for (Map.Entry<Object, Object> mObjectObjectEntry : mProperties.entrySet()) {
            String key = mObjectObjectEntry.getKey().toString();
            String value = mObjectObjectEntry.getValue().toString();
            appAllocationJson.put(key, value);
        }
        // Caching here means the asset is read once; later launches take the cached branch in the
        // constructor.
        SaveCache("TrackSdkConfig", appAllocationJson.toString());
        mInputStream.close();
    }

    // 读取缓存
    private String ReadingCache(String key) {
        // Preferences are opened lazily because the constructor calls ReadingCache before anything
        // else sets mSharedPreferences.
        if (mSharedPreferences == null)
            mSharedPreferences = mContext.getSharedPreferences("AppAllocation", Context.MODE_PRIVATE);
        return mSharedPreferences.getString(key, "");
    }

    // 写入缓存
    private void SaveCache(String key, String value) {
        if (mSharedPreferences == null)
            mSharedPreferences = mContext.getSharedPreferences("AppAllocation", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        // commit writes synchronously, so the cache is on disk before the constructor continues.
        mEditor.commit();
    }

    public String GetAppid() {
        try {
            // getString throws when the key is absent, and the catch turns that into an empty
            // string.
            return appAllocationJson.getString("app_id");
        } catch (JSONException mJSONException) {
            mJSONException.printStackTrace();
        }
        return "";
    }

    public String GetAppKey() {
        try {
            return appAllocationJson.getString("app_key");
        } catch (JSONException mJSONException) {
            mJSONException.printStackTrace();
        }
        return "";
    }

    public String GetPlatformId() {
        try {
            return appAllocationJson.getString("platform_id");
        } catch (JSONException mJSONException) {
            mJSONException.printStackTrace();
        }
        return "";
    }

    public int GetPhoneScreenHeight() {
        try {
            // Cached notch JSON is tried first; otherwise GetUserCenter fetches fresh info and
            // replaces PhoneBangJson, so the getInt in the else branch reads the new object.
            if (PhoneBangJson != null && PhoneBangJson.toString().contains("screen_height")) {
                return PhoneBangJson.getInt("screen_height");
            } else {
                if (GetUserCenter("screen_height")) {
                    return PhoneBangJson.getInt("screen_height");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // -1 means no source held the key, or its value was not an integer.
        return -1;
    }

    public int GetPhoneScreenWidth() {
        try {
            if (PhoneBangJson != null && PhoneBangJson.toString().contains("screen_width")) {
                return PhoneBangJson.getInt("screen_width");
            } else {
                if (GetUserCenter("screen_width")) {
                    return PhoneBangJson.getInt("screen_width");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int GetScreenOrientation() {
        // Any orientation other than portrait, including undefined, is reported as landscape.
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean GetUserCenter(String key) {
        try {
            String PhoneBangInfo = com.quanorix.Initialization.getPhoneNotchInfo();
            // PhoneBangJson is replaced and cached only by info that mentions the requested key;
            // otherwise the previous value stays.
            if (PhoneBangInfo != null && PhoneBangInfo.contains(key)) {
                PhoneBangJson = new JSONObject(PhoneBangInfo);
                SaveCache("PhoneBang", PhoneBangJson.toString());
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void SetPhoneBang(String BangJson) {
        // Outside data is accepted only while no stored notch info contains notch_height, so a
        // record that has it is not overwritten here.
        if (PhoneBangJson == null || !PhoneBangJson.toString().contains("notch_height")) {
            try {
                PhoneBangJson = new JSONObject(BangJson);
                SaveCache("PhoneBang", PhoneBangJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static int dp2px(Activity activity, float dpValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 获取刘海机型高度
     *
     * @return
     */
    public int GetPhoneBangHeight() {
        // Unlike the screen getters, this always asks Initialization directly, and it neither
        // reads nor writes the cache.
        String PhoneBangInfo = Initialization.getPhoneNotchInfo();
        Log.e(TAG, "GetPhoneBangHeight: " + PhoneBangInfo);
        if (PhoneBangInfo.contains("notch_height")) {
            try {
                JSONObject mJSONObject = new JSONObject(PhoneBangInfo);
                // The value is read as a string and then parsed, so both a JSON number and numeric
                // text work; a parse failure falls through to 0.
                return Integer.parseInt(mJSONObject.getString("notch_height"));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

}
