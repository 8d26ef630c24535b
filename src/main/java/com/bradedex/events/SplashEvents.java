/*
 * Sends request, show and click events for the splash ad style to the user center via
 * EventsReported. Init builds one shared instance whose constructor assembles a base JSON payload
 * from AppAllocation values and the channel. Each report method then sets event_id in that payload
 * and sends the resulting text: Request uses 142, ShowSuccessful 143 and Click 144.
 */
package com.bradedex.events;

import android.app.Activity;
import android.util.Log;

import com.bradedex.demand.AppAllocation;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashEvents {
    private static String TAG = "LIBADS_" + SplashEvents.class.getName ();
    private static SplashEvents mVideoEventsEvents = null;
    private static String mChannel= "";
    private static Activity mActivity;
    private String Data = "";

    private SplashEvents() {
        buildData();
    }

    /**
     * The channel and activity are captured only on the first call, before the constructor reads
     * them in buildData. Later calls hand back the existing instance and their arguments have no
     * effect.
     */
    public static SplashEvents Init(String Channel, Activity activity) {
        if (mVideoEventsEvents == null) {
            mChannel= Channel;
            mActivity = activity;
            mVideoEventsEvents = new SplashEvents ();
        }
        return mVideoEventsEvents;
    }

    public void Request() {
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
            // This fixed style string is the only payload value that is not taken from the channel
            // or AppAllocation.
            jsonObject.put ("costomize_style", "splash_kp3001");
            jsonObject.put ("customize_adPositionId", "");
            Data = jsonObject.toString ();
        } catch (JSONException e) {
            e.printStackTrace ();
        }
    }

    /**
     * Stores the payload back into Data with event_id set, so repeated reports overwrite one key
     * rather than growing the JSON. A parse failure is printed and the previous Data is returned
     * as it was.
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
