/*
 * Reads the iap.cfg asset as a JSON array and turns each element into an entry keyed by its "id",
 * holding the price, the name and the per-store ids. loadIAPFromAssets() returns the raw text, or
 * an empty string when the asset cannot be read. getPriceList() parses that text and always
 * returns a map, which is empty or partial if parsing fails.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtenix.funnetworks.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPSample {
    /**
     * If open() fails, in stays null, so available() throws NullPointerException, which the outer
     * catch of Throwable swallows, leaving json empty.
     */
    private static String loadIAPFromAssets(Context cxt) {
        String json = "";
        try {
            InputStream in = null;
            try {
                in = cxt.getAssets().open("iap.cfg");
            } catch (IOException e1) {
                e1.printStackTrace();

            }
            try {
                // available() is taken as the whole asset size, one read() fills the buffer, and
                // the bytes are decoded as UTF-8.
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                json = new String(buffer, "UTF-8");
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        } catch (Throwable t) {

        }

        return json;
    }

    public static Map<String, Map<String, String>> getPriceList(Activity a) {
        HashMap<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        try {

            String iap = loadIAPFromAssets(a);
            Logger.error("kael", "IAPSample json form asstes: " + iap);
            // Empty text makes this throw JSONException, which leaves the map empty.
            JSONArray jArray = new JSONArray(iap);

            for (int i = 0; i < jArray.length(); i++) {
                Map<String, String> aInerMap = new HashMap<String, String>();
                JSONObject item = jArray.getJSONObject(i);
                // Every key read here is required: a missing one makes getString throw and ends
                // the loop, keeping only the earlier items.
                String key = item.getString("id");
                String price = jArray.getJSONObject(i).getString("price");
                String name = jArray.getJSONObject(i).getString("name");
                String miId = jArray.getJSONObject(i).getString("miId");
                String bdId = jArray.getJSONObject(i).getString("bdId");
                String lenovoId = jArray.getJSONObject(i).getString("lenovoId");
                String sms_id = jArray.getJSONObject(i).getString("sms_id");
                String migu_id = jArray.getJSONObject(i).getString("migu_id");
                String unipay_id = jArray.getJSONObject(i).getString("unipay_id");
                String egame_id = jArray.getJSONObject(i).getString("egame_id");
                String huaweiId = jArray.getJSONObject(i).getString("huaweiId");

                aInerMap.put("price", price);
                aInerMap.put("name", name);
                aInerMap.put("miId", miId);
                aInerMap.put("bdId", bdId);
                aInerMap.put("lenovoId", lenovoId);
                aInerMap.put("sms_id", sms_id);
                aInerMap.put("migu_id", migu_id);
                aInerMap.put("unipay_id", unipay_id);
                aInerMap.put("egame_id", egame_id);
                aInerMap.put("huaweiId", huaweiId);
                // mm_id is optional, and a text search over the serialised object decides whether
                // to read it.
                if (jArray.getJSONObject(i).toString().contains("mm_id")) {
                    String mm_id = jArray.getJSONObject(i).getString("mm_id");
                    aInerMap.put("mm_id", mm_id);
                }

                // A repeated id replaces the earlier entry.
                map.put(key, aInerMap);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("kael", "IAPSample Exception in getPriceList: " + e);
        }

        Log.e("kael", "IAPSample the priceList map: " + map.toString());
        return map;
    }
}
