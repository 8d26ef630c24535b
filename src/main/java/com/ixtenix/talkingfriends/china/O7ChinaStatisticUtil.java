/*
 * Classifies product ids by substring and posts signed purchase receipts to a REST endpoint.
 * statisticReport checks the static disable flag and the required params. It builds a query
 * carrying a SHA-1 of the user id, the timestamp and a salt, maps the PurchaseState to a status
 * string, and POSTs a JSON body, trying at most three times. A 200 or 400 result is announced on
 * the UI thread through the EventBus. disableStatistic and enableStatistic toggle one static flag
 * that every caller shares.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class O7ChinaStatisticUtil {
    private static final String TAG = O7ChinaStatisticUtil.class.getName();

    /**
     * The first matching substring returns false. For example, "coins_pack" is consumable, and so
     * is "unlimited_coins" because it contains an underscore, while "unlimited" alone or any id
     * containing "subscription" is not. Matching is case-sensitive.
     */
    public static boolean isConsumable(final String itemId) {
        if (isSubscription(itemId)) {
            return false;
        } else if (itemId.contains("infinite")) {
            return false;
        } else if (itemId.contains("unlock")) {
            return false;
        } else if (itemId.contains("upgrade")) {
            return false;
        } else if (itemId.contains("character")) {
            return false;
        } else if (itemId.contains("double")) {
            return false;
        } else if (itemId.contains("puzzles")) {
            return false;
        } else if (itemId.contains("unlimited") && !itemId.contains("_")) {
            return false;
        } else if (itemId.contains("build")) {
            return false;
        } else if (itemId.contains("removeads")) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isSubscription(final String itemId) {
        return itemId.contains("subscription");
    }

    /**
     * Shared by all callers in the process; while true, statisticReport skips the network
     * entirely.
     */
    private static boolean disableReport = false;

    public static void disableStatistic() {
        disableReport = true;
    }

    public static void enableStatistic() {
        disableReport = false;
    }

    /**
     * Only key presence is checked, so a key mapped to null or an empty string still passes.
     */
    public static boolean isDataProcessable(HashMap<String, String> params) {
        if (!params.containsKey("itemId")) {
            return false;
        }
        if (!params.containsKey("userId")) {
            return false;
        }
        if (!params.containsKey("purchaseToken")) {
            return false;
        }
        if (!params.containsKey("price")) {
            return false;
        }
        if (!params.containsKey("currency")) {
            return false;
        }
        return true;
    }

    public static int statisticReport(final Activity activity, final EventBus eventBus, HashMap<String, String> params, final PurchaseState purchaseState) {

        // Disabled reporting returns 200 as though accepted, but it fires no events.
        if (disableReport) {
            return 200;
        }

        if (!isDataProcessable(params)) {
            // The same -1 is returned when no response code could be read, so callers cannot tell
            // the two apart.
            return -1;
        }

        final String itemId = params.get("itemId");
        final String userId = params.get("userId");
        final String purchaseToken = params.get("purchaseToken");
        final String price = params.get("price");
        final String currency = params.get("currency");

        final String packageName = activity.getPackageName();
        final long time = System.currentTimeMillis();
        // The time is epoch milliseconds appended as decimal text, so user "u1" at time 1000
        // hashes "u11000" followed by the salt. The same value goes into the t param and the JSON
        // timestamp.
        final String sha1 = Util.SHA1(userId + time + "YOUR_RECEIPT_SIGNING_SALT");

        String baseUrl = "https://receipts.example/rest/receipts/v2/users";
        // When the dev backend marker file exists, the base URL is rewritten for that backend.
        if (FunNetworks.getDevBackendMarker().exists()) {
            baseUrl = FunNetworks.devMarkerReplaceUrl(baseUrl);
        }

        String query = "?aId=" + packageName;
        // Only userId and the version name are URL-encoded here; the other values, including the
        // optional ones below, are appended as they are.
        query += "&u=" + URLEncoder.encode(userId);
        query += "&s=" + sha1;
        query += "&t=" + time;
        query += "&aV=" + URLEncoder.encode(Util.getVersionName(activity));
        query += "&lV=" + AppConfig.getSabretoothVersion();
        query += "&p=" + FunNetworks.getPlatformUrlPath();
        // The raw offset in seconds excludes daylight saving: a UTC+8 zone gives 28800.
        query += "&tZO=" + (TimeZone.getDefault().getRawOffset() / 1000);
        query += "&lC=" + Util.getO7LanguageCodeParam();

        if (params.containsKey("accountId")) {
            query += "&acId=" + params.get("accountId");
        }
        if (params.containsKey("osVersion")) {
            query += "&oV=" + params.get("osVersion");
        }
        if (params.containsKey("deviceModel")) {
            query += "&dM=" + params.get("deviceModel");
        }
        final String url = FunNetworks.replaceApps2Maybe(baseUrl, activity) + query;
        Logger.debug(TAG, "O7 statistic url: " + url);

        final Map<String, String> headers = new TreeMap<String, String>();
        headers.put("Content-Type", "application/json");

        String tStatus;
        // Any other state sends an empty pS value.
        switch (purchaseState) {
            case PURCHASED:
                tStatus = "VALID";
                break;
            case ERROR:
                tStatus = "INVALID";
                break;
            case CANCELED:
                tStatus = "CANCELED";
                break;
            default:
                tStatus = "";
        }

        final JSONObject requestData = new JSONObject();
        try {
            requestData.put("id", purchaseToken);
            requestData.put("appId", packageName);
            requestData.put("productId", itemId);
            requestData.put("timestamp", time);
            requestData.put("currency", currency);
            requestData.put("price", price);
            requestData.put("pS", tStatus);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // retry while there is no response code or the service is unavailable
        final int MAX_STATISTIC_RETRY = 3;
        int tryCount = 0;
        int result = -1;
        do {
            tryCount++;
            Logger.debug(TAG, "statistic report try #" + tryCount);
            try {
                final JSONObject json = RESTClient.getJSONObject(url, requestData.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), false, headers);
                Logger.debug(TAG, "O7 statistic report, json data " + json);
                // A failed request or a missing responseCode leaves result unchanged, so an
                // exception after a 503 still counts as 503 and is retried. After three attempts
                // the last value is returned.
                result = json.getInt("responseCode");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while ((result == -1 || result == 503) && (tryCount < MAX_STATISTIC_RETRY));

        Logger.debug(TAG, "statistic report result: " + result);

        // Only 200 and 400 notify. A 200 fires -203 with true and then -204 with the item id,
        // while a 400 fires -203 with false. Other codes, including -1 and a final 503, are only
        // returned.
        if (result == 200 || result == 400) {
            final int responseCode = result;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    eventBus.fireEvent(-203, responseCode == 200);
                    if (responseCode == 200) {
                        eventBus.fireEvent(-204, itemId);
                    }
                }
            });
        }
        return result;
    }
}
