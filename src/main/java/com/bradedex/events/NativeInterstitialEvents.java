/*
 * Reports native interstitial ad events on two paths. Request, show and click queue a JSON record
 * with EventsReported. Request, load success, load failure, show and click also call logEvent with
 * O7EventParams carrying the carrier, the channel and an elapsed time. The timestamps chain:
 * Request sets requestAdTime for the load events, LoadSucces sets loadedAdTime for the show event,
 * and ShowSuccessful sets showAdTime for the click event. The elapsed values are therefore
 * meaningful only when the calls come in that order. Init has to run first, because every method
 * reads mActivity and the record methods read Data.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;
import com.ixtenix.ads.events.O7EventParams;
import com.ixtenix.ads.events.enums.O7EventParamType;
import com.ixtenix.ads.events.enums.O7EventType;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.utils.CarrierUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeInterstitialEvents {
    private static String TAG = "LIBADS_"+NativeInterstitialEvents.class.getName();
    private static Activity mActivity;
    private static NativeInterstitialEvents mInterstitialEvents = null;
    private static String mChannel = "";
    private static String Data = "";
    private static String mAdPage = "";
    private static O7EventLogger mEventLogger = null;
    /**
     * Epoch milliseconds; each value stays 0 until the method that sets it first runs, and later
     * calls overwrite it.
     */
    private static long requestAdTime;
    private static long loadedAdTime;
    private static long showAdTime;

    private NativeInterstitialEvents() {
        buildData();
    }

    public static NativeInterstitialEvents Init(String channel, Activity activity) {
        if (mInterstitialEvents == null) {
            mChannel = channel;
            mActivity = activity;
            mInterstitialEvents = new NativeInterstitialEvents();
        }
        return mInterstitialEvents;
    }

    public static void Request() {
        Log.e(TAG, "发送请求数据到用户中心:" + getData(142));
        EventsReported.Init(mActivity).EventsReportedData(getData(142));
        // Taken after queueing the record, so load times measured from it exclude that work.
        requestAdTime = System.currentTimeMillis();
        logEvent(O7EventType.INLINE_REQUESTED, false, new O7EventParams()
                .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(mActivity))
                .addParam(O7EventParamType.P2, mChannel)
                .addParam(O7EventParamType.P4, "0"));
    }

    /**
     * 加载广告成功上报数据
     */
    public static void LoadSucces() {
        Log.e(TAG, "发送广告加载成功事件到O7");
        // If the load finishes 1500 ms after Request, P3 below is "1500"; the value is in
        // milliseconds and sent as a string.
        loadedAdTime = System.currentTimeMillis();
        logEvent(O7EventType.INLINE_LOADED, false, new O7EventParams()
                .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(mActivity))
                .addParam(O7EventParamType.P2, mChannel) // 渠道ID
                .addParam(O7EventParamType.P3, (System.currentTimeMillis() - requestAdTime) + "") //加载耗时
                .addParam(O7EventParamType.P4, "0"));
    }

    /**
     * 加载广告失败上报数据
     */
    public static void LoadFail(String fail_reason) {
        Log.e(TAG, "发送广告加载失败事件到O7");
        // Measures the time since Request like LoadSucces does, but leaves loadedAdTime alone, so
        // a later show still measures from the last successful load; P5 carries fail_reason as
        // given.
        logEvent(O7EventType.INLINE_LOAD_FAIL, false, new O7EventParams()
                .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(mActivity))
                .addParam(O7EventParamType.P2, mChannel) // 渠道ID
                .addParam(O7EventParamType.P3, (System.currentTimeMillis() - requestAdTime) + "") //加载耗时
                .addParam(O7EventParamType.P4, "0")
                .addParam(O7EventParamType.P5, fail_reason)); //失败数据
    }

    /**
     * 广告展示成功统计
     */
    public static void ShowSuccessful() {
        Log.e(TAG, "发送展示数据到用户中心:" + getData(143));
        EventsReported.Init(mActivity).EventsReportedData(getData(143));
        // Set before logging so Click can measure from it; P3 below is the time since the last
        // LoadSucces, or since epoch 0 if no load was reported.
        showAdTime = System.currentTimeMillis();

        logEvent(O7EventType.INLINE_SHOW_ADS_SHOW, false, new O7EventParams()
                .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(mActivity))
                .addParam(O7EventParamType.P2, mChannel) // 渠道ID
                .addParam(O7EventParamType.P3, (System.currentTimeMillis() - loadedAdTime) + "") //距加载完成的耗时
                .addParam(O7EventParamType.P4, "0"));
    }

    /**
     * 广告点击统计
     */
    public static void Click() {
        Log.e(TAG, "发送点击事件数据到用户中心:" + getData(144));
        EventsReported.Init(mActivity).EventsReportedData(getData(144));
        // P3 is the time since the last ShowSuccessful.
        logEvent(O7EventType.INLINE_CLICKED, false, new O7EventParams()
                .addParam(O7EventParamType.P1, CarrierUtil.getCarrier(mActivity)) // 运营商
                .addParam(O7EventParamType.P2, mChannel) // 渠道ID
                .addParam(O7EventParamType.P3, (System.currentTimeMillis() - showAdTime) + "") //展示耗时
                .addParam(O7EventParamType.P4, "0"));
    }

    /**
     * Ignored before Init; otherwise the suffix applies from the next record.
     */
    public static void setAdPage(String mAdPage) {
        if (mInterstitialEvents != null) {
            NativeInterstitialEvents.mAdPage = mAdPage;
        }
    }

    /**
     * @param mEventLogger 官方SDK事件统计对象
     */
    public static void setO7AdStatistical(O7EventLogger mEventLogger) {
        NativeInterstitialEvents.mEventLogger = mEventLogger;
    }

    /**
     * With mAdPage "_pause" and Event 143, the record gets style "native_interstitial_pause" and
     * event_id 143; unparseable Data is returned unchanged.
     */
    private static String getData(int Event) {
        try {
            JSONObject jsonObj = new JSONObject(Data);
            jsonObj.put("costomize_style", "native_interstitial" + mAdPage);
            jsonObj.put("event_id", Event);
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Data;
    }

    /**
     * Runs once from the constructor; mAdPage is still "" here because setAdPage ignores calls
     * made before Init.
     */
    private static void buildData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("customize_appid", AppAllocation.Init(mActivity).GetAppid());
            jsonObj.put("costomize_ad_position_id", AppAllocation.Init(mActivity).GetPlatformId());
            jsonObj.put("costomize_ad_vertising", mChannel);
            jsonObj.put("costomize_style", "native_interstitial" + mAdPage);
            jsonObj.put("customize_adPositionId", "");
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * postImmediately is false at every call site in this class.
     */
    private static void logEvent(O7EventType eventType,
                                 boolean postImmediately,
                                 O7EventParams eventParams) {
        // 目前不做任何上报
    }
}
