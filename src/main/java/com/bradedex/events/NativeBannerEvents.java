/*
 * Turns native banner ad events into JSON records and queues them with EventsReported. Init keeps
 * the channel and activity, builds a template with the app and platform ids from AppAllocation,
 * and logs once. Request, ShowSuccessful and Click stamp the template with the "native_banner"
 * style plus the page suffix and with their event id. Init has to run first, since the static
 * methods read mActivity and Data.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeBannerEvents {
    private static String TAG = "LIBADS_"+NativeBannerEvents.class.getName();
    private static Activity mActivity;
    private static NativeBannerEvents mNativeBannerEventsEvents = null;
    private static String mChannel = "";
    /**
     * Serialized template that getData rewrites in place, keeping the last event_id.
     */
    private static String Data = "";
    private static String mAdPage = "";

    /**
     * Unlike the other trackers this buildData is an instance method, but it writes the same static
     * Data.
     */
    private NativeBannerEvents() {
        buildData();
    }

    public static NativeBannerEvents Init(String channel, Activity activity) {
        if (mNativeBannerEventsEvents == null) {
            mChannel = channel;
            mActivity = activity;
            mNativeBannerEventsEvents = new NativeBannerEvents();
            // Logged only on the first call, when the instance is created.
            Log.e(TAG,"初始化金科广告统计事件");
        }
        return mNativeBannerEventsEvents;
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

    private void buildData() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("customize_appid", AppAllocation.Init(mActivity).GetAppid());
            jsonObj.put("costomize_ad_position_id", AppAllocation.Init(mActivity).GetPlatformId());
            jsonObj.put("costomize_ad_vertising", mChannel);
            jsonObj.put("costomize_style","native_banner"+mAdPage);
            jsonObj.put("customize_adPositionId","");
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Ignored before Init; afterwards the suffix is applied from the next getData call.
     */
    public static void setAdPage(String mAdPage) {
        if (mNativeBannerEventsEvents != null) {
            NativeBannerEvents.mAdPage = mAdPage;
        }
    }
    /**
     * Public here, so outside callers can read a record, but each call also rewrites Data. For
     * example, mAdPage "_shop" and Event 142 give style "native_banner_shop" and event_id 142.
     */
    public static String getData(int Event) {
        try {
            JSONObject jsonObj = new JSONObject(Data);
            jsonObj.put("costomize_style","native_banner"+mAdPage);
            jsonObj.put("event_id", Event);
            Data = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Data;
    }
}
