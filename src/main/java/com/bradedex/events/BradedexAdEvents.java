/*
 * Reports ad lifecycle steps (request, load success, show and click), each under its own event id,
 * through Initialization.adCustomizeEvent. Each instance keeps a JSON string seeded with the ad
 * source name and an empty position id. Before every report it adds the ad type as the style and
 * the position taken from the static page value shared by all instances, then sends that JSON. If
 * setAdPage has not been called, the position key is removed, because putting null drops it.
 */
package com.bradedex.events;

import com.quanorix.Initialization;

import org.json.JSONException;
import org.json.JSONObject;

public class BradedexAdEvents implements BradedexAdEventsListener {
    private static String TAG = "LIBADS_" + BradedexAdEvents.class.getName();

    /*
    广告请求事件,广告加载成功事件,广告展示事件,广告点击事件
     */
    protected static final int AD_REQUEST_EVENTID = 142;
    protected static final int AD_LOAD_SUCCESS_EVENTID = 191;
    protected static final int AD_SHOW_SUCCESS_EVENTID = 143;
    protected static final int AD_CLICKED_EVENTID = 144;

    //广告位的类型
    private String mAdType = null;
    //拼装数据
    private String mData = null;
    /**
     * Static, so one setAdPage call changes the position reported by every instance, including
     * those created earlier.
     */
    private static String mAdPage;

    public BradedexAdEvents(String ad_vertising,String adtype) {
        mData = getDate(ad_vertising);
        mAdType = adtype;
    }

    @Override
    public void adRequest() {
        updateEvents(AD_REQUEST_EVENTID);
    }

    @Override
    public void adLoadSuccess() {
        updateEvents(AD_LOAD_SUCCESS_EVENTID);
    }

    @Override
    public void adShowSuccess() {
        updateEvents(AD_SHOW_SUCCESS_EVENTID);
    }

    @Override
    public void adClicked() {
        updateEvents(AD_CLICKED_EVENTID);
    }

    public static void setAdPage(String adpage){
        mAdPage = adpage;
    }

    /**
     * Parses and overwrites mData on every call, so keys persist between reports. For example,
     * source "x" with style "banner" and page "p1" becomes
     * {"costomize_ad_position_id":"p1","costomize_ad_vertising":"x","costomize_style":"banner"}.
     * If parsing fails, mData is returned unchanged.
     */
    public String updateData(String style){
        try {
            JSONObject jsonObject = new JSONObject(mData);
            jsonObject.put("costomize_style",style);
            jsonObject.put("costomize_ad_position_id",mAdPage);
            mData = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mData;
    }

    protected void updateEvents(int message){
        updateData(mAdType);
        // Sends the field that updateData has just rewritten, not a separately built copy.
        Initialization.adCustomizeEvent(message,mData);
    }


    /**
     *
     * @param adVertising
     * vivo:vivo bradedex:bradedex xiaomi:xiaomi huawei:huawei oppo:oppo meizu:meizu
     * baidu:baidu Sdk360:Sdk360 Sdk4399:Sdk4399
     */
    protected static String getDate(String adVertising){
        // Stays empty if building the JSON throws; updateData then cannot parse it, and "" is what
        // gets reported.
        String data="";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("costomize_ad_position_id","");
            jsonObject.put("costomize_ad_vertising",adVertising);
            data =jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
