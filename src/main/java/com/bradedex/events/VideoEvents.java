/*
 * Reports request, show and click events for video ads to the user center through EventsReported,
 * keeping its payload in static fields. Init stores the channel and activity once and builds a
 * JSON payload from AppAllocation values, the channel and a style of "video" followed by the
 * current ad page. setAdPage rebuilds that payload, and each report method stamps its event id
 * (142, 143 or 144) into it before sending.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

//视频
public class VideoEvents {
    private static String TAG = "LIBADS_" + VideoEvents.class.getName ();
    private static VideoEvents mVideoEventsEvents = null;
    private static String mChannel= "";
    private static String Data="";
    private static String mAdPage="";
    private static Activity mActivity;

    private VideoEvents() {
        buildData();
    }

    /**
     * Assigns the channel and activity before constructing, since the constructor calls buildData,
     * which reads both. Only the first call has any effect; later calls return the same instance.
     */
    public static VideoEvents Init(String Channel, Activity activity) {
        if  (mVideoEventsEvents==null) {
            mChannel= Channel;
            mActivity = activity;
            mVideoEventsEvents = new VideoEvents ();
        }
        return mVideoEventsEvents;
    }

    /**
     * The report methods are static and read the static Data, which is only filled once Init has
     * run buildData, so Init has to come first.
     */
    public static void Request() {
        Log.e (TAG, "发送请求数据到用户中心:" + getData ( 142));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 142));
    }

    public static void ShowSuccessful() {
        Log.e (TAG, "发送展示数据到用户中心:" + getData ( 143));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 143));
    }

    public static void Click() {
        Log.e (TAG, "发送点击事件数据到用户中心:" + getData ( 144));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 144));
    }

    private static void buildData() {
        try {
            JSONObject jsonObject = new JSONObject ();
            jsonObject.put ("customize_appid", AppAllocation.Init ( mActivity ).GetAppid ());
            jsonObject.put ("costomize_ad_position_id",
                    AppAllocation.Init ( mActivity ).GetPlatformId ());
            jsonObject.put ("costomize_ad_vertising",mChannel);
            // mAdPage is read here, when the singleton is built and again each time setAdPage
            // sets a page, so the style value follows the latest page.
            jsonObject.put ("costomize_style", "video"+mAdPage);
            jsonObject.put ("customize_adPositionId", "");
            Data = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Does nothing before Init, so a page set earlier is not kept. After Init it rebuilds Data
     * from scratch, which drops event_id until the next getData writes it again; for example,
     * setting page "_a" makes the style "video_a".
     */
    public static void setAdPage(String AdPage){
        if(mVideoEventsEvents!=null) {
            mAdPage = AdPage;
            buildData();
        }
    }
    /**
     * Sets event_id in the stored payload and keeps the result, so it replaces the previous id. If
     * Data fails to parse, the stack trace is printed and Data comes back unchanged.
     */
    private static String getData( int event_id) {
        try {
            JSONObject jsonObject = new JSONObject(Data);
            jsonObject.put ("event_id", event_id);
            Data = jsonObject.toString ();
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        return Data;
    }

}
