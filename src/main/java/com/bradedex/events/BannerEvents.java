/*
 * Turns banner ad events into JSON records and queues them with EventsReported. Init keeps the
 * channel and activity and builds a template with the app and platform ids from AppAllocation.
 * Request, ShowSuccessful and Click each stamp that template with the page-suffixed style and
 * their event id before queueing it. Init has to run first, since each of these reads mActivity
 * and Data.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerEvents {
    private static String TAG = "LIBADS_"+BannerEvents.class.getName();
    private static Activity mActivity;
    private static BannerEvents mBannerEvents = null;
    private static String mChannel = "";
    /**
     * Serialized template; getData rewrites it in place, so it keeps the last event_id between
     * calls.
     */
    private static String Data = "";
    private static String mAdPage = "";

    private BannerEvents() {
        buildData();
    }

    /**
     * Only the first call's channel and activity take effect.
     */
    public static BannerEvents Init(String channel, Activity activity) {
        if (mBannerEvents == null) {
            mChannel = channel;
            mActivity = activity;
            mBannerEvents = new BannerEvents();
        }
        return mBannerEvents;
    }

    public static void Request() {
        // getData runs twice here, once for the log and once for the report; the second pass
        // rewrites the same values, so both strings match.
        Log.e(TAG, "发送请求数据到用户中心:" +getData(142));
        EventsReported.Init(mActivity).EventsReportedData(getData(142));
    }

    public static void ShowSuccessful() {
        Log.e(TAG, "发送展示数据到用户中心:" +getData(143));
        EventsReported.Init(mActivity).EventsReportedData(getData(143));
    }

    public static void Click() {
        Log.e(TAG, "发送点击事件数据到用户中心:" +getData(144));
        EventsReported.Init(mActivity).EventsReportedData(getData(144));
    }

    private static void buildData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("customize_appid", AppAllocation.Init(mActivity).GetAppid());
            jsonObj.put("costomize_ad_position_id", AppAllocation.Init(mActivity).GetPlatformId());
            jsonObj.put("costomize_ad_vertising", mChannel);
            jsonObj.put("costomize_style","banner"+mAdPage);
            jsonObj.put("customize_adPositionId","");
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void setAdPage(String mAdPage) {
        if (mBannerEvents != null) {
            BannerEvents.mAdPage = mAdPage;
        }
    }
    /**
     * With mAdPage "_home" and Event 143, the record gets style "banner_home" and event_id 143; if
     * Data cannot be parsed, the error is printed and Data is returned as is.
     */
    private static String getData(int Event) {
        try {
            JSONObject jsonObj = new JSONObject(Data);
            jsonObj.put("costomize_style","banner"+mAdPage);
            jsonObj.put("event_id", Event);
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Data;
    }
}
