/*
 * Turns interstitial ad events into JSON records and queues them with EventsReported. Init stores
 * the channel and activity once and builds a template with the app and platform ids from
 * AppAllocation. Request, ShowSuccessful and Click each stamp the template with the style
 * "interstitial" plus the current page suffix and with their event id, 142, 143 or 144.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialEvents {
    private static String TAG = "LIBADS_"+InterstitialEvents.class.getName();
    private static Activity mActivity;
    private static InterstitialEvents mInterstitialEvents = null;
    private static String mChannel = "";
    /**
     * Serialized template, rewritten by every getData call, so it carries the last event_id
     * between calls.
     */
    private static String Data = "";
    private static String mAdPage = "";

    private InterstitialEvents() {
        buildData();
    }

    public static InterstitialEvents Init(String channel, Activity activity) {
        if (mInterstitialEvents == null) {
            mChannel = channel;
            mActivity = activity;
            mInterstitialEvents = new InterstitialEvents();
        }
        return mInterstitialEvents;
    }

    public static void Request() {
        Log.e(TAG,"发送请求数据到用户中心:" +getData(142));
        EventsReported.Init(mActivity).EventsReportedData(getData(142));
    }

    public static void ShowSuccessful() {
        Log.e(TAG,"发送展示数据到用户中心:" +getData(143));
        EventsReported.Init(mActivity).EventsReportedData(getData(143));
    }

    public static void Click() {
        Log.e(TAG,"发送点击事件数据到用户中心:" +getData(144));
        EventsReported.Init(mActivity).EventsReportedData(getData(144));
    }

    private static void buildData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("customize_appid", AppAllocation.Init(mActivity).GetAppid());
            jsonObj.put("costomize_ad_position_id", AppAllocation.Init(mActivity).GetPlatformId());
            jsonObj.put("costomize_ad_vertising", mChannel);
            // mAdPage is still "" here, since setAdPage ignores calls made before Init; the page
            // suffix is applied later by getData.
            jsonObj.put("costomize_style","interstitial"+mAdPage);
            jsonObj.put("customize_adPositionId","");
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Dropped until Init has run; after that, the suffix appears from the next event on.
     */
    public static void setAdPage(String mAdPage) {
        if (mInterstitialEvents != null) {
            InterstitialEvents.mAdPage = mAdPage;
        }
    }
    /**
     * With mAdPage "_level2" and Event 144, the record gets style "interstitial_level2" and
     * event_id 144; unparseable Data is returned unchanged.
     */
    private static String getData(int Event) {
        try {
            JSONObject jsonObj = new JSONObject(Data);
            jsonObj.put("costomize_style","interstitial"+mAdPage);
            jsonObj.put("event_id", Event);
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Data;
    }
}
