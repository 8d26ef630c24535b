/*
 * Reports request, show and click events for one ad style to the user center through
 * EventsReported. Init creates one shared instance, and its constructor builds a base JSON payload
 * from the AppAllocation app id and platform id plus the channel. Each report method then writes
 * its event id into that payload and sends it: Request sends 142, ShowSuccessful 143 and Click
 * 144.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

//信息流和开屏
public class NativeSplashEvents {
    private static String TAG = "LIBADS_" + NativeSplashEvents.class.getName ();
    private static NativeSplashEvents mVideoEventsEvents = null;
    private static String mChannel= "";
    private static Activity mActivity;
    private String Data = "";

    private NativeSplashEvents() {
        buildData();
    }

    /**
     * Only the first call stores the channel and activity and creates the instance; later calls
     * return that instance and ignore their arguments. The statics are assigned before the
     * constructor runs because buildData reads them.
     */
    public static NativeSplashEvents Init(String Channel, Activity activity) {
        if (mVideoEventsEvents == null) {
            mChannel= Channel;
            mActivity = activity;
            mVideoEventsEvents = new NativeSplashEvents ();
        }
        return mVideoEventsEvents;
    }

    public void Request() {
        // getData runs twice here, once for the log and once for the send, and both return the
        // same text because event_id is overwritten with the same value.
        Log.e (TAG, "发送请求数据到用户中心:" + getData ( 142));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 142));
    }

    public void ShowSuccessful() {
        Log.e (TAG, "发送展示数据到用户中心:" + getData ( 143));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 143));
    }

    public void Click() {
        Log.e (TAG, "发送点击事件数据到用户中心:" + getData ( 144));
        EventsReported.Init ( mActivity ).EventsReportedData (getData ( 144));
    }

    private void buildData() {
        try {
            JSONObject jsonObject = new JSONObject ();
            jsonObject.put ("customize_appid", AppAllocation.Init ( mActivity ).GetAppid ());
            jsonObject.put ("costomize_ad_position_id",
                    AppAllocation.Init ( mActivity ).GetPlatformId ());
            jsonObject.put ("costomize_ad_vertising",mChannel);
            jsonObject.put ("costomize_style", "native_splash_kp3002");
            jsonObject.put ("customize_adPositionId", "");
            Data = jsonObject.toString ();
        } catch (JSONException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Parses the stored payload, sets event_id and saves the result back into Data, so each report
     * replaces the id left by the previous one instead of adding another. If Data cannot be
     * parsed, the exception is printed and Data is returned unchanged.
     */
    private String getData(int event_id) {
        try {
            JSONObject jsonObject = new JSONObject ( Data );
            jsonObject.put ("event_id", event_id);
            Data = jsonObject.toString ();
        } catch (JSONException e) {
            e.printStackTrace ();
        }
        return Data;
    }
}
