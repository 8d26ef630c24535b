/*
 * Holds a process-wide set of string configuration values and serves the app and platform ids from
 * it, alongside an HMAC-SHA1 signing helper and settable permission and toast-text fields. The
 * first construction looks for a JSON copy under "TrackSdkConfig" in the "AppAllocation"
 * preferences. When none is cached, it loads the bundled TrackSdkConfig.properties asset, converts
 * it to JSON and caches it, so later launches skip the asset. init has to run before anything
 * else, because construction reads the static context that init stores.
 */
package com.bradedex.demand.agreement.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivacyAgreementToolSupport {

    private static final String TAG = PrivacyAgreementToolSupport.class.getName();
    /**
     * Stored by init just before construction; every preferences and asset access goes through it.
     */
    private static Context mContext;
    private static PrivacyAgreementToolSupport toolSupport;
    private String[] permissions;
    private String toastText = "游戏缺少运行必须权限";
    private JSONObject trackSdkConfigJson;
    private SharedPreferences mSharedPreferences;

    private PrivacyAgreementToolSupport() {
        try {
            // readingCache returns "" for a missing key, so an empty string means nothing has been
            // cached yet.
            String trackSdk_config_string = readingCache("TrackSdkConfig");
            if (trackSdk_config_string.equals("")) {
                trackSdkConfigJson = new JSONObject();
                readingConfiguration();
            } else {
                trackSdkConfigJson = new JSONObject(trackSdk_config_string);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy creation: only the first call's context is kept, and later calls return
     * the same instance whatever context they pass.
     */
    public static PrivacyAgreementToolSupport init(Context context) {
        if (toolSupport == null) {
            synchronized (PrivacyAgreementToolSupport.class) {
                if (toolSupport == null) {
                    mContext = context;
                    toolSupport = new PrivacyAgreementToolSupport();
                }
            }
        }
        return toolSupport;
    }

    /**
     * Copies every property into trackSdkConfigJson as strings and writes the JSON to the cache,
     * so the next construction takes the cached branch instead.
     */
    private void readingConfiguration() throws IOException, JSONException {
        InputStream assetsFile = mContext.getAssets().open("TrackSdkConfig.properties"); //通过管理器打开文件并读取
        Properties properties = new Properties();
        properties.load(assetsFile);

        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();
            trackSdkConfigJson.put(key, value);
        }
        SaveCache("TrackSdkConfig", trackSdkConfigJson.toString());
        assetsFile.close();
    }

    /**
     * Opens the "AppAllocation" preferences on first use; readingCache and SaveCache share this
     * handle.
     */
    private String readingCache(String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences("AppAllocation", Context.MODE_PRIVATE);
        }
        return mSharedPreferences.getString(key, "");
    }

    private void SaveCache(String key, String value) {
        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences("AppAllocation", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the cached value is stored before the method returns.
        editor.commit();
    }

    /**
     * 获取应用id
     *
     * @return appid
     */
    public String getAppid() {
        try {
            // A missing key makes getString throw; the exception is printed and "" is returned
            // instead.
            return trackSdkConfigJson.getString("app_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取平台id
     *
     * @return platformId
     */
    public String getPlatformId() {
        try {
            return trackSdkConfigJson.getString("platform_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 签名操作
     */
    public String signaTure(String packname) {
        String KEY = "YOUR_HMAC_KEY";
        byte[] bytes = null;
        try {
            // Signs the bytes of packname in the platform default charset; the 20-byte HMAC-SHA1
            // result is Base64-encoded to 28 characters.
            SecretKeySpec secretKey = new SecretKeySpec(KEY.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);
            bytes = mac.doFinal(packname.getBytes());
            bytes = Base64.encodeBase64(bytes);
        } catch (NoSuchAlgorithmException e) {
            System.err.println(e.getMessage());
        } catch (InvalidKeyException e) {
            System.err.println(e.getMessage());
        }
        // bytes is still null only when one of the exceptions above was caught, and the caller
        // then gets null.
        if (bytes != null) {
            return new String(bytes);
        }
        Logger.e(TAG, "签名出现异常");
        return null;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }
    /**
     * toast提示信息
     */
    public String getToastText() {
        return toastText;
    }

    public void setToastText(String toastMessage) {
        this.toastText = toastMessage;
    }
}
