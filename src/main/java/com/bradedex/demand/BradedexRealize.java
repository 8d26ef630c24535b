/*
 * Implements BradedexInterface by storing each value it receives (app id, open id, notch data,
 * init state) in static fields, so every instance shares them and static helpers can read them.
 * Game-side code registers a Login callback through isGameLogin. When InitComplete later arrives
 * with that flag set, the callback runs. Init supplies the Activity that onExit posts to, and the
 * ActivitySignature overloads return Base64 HmacSHA1 signatures of a string.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ixtenix.talkingfriends.event.EventBus;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds static state that other code sets through the BradedexInterface setters.
 */
public class BradedexRealize implements BradedexInterface {

    private static Login mLogin;
    private static boolean isGameLogin;
    private static Activity mActivity;
    private static String mAppId = "9";
    private static boolean InitComplete;
    private static String mOpenId = "";

    /*********************获取游戏头部可用空间************************/
    public static String mBangData = "";
    public static String mUrl;

    @Override
    public void AppId(String AppId) {
        mAppId = AppId;
    }

    @Override
    public void OpenId(String openid) {
        Log.e("lcao", "----反射openid ： " + openid);
        mOpenId = openid;
    }

    @Override
    public void InitComplete(boolean isInitComplete) {
        InitComplete = isInitComplete;
        // The login callback fires only if isGameLogin(true, ...) ran earlier; registering
        // afterwards does not trigger it for an init that already completed.
        if (isGameLogin)
            mLogin.InitLogin();
    }

    public static void Init(Activity activity) {
        mActivity = activity;
    }

    public static boolean getInitComplete() {
        return InitComplete;
    }

    public static void isGameLogin(boolean boo, Login login) {
        isGameLogin = boo;
        mLogin = login;
    }

    @Override
    public void PhoneBang(String Bangdata) {
        Log.e("lcao", "----反射全屏屏： " + Bangdata);
        mBangData = Bangdata;
    }

    /**
     * 渠道退出
     */
    public static void onExit() {
        // Init must have run first; the exit event is fired on the UI thread of the stored
        // Activity.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("lcao", "------------退出调用 ");
                EventBus.getInstance().fireEvent(-10);
            }
        });
    }

    /**
     * 签名字符串
     *
     * @param SignatureStr 需要签名字符串
     */
    public static String ActivitySignature(String SignatureStr) {
        Log.e("lcao", "------------调用ctivitySignature date:" + SignatureStr);
        // Signs with the fixed key literal; the result is null if genHMAC hits an algorithm or key
        // error.
        String signature = genHMAC(SignatureStr, "HMAC_KEY_PLACEHOLDER");
        Log.e("lcao", "----genHMAC: " + signature);
        return signature;
    }

    /**
     * 签名字符串
     *
     * @param SignatureStr 需要签名字符串
     * @param key          签名需要Key值
     * @return 签名好的字符串
     */
    public static String ActivitySignature(String SignatureStr, String key) {
        // The reference only carries the result out of the try; any Throwable, such as one from a
        // null SignatureStr, leaves the empty-string default to be returned.
        AtomicReference<String> signature = new AtomicReference<>("");
        try {
            // A null or empty key falls back to the same fixed key the one-argument overload uses.
            if (TextUtils.isEmpty(key)) {
                signature.set(genHMAC(SignatureStr, "HMAC_KEY_PLACEHOLDER"));
            } else {
                Log.e("lcao", "------------调用ctivitySignature date:" + SignatureStr);
                signature.set(genHMAC(SignatureStr, key));
                Log.e("lcao", "----genHMAC: " + signature.get());
            }
        } catch (Throwable ignored) {
        }
        return signature.get();
    }

    /**
     * HmacSHA1呼叫系统SDK签名方式字符串
     *
     * @param data 需要传入签名字符串
     * @param key  签名appkey
     * @return 签名后字符串
     */
    private static String genHMAC(String data, String key) {
        byte[] result = null;
        try {
            //生成一个指定 Mac 算法 的 Mac 对象
            final String MAC_NAME = "HmacSHA1";
            //根据给定的字节数组构造一个密钥
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), MAC_NAME);
            Mac mac = Mac.getInstance(MAC_NAME);
            //用给定密钥初始化 Mac 对象
            mac.init(secretKey);
            byte[] text = data.getBytes();
            //完成 Mac 操作并做 base64 编码
            result = Base64.encodeBase64(mac.doFinal(text));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            System.err.println(e.getMessage());
        }
        // null marks a failed signature, and callers receive it unchanged.
        if (result != null) {
            return new String(result);
        } else {
            return null;
        }
    }

    public static String getUrl() {
        // No setter for mUrl appears in this class, so it stays null until something assigns the
        // public field.
        return mUrl;
    }

    public interface Login {
        void InitLogin();
    }

}
