package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.InvalidResponseCodeException;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and stores the grid, the server configuration, and keeps the ordered list of backend
 * hosts in hpl.
 */
public class GridManager {

    public static final String TAG;

    private static ArrayList<String> hplROW;
    private static ArrayList<String> hplCN;
    public static int vc;
    private static boolean gridSuccess;
    private static ArrayList<String> hpl;
    private static String hplList;
    private static JSONObject SDLjson;
    private static boolean china;

    private static BigQueryTracker bqTracker;

    private static volatile boolean isDownloading;

    private static String adJsonString;
    private static String extJsonString;

    private static String iapuPacksJsonString;
    private static String cdnItemsConfigurationJsonString;

    private static String updateBanner;

    protected static String[] gridPutStringParams;
    protected static String[] gridPutStringParamsApps;
    protected static String[] gridPutStringContainsRemoveParams;
    protected static String[] gridPutStringContainsRemoveParamsApps2;
    private static JSONObject customPostJSON;
    private static String interstitialTimeout;
    private static String rewardedClipsCaps;

    /**
     * Downloads the grid from the first host that answers, stores its fields in the "prefs"
     * preferences and files, updates the host list, then notifies the callbacks. It returns false
     * without doing anything while no uid is available. Otherwise it returns the result of
     * handleUDIDchange, and a true result skips the success callbacks and the ad provider setup.
     */
    public static boolean downloadGridData(AdProvidersCallback adProviderscCallback, VideoAdProvidersCallback videoAdProvidersCallback,
                                           final GridSetup gridSetup, final OnGridDownloadedCallback onGridDownloadedCallback,
                                           final OnGridErrorCallback onGridErrorCallback, final Activity activity,
                                           String host, Runnable endRunnable, GridRefreshReason refreshReason) {

        boolean callOnGridErrorCallback = false;

        boolean uidExists = FunNetworks.isUidAvailable();
        Logger.debug(TAG, "downloadGridData; uid exists: %s", uidExists);

        if (!uidExists) {
            Logger.debug(TAG, "Not fetching grid yet; uid null");
            return false;
        }

        // This is set before the request and reset only after the success path has stored
        // everything.
        isDownloading = true;

        if (onGridDownloadedCallback != null) {
            onGridDownloadedCallback.loadingStarted();
        }

        final List<String> imageUrls = new LinkedList<>();

        final SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);

        JSONObject grid = new JSONObject();
        try {
            // The shared template is copied through its string form, so the fields added here do
            // not change customPostJSON. If copying fails, an empty object is sent.
            grid = new JSONObject(customPostJSON.toString());
            grid.put("iAs", Util.getIasJSONArray(activity));
            grid.put("aMR", Util.getReferrer(activity));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        JSONObject userData = new JSONObject();

        if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
            activity.getSharedPreferences("FB_SHARED_PREFS_01", 0);

            try {
                int aGBY = getYearOfBirth(activity);
                // A negative year or gender is not sent.
                if (aGBY >= 0) {
                    userData.put("aGBY", aGBY);
                }

                int aGG = getAgeGateGender(activity);
                if (aGG > -1) {
                    userData.put("aGG", aGG);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        try {

            userData.put("sB", FunNetworks.isSubscriptionBundleEnabled());

            if (CountryManager.isCountryCodeOverrideEnabled(activity)
                    && !TextUtils.isEmpty(CountryManager.getCountryCode(activity))) {
                userData.put("cC", CountryManager.getCountryCode(activity));
            }

            // uD is added to the request only when it has at least one field.
            if (userData.length() > 0) {
                grid.put("uD", userData);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JSONObject pushState = new JSONObject();
        try {
            final String fcmToken = PushHandler.getFirebasePushNotificationToken(activity);
            pushState.put("s", PushHandler.isUserOptedInPushNotifications(activity));
            pushState.put("t", "FCM|" + fcmToken);

            // The push state is sent only when a token exists.
            if (fcmToken != null) {
                grid.put("gPS", pushState);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error creating pushState JSON object", e);
        }

        String additionalInfo = grid.toString();

        Logger.debug("==077==", "postBody = %s", additionalInfo);
        JSONObject jsonResponse = null;
        Map<String, String> headerFieldsMap = new TreeMap<String, String>();
        headerFieldsMap.put("Content-Type", "application/json");

        SharedPreferences.Editor editor = preferences.edit();

        // With the devel configuration, the news timestamp sent is always 0.
        long gts = 0;
        if (!DebugUtils.useDevelBeConfiguration()) {
            gts = preferences.getLong("newsTs", 0);
        }

        gridSuccess = false;

        boolean online = Util.isOnline(activity);
        StringBuilder response = new StringBuilder();
        // The UDIDs are taken before the request so handleUDIDchange can compare them with the
        // response.
        Pair<String, String> udid = new Pair<>(Util.getUDID(activity, false), Util.getUDID(activity, true));

        long lastGridDownload = 0;

        lastGridDownload = preferences.getLong("lastGridDownload", 0);

        String gridHost = FunNetworks.getBaseUrl(activity);
        hplList = FunNetworks.getHplList(activity);
        boolean devServer = FunNetworks.useDevelServer();
        if (devServer) {
            hpl.clear();
            hpl.add("devel.backend.example");
            Logger.debug("Grid", "Dev backend enabled");
            FunNetworks.setEventsUrl(activity, "devel.backend.example/rest/data/1/events");
        } else {
            int storedVC = FunNetworks.getVC(activity);
            // Both values at zero mean no grid was ever downloaded and no version code was stored,
            // so the built-in list for the region is used.
            if (lastGridDownload == 0 && storedVC == 0) {
                // first run
                Logger.debug("Grid", "First run");
                if (china) { // china
                    hpl.clear();
                    hpl = new ArrayList<>(hplCN);
                } else { // rest of the world
                    hpl.clear();
                    hpl = new ArrayList<>(hplROW);
                }
            } else if (vc == storedVC) {
                hplList = FunNetworks.getHplList(activity);
                // A stored list with a single entry that is the devel host means the devel backend
                // was on last time and is now off. The built-in regional list replaces it.
                if (!hplList.contains(",") && hplList.contains("devel.backend.example")) { // dev BE is off
                    hpl.clear();
                    if (china) { // china
                        hpl = new ArrayList<>(hplCN);
                        Logger.debug("Grid", "Dev BE turned off, using CN");
                    } else { // rest of the world
                        hpl = new ArrayList<>(hplROW);
                        Logger.debug("Grid", "Dev BE turned off, using ROW");
                    }
                } else {
                    // old hpl list
                    Logger.debug("Grid", "App not updated, old grid: %s", hplList);

                    hpl.clear();
                    // The stored list is the comma-joined form written at the end of a successful
                    // download, so splitting it restores the same order of hosts.
                    String[] hosts = hplList.split(",");
                    Collections.addAll(hpl, hosts);
                }
            } else { // version code has changed
                // After a version change the ROW list is used whether or not china is set.
                hpl.clear();
                hpl = new ArrayList<>(hplROW);
            }
        }

        // each host is tried twice
        for (int i = 0; i < hpl.size() * 2; i++) {
            Logger.debug("Grid", "hpl size: %s", hpl.size());

            int hostIndex = (int) Math.floor(i / 2);
            String hostName = hpl.get(hostIndex);

            try {
                String url = FunNetworks.getGridUrl(lastGridDownload, gts, hostName, activity, false,
                        host, refreshReason);

                if (online) {
                    logPromoNewsBqEvent(activity, "data-download-start", null, hostName);
                }

                jsonResponse =
                        RESTClient.getJSONObject(url, additionalInfo, RESTClient.RequestType.POST, FunNetworks.getUserAgent(),
                                response, false, headerFieldsMap, true);

                // The host that answered becomes the stored base url and vc is saved right away,
                // before the response is parsed. A later parse failure still leaves this host
                // selected.
                FunNetworks.setBaseUrl(activity, hostName);
                gridHost = hostName;
                FunNetworks.setVC(activity, vc);
                Logger.debug("Grid", "%s is selected", gridHost);

                break;
            } catch (InvalidResponseCodeException e) {
                if (online) {
                    logGridError(activity, "data-download-error", e, hostName);
                }
                int code = e.getResponseCode();
                // A 4xx answer ends the whole loop, not just this host, so jsonResponse stays null
                // and the download fails below. Other exceptions fall through to the next attempt.
                if (code >= 400 && code < 500) { // do not try other BEs for client side errors 4xx
                    break;
                }
            } catch (JSONException e) {
                if (online) {
                    logGridError(activity, "data-parse-error", e, hostName);
                }
            } catch (Exception e) {
                if (online) {
                    logGridError(activity, "data-download-error", e, hostName);
                }
            }
        }

        try {
            // This is reached when every attempt failed or a 4xx stopped the loop. The exception
            // goes to the outer catch, which posts its message to onGridErrorCallback on the UI
            // thread, and no stored preference changes because editor.apply is never reached.
            if (jsonResponse == null) {
                throw new Exception("Grid could not be downloaded from GAE" + "");
            }

            if (jsonResponse.has("gts")) {
                long gts2 = jsonResponse.getLong("gts");

                editor.putLong("gts", gts2);

                setGts(gts2);
            }

            if (online) {
                logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity),
                        false, true, false);
            }

            // This is set before the fields are stored, so it stays true even if a later step
            // throws.
            gridSuccess = true;
            for (String s : gridPutStringParams) {
                putString(editor, gridHost, jsonResponse, s, activity);
            }

            for (String s : gridPutStringParamsApps) {
                putString(editor, gridHost, jsonResponse, s, true, activity);
            }

            for (String s : gridPutStringContainsRemoveParams) {
                putStringContainsRemove(preferences, editor, gridHost, jsonResponse, s, activity);
            }

            for (String s : gridPutStringContainsRemoveParamsApps2) {
                putStringContainsRemove(preferences, editor, gridHost, jsonResponse, s, true, activity);
            }

            // The value is stored under a key suffixed with the app version code, e.g. version 120
            // gives "updateUrl120".
            putStringContainsRemove(preferences, editor, gridHost, jsonResponse, "updateUrl",
                    "updateUrl" + Util.getVersionCode(activity), true, activity);

            if (jsonResponse.has("sDL")) {
                if (!FunNetworks.useDevelServer()) {
                    try {
                        Logger.debug("Grid", "Generating new hpl list");
                        SDLjson = jsonResponse.getJSONObject("sDL");

                        JSONArray bUsArray = new JSONArray();
                        try {
                            bUsArray = SDLjson.getJSONArray("bUs");
                        } catch (JSONException e) { // bUs given as a single string
                            bUsArray.put(SDLjson.getString("bUs"));
                        }
                        // Hosts from the server come first in their given order. The built-in
                        // regional hosts not already present are appended after them, so ["b","x"]
                        // merged with ROW ["a","b"] gives ["b","x","a"]. An empty array leaves hpl
                        // as it was.
                        if (bUsArray.length() != 0) {
                            hpl.clear();
                            hplList = "";
                            for (int i = 0; i < bUsArray.length(); i++) {
                                hpl.add(i, String.valueOf(bUsArray.get(i)));
                            }

                            if (china) { // china
                                for (int i = 0; i < hplCN.size(); i++) {
                                    if (!hpl.contains(hplCN.get(i))) {
                                        hpl.add(hplCN.get(i));
                                    }
                                }
                            } else { // rest of the world
                                for (int i = 0; i < hplROW.size(); i++) {
                                    if (!hpl.contains(hplROW.get(i))) {
                                        hpl.add(hplROW.get(i));
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.debug(TAG, "hpl list error");
                        hpl.clear();
                        hpl = new ArrayList<>(hplROW);
                        e.printStackTrace();
                    }
                }

                String url = "";
                try {

                    // When the devel server is on, the block above is skipped and SDLjson can
                    // still hold the object from an earlier download. It is read from this
                    // response only when it is null.
                    if (SDLjson == null) {
                        SDLjson = jsonResponse.getJSONObject("sDL");
                    }
                    if (SDLjson.has("eUs")) {
                        try {
                            JSONArray eUsArray =
                                    SDLjson.getJSONArray("eUs");
                            // Only the first entry of the array is used as the events url.
                            url = String.valueOf(eUsArray.get(0));

                        } catch (JSONException e) { // eUs given as a single string
                            url = SDLjson.getString("eUs");
                        }
                    } else {

                        // If there is no eUs, the events url is derived from the current base url,
                        // which is the host selected above, e.g. "host" gives
                        // "host/rest/data/1/events".
                        url =
                                FunNetworks.useDevelServer() ? "devel.backend.example/rest/data/1/events"
                                        : FunNetworks.getBaseUrl(activity) + "/rest/data/1/events";
                    }

                } catch (JSONException e) {
                    Logger.debug(TAG, "events url override error");

                    url = FunNetworks.getBaseUrl(activity) + "/rest/data/1/events";
                    e.printStackTrace();
                }
                FunNetworks.setEventsUrl(activity, url);

                url = "";
                try {

                    if (SDLjson == null) {
                        SDLjson = jsonResponse.getJSONObject("sDL");
                    }
                    if (SDLjson.has("aBUs")) {
                        try {
                            JSONArray aBUsArray =
                                    SDLjson.getJSONArray("aBUs");
                            url = String.valueOf(aBUsArray.get(0));

                        } catch (JSONException e) { // aBUs given as a single string
                            url = SDLjson.getString("aBUs");
                        }
                    } else {

                        url = FunNetworks.getBaseUrl(activity);
                    }

                } catch (JSONException e) {
                    Logger.debug(TAG, "appbase url override error");

                    url = FunNetworks.getBaseUrl(activity);
                    e.printStackTrace();
                }
                FunNetworks.setAppBaseUrl(activity, url);

                url = "";
                try {

                    if (SDLjson == null) {
                        SDLjson = jsonResponse.getJSONObject("sDL");
                    }
                    if (SDLjson.has("mBUs")) {
                        try {
                            JSONArray aBUsArray =
                                    SDLjson.getJSONArray("mBUs");
                            url = String.valueOf(aBUsArray.get(0));

                        } catch (JSONException e) { // mBUs given as a single string
                            url = SDLjson.getString("mBUs");
                        }
                    } else {

                        url = FunNetworks.getBaseUrl(activity);
                    }

                } catch (JSONException e) {
                    Logger.debug(TAG, "messengerbus url override error");

                    url = FunNetworks.getBaseUrl(activity);
                    e.printStackTrace();
                }
                FunNetworks.setMessengerBaseUrl(activity, url);
            } else if (!china) {
                hpl = new ArrayList<>(hplROW);
            } else {
                hpl = new ArrayList<>(hplCN);
            }

            // This joins the hosts with commas, e.g. ["a","b"] gives "a,b". The next run splits
            // the stored string back into hpl.
            hplList = "";
            for (int i = 0; i < hpl.size(); i++) {
                if (i == 0) {
                    hplList += hpl.get(i);
                } else {
                    hplList += "," + hpl.get(i);
                }
            }

            Logger.debug("Grid", "New hpl list: %s", hplList);

            FunNetworks.setHplList(activity, hplList);
            FunNetworks.setVC(activity, vc);

            JSONObject dynamicInitialization;
            String displayObstructionsInfoConfigJsonString = null;
            if (jsonResponse.has("dI")) {
                dynamicInitialization = jsonResponse.getJSONObject("dI");

                // display obstructions
                if (dynamicInitialization.has("dOI")) {
                    displayObstructionsInfoConfigJsonString =
                            dynamicInitialization.getString("dOI");
                }
                // dNs is only updated or removed when dI is present. Without dI, the stored dNs is
                // kept.
                if (dynamicInitialization.has("dNs")) {
                    editor.putString("dNs", dynamicInitialization.getString("dNs"));
                } else {
                    editor.remove("dNs");
                }
            }

            // When the server sends no dOI, the stored config is removed and the helper is called
            // with null.
            if (displayObstructionsInfoConfigJsonString != null) {
                editor.putString("displayObstructionsInfoConfigJson",
                        displayObstructionsInfoConfigJsonString);
            } else if (preferences.contains("displayObstructionsInfoConfigJson")) {
                // remove display obstructions config if server did not send any
                editor.remove("displayObstructionsInfoConfigJson");
            }

            DisplayObstructionsHelper
                    .initDisplayObstructionsOnRemoteConfigChange(activity, displayObstructionsInfoConfigJsonString);

            if (jsonResponse.has("uAC")) {
                UserAcquisitionConfiguration.onReceiveNewGrid(
                        jsonResponse.getJSONObject("uAC"),
                        activity.getApplicationContext());
            }

            if (jsonResponse.has("uH")) {
                editor.putString("uH", jsonResponse.getString("uH"));
            } else {
                editor.remove("uH");
            }

            String privacyDataUrl = null;
            if (jsonResponse.has("pC")) {
                JSONObject privData = jsonResponse.getJSONObject("pC");
                if (privData.has("sCCO")) {
                    editor.putBoolean("sCCO", privData.getBoolean("sCCO"));
                } else {
                    // sCCO defaults to true when the server does not send it, with or without pC.
                    editor.putBoolean("sCCO", true);
                }

                if (privData.has("iGC")) {
                    ConsentGrid.onReceiveNewGrid(
                            privData.getJSONObject("iGC"),
                            activity.getApplicationContext());
                    ConsentTool.getInstance(activity.getApplicationContext()).onReceiveNewGrid();
                }

                if (privData.has("pPU")) {
                    privacyDataUrl = privData.getString("pPU");
                    editor.putString("pPU", "" + privacyDataUrl);
                }
            } else {
                editor.putBoolean("sCCO", true);
            }

            if (jsonResponse.has("uD")) {
                JSONObject userDataInit = jsonResponse.getJSONObject("uD");
                if (userDataInit.has("cC")) {
                    editor.putString("cC", userDataInit.getString("cC"));
                }

                if (userDataInit.has("iPU")) {
                    try {
                        editor.putBoolean(
                                "iPU",
                                userDataInit.getBoolean("iPU"));
                    } catch (Exception e) {
                        Logger.warning(TAG, "Unable to save isPayingUserFlag; %s",
                                userDataInit.get("iPU"));
                    }
                } else {
                    // iPU is removed only when uD is present without it. Without uD, the stored
                    // flag is kept.
                    editor.remove("iPU");
                }
            }

            long nextGridTs = 0;
            String nGTs = null;

            if (jsonResponse.has("nextGridTs")) {
                try {
                    nGTs = jsonResponse.getString("nextGridTs");
                    long nextGridTsFromServer = Long.parseLong(nGTs);
                    // only a next grid time more than an hour ahead is kept
                    if (nextGridTsFromServer > System.currentTimeMillis() + 3600000L) {
                        nextGridTs = nextGridTsFromServer;
                        editor.putString("nextGridTs", "" + nextGridTs);
                    } else if (preferences.contains("nextGridTs")) {
                        editor.remove("nextGridTs");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (preferences.contains("nextGridTs")) {
                        editor.remove("nextGridTs");
                    }
                }
            } else if (preferences.contains("nextGridTs")) {
                editor.remove("nextGridTs");
            }

            try {
                if (jsonResponse.has("updateBanner")) {
                    updateBanner = jsonResponse.getJSONObject("updateBanner").toString();
                } else {
                    updateBanner = null;
                }
            } catch (Exception e) {
                updateBanner = null;
            }

            try {
                if (jsonResponse.has("interstitialTimeout")) {
                    interstitialTimeout = jsonResponse.getJSONObject("interstitialTimeout").toString();
                } else {
                    interstitialTimeout = null;
                }
            } catch (Exception e) {
                interstitialTimeout = null;
            }

            if (jsonResponse.has("updateTitle")
                    && jsonResponse.has("updateAction")
                    && jsonResponse.has("updateIcon")) {

                editor.putString("updateTitle", jsonResponse.getString("updateTitle"));
                editor.putString("updateAction", jsonResponse.getString("updateAction"));
                editor.putString("updateIcon", jsonResponse.getString("updateIcon"));
            } else {
                if (preferences.contains("updateTitle")) {
                    editor.remove("updateTitle");
                }
                if (preferences.contains("updateAction")) {
                    editor.remove("updateAction");
                }
                if (preferences.contains("updateIcon")) {
                    editor.remove("updateIcon");
                }
            }

            // The previous experimentId is copied before the ga block below overwrites or removes
            // it. Reads from preferences still see the values from before this download, because
            // the editor is not applied yet.
            editor.putString("oldExperimentId",
                    preferences.getString("experimentId", ""));

            if (jsonResponse.has("ga")) {
                JSONObject ga = jsonResponse.getJSONObject("ga");

                putStringContainsRemove(preferences, editor, gridHost, ga, "sampled", activity);
                putStringContainsRemove(preferences, editor, gridHost, ga, "trackAll", activity);
                putStringContainsRemove(preferences, editor, gridHost, ga, "experimentId", activity);
                putStringContainsRemove(preferences, editor, gridHost, ga, "splitIndex", activity);
                putStringContainsRemove(preferences, editor, gridHost, ga, "sRGA", activity);

            } else {
                if (preferences.contains("sampled")) {
                    editor.remove("sampled");
                }
                if (preferences.contains("trackAll")) {
                    editor.remove("trackAll");
                }
                if (preferences.contains("experimentId")) {
                    editor.remove("experimentId");
                }
                if (preferences.contains("splitIndex")) {
                    editor.remove("splitIndex");
                }
                if (preferences.contains("sRGA")) {
                    editor.remove("sRGA");
                }
            }

            if (jsonResponse.has("ad")) {
                JSONObject ad = jsonResponse.getJSONObject("ad");

                adJsonString = ad.toString();

                if (adJsonString != null) {
                    editor.putString("adJsonString", adJsonString);

                }

                if (ad.has("o7Interstitials")) {
                    editor.putString("o7Interstitials",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ad, "o7Interstitials").toString());
                } else if (preferences.contains("o7Interstitials")) {
                    editor.remove("o7Interstitials");
                }

                // The ad value is used only when there is no top-level interstitialTimeout. It
                // becomes the seconds value as a string.
                if (interstitialTimeout == null && ad.has("adDelayFirstInterstitialCallSec")) {
                    try {
                        interstitialTimeout = "" + ad.getInt("adDelayFirstInterstitialCallSec");
                    } catch (Exception e) {
                        interstitialTimeout = null;
                    }

                }

                if (ad.has("rewardedClipsCaps")) {
                    try {
                        rewardedClipsCaps = ad
                                .getJSONObject("rewardedClipsCaps").toString();
                    } catch (Exception e) {
                        rewardedClipsCaps = null;
                    }
                } else {
                    rewardedClipsCaps = null;
                }
            } else {
                if (preferences.contains("o7Interstitials")) {
                    editor.remove("o7Interstitials");
                }
                if (preferences.contains("adJsonString")) {
                    editor.remove("adJsonString");
                }
            }

            if (jsonResponse.has("news")) {

                JSONObject news = jsonResponse.getJSONObject("news");

                Logger.warning(TAG, "Got news JSON: %s", news);

                putStringContainsRemove(preferences, editor, gridHost, news, "fullScreenNewsHtmlUrl",
                        true, activity);

                putStringContainsRemove(preferences, editor, gridHost, news, "newsId", true, activity);

                putStringContainsRemove(preferences, editor, gridHost, news, "closeUrl", true, activity);

                putStringContainsRemove(preferences, editor, gridHost, news, "appId", activity);
                putStringContainsRemove(preferences, editor, gridHost, news, "url", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, news, "videoUrl", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, news, "impUrl", true, activity);

                try {
                    editor
                            .putString("requiredConnectivity", news.getString("requiredConnectivity"));
                } catch (Exception e) {
                    editor.putString("requiredConnectivity", "none");
                }

                // The news timestamp is required. If it is missing, getLong throws into the outer
                // catch, the error callback runs, and none of the edits are applied.
                editor.putLong("timestamp", news.getLong("timestamp"));
                editor.putBoolean("shown", false);
                editor.putLong("newsDownloaded", System.currentTimeMillis());
            } else {
                Logger.warning(TAG, "Did not get news JSON!");
            }

            // gridPage is removed on every successful download.
            if (preferences.contains("gridPage")) {
                editor.remove("gridPage");
            }

            if (jsonResponse.has("eAs")) {

                JSONArray eas = new JSONArray();

                JSONArray gridEas =
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "eAs");

                for (int i = 0; i < gridEas.length(); i++) {
                    try {
                        // Only the ids are kept. An entry that is not an object or has no id is
                        // skipped, and the rest are still stored.
                        eas.put(gridEas.getJSONObject(i).getString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                editor.putString("eAs", eas.toString());

            } else if (preferences.contains("eAs")) {
                editor.remove("eAs");
            }

            if (jsonResponse.has("nUB")) {
                JSONObject newsUpdateBanner = jsonResponse.getJSONObject("nUB");

                putStringContainsRemove(preferences, editor, gridHost, newsUpdateBanner, "id",
                        "privacyUpdateVersion", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, newsUpdateBanner, "t",
                        "privacyUpdateTitle", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, newsUpdateBanner, "u",
                        "privacyUpdateUrl", true, activity);

            } else {
                if (preferences.contains("privacyUpdateVersion")) {
                    editor.remove("privacyUpdateVersion");
                }
                if (preferences.contains("privacyUpdateTitle")) {
                    editor.remove("privacyUpdateTitle");
                }
                if (preferences.contains("privacyUpdateUrl")) {
                    editor.remove("privacyUpdateUrl");
                }
            }

            if (jsonResponse.has("grid")) {

                JSONObject grid1 = jsonResponse.getJSONObject("grid");

                Logger.warning(TAG, "Got new grid JSON: %s", grid1);

                putStringContainsRemove(preferences, editor, gridHost, grid1, "fullScreenNewsHtmlUrl",
                        "gridHtmlUrl", true, activity);

                if (grid1.has("buttons")) {
                    JSONArray buttons =
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(grid1, "buttons");

                    editor.putString("buttons", buttons.toString());

                    // collect button image urls, they are cached once the grid is stored
                    for (int i = 0; i < buttons.length(); i++) {

                        // The "60.png" part of each button url is replaced with the size from
                        // resources before the image is cached, e.g. a size of "120" gives
                        // "120.png".
                        imageUrls.add(FunNetworks.replaceApps2Maybe(buttons.getString(i).replace("60.png",
                                activity.getString(R.string.grid_button_size) + ".png"), gridHost, activity));
                    }

                } else // no buttons from grid
                { // remove stored buttons
                    if (preferences.contains("buttons")) {
                        editor.remove("buttons");
                    }
                }

                // The grid timestamp is required the same way. Without it the whole download
                // counts as failed and nothing in the editor is saved.
                editor.putLong("gridTs", grid1.getLong("timestamp"));
                editor.putBoolean("gridCloseAfterClick", grid1.optBoolean("closeAfterClick", true));

                if (grid1.has("bP")) {
                    editor.putString("bP", grid1.getString("bP"));
                } else if (preferences.contains("bP")) {
                    editor.remove("bP");
                }


            } else {
                Logger.warning(TAG, "Did not get new grid JSON!");
                if (preferences.contains("buttons")) {
                    editor.remove("buttons");
                }
            }


            if (jsonResponse.has("adProviderPriority")) {
                editor
                        .putString("adProviderPriority", RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "adProviderPriority")
                                .toString());
            }

            if (jsonResponse.has("videoAdProviders")) {
                editor
                        .putString("videoAdProviders", RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "videoAdProviders")
                                .toString());
            }

            // save appcircle calls option
            if (jsonResponse.has("useAppCircle")) {
                editor.putBoolean("useAppCircle", jsonResponse.getBoolean("useAppCircle"));
            } else if (preferences.contains("useAppCircle")) {
                editor.remove("useAppCircle");
            }

            // save iaps
            if (jsonResponse.has("iapuPacks")) {
                String newPacks =
                        RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "iapuPacks")
                                .toString();

                iapuPacksJsonString = newPacks;

                // The hash covers the packs plus the UDID and is stored next to them. Only
                // iapuPacks is removed when the field is absent, and iapuPacksH is left in place.
                String hash = Util.SHA1(newPacks + Util.getUDID(activity, false));

                editor.putString("iapuPacks", newPacks);

                editor.putString("iapuPacksH", hash);
            } else if (preferences.contains("iapuPacks")) {
                editor.remove("iapuPacks");
            }

            if (jsonResponse.has("songsStores")) {
                try {
                    editor.putString("songsStores",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "songsStores")
                                    .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonResponse.has("storeInventory")) {
                try {
                    JSONObject storeInventory = jsonResponse.getJSONObject("storeInventory");

                    editor.putString("dlBaseUrl",
                            storeInventory.getString("dlBaseUrl"));
                    editor.putInt("addonLimit",
                            storeInventory.getInt("addOnNumberLimit"));
                    if (storeInventory.has("withdrawnAddOnIds")) {
                        editor.putString("addonWithdrawnList",
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory,
                                        "withdrawnAddOnIds").toString());
                    }

                    if (storeInventory.has("additionalBackgrounds")) {
                        editor.putString("additionalBackgrounds",
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory,
                                        "additionalBackgrounds").toString());
                    }

                    if (storeInventory.has("balanceAndStock")) {
                        editor.putString("balanceAndStock",
                                storeInventory.getJSONObject("balanceAndStock").toString());
                    }

                    if (storeInventory.has("categories")) {
                        editor.putString("grid.addOnCategoryList",
                                RESTClient.JSONArrayOrJSONObjectToJSONArray(storeInventory,
                                        "categories").toString());
                    }

                    if (storeInventory.has("addOns")) {
                        String newAddons =
                                RESTClient
                                        .JSONArrayOrJSONObjectToJSONArray(storeInventory, "addOns")
                                        .toString();

                        String hash = Util.SHA1(newAddons + Util.getUDID(activity, false));

                        // The add-on list and its hash are written with storeData, not the editor.
                        // They are kept even if a later step fails and the editor is never
                        // applied.
                        Util.storeData(activity, "grid.addOnList", newAddons);

                        Util.storeData(activity, "grid.addOnListH", hash);
                    }

                    if (storeInventory.has("showCategories")) {
                        editor.putBoolean("storeInventory.showCategories",
                                storeInventory.getBoolean("showCategories"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonResponse.has("cIsCs")) {
                cdnItemsConfigurationJsonString =
                        RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "cIsCs")
                                .toString();

                editor.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
            } else if (preferences.contains("cdnItemsConfigurationJsonString")) {
                editor.remove("cdnItemsConfigurationJsonString");
            }

            if (jsonResponse.has("ext")) {
                JSONObject ext = jsonResponse.getJSONObject("ext");

                extJsonString = ext.toString();

                if (extJsonString != null) {
                    editor.putString("extJsonString", extJsonString);
                }

                putStringContainsRemove(preferences, editor, gridHost, ext, "infoBuyUrl", true, activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "eFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "sFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "iFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "dFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "aFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "cFN", true, activity);
                putStringContainsRemove(preferences, editor, gridHost, ext, "yFN", true, activity);

                if (ext.has("promoVideos")) {
                    editor.putString("promoVideos",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "promoVideos").toString());
                } else if (preferences.contains("promoVideos")) {
                    editor.remove("promoVideos");
                }

                if (ext.has("externalGames")) {
                    editor.putString("externalGames",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "externalGames").toString());
                } else if (preferences.contains("externalGames")) {
                    editor.remove("externalGames");
                }

                if (ext.has("puzzlesPacks")) {
                    editor.putString("puzzlesPacks",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext,
                                    "puzzlesPacks").toString());
                } else if (preferences.contains("puzzlesPacks")) {
                    editor.remove("puzzlesPacks");
                }

                if (ext.has("bundleSpecialOffers")) {
                    editor.putString("bundleSpecialOffers",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "bundleSpecialOffers")
                                    .toString());
                } else if (preferences.contains("bundleSpecialOffers")) {
                    editor.remove("bundleSpecialOffers");
                }

                if (ext.has("climberPrices")) {
                    editor.putString("climberPrices",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "climberPrices").toString());
                } else if (preferences.contains("climberPrices")) {
                    editor.remove("climberPrices");
                }

                if (ext.has("packsOnSale")) {
                    editor.putString("packsOnSale",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "packsOnSale").toString());
                } else if (preferences.contains("packsOnSale")) {
                    editor.remove("packsOnSale");
                }

                if (ext.has("bundleOffers")) {
                    editor.putString("bundleOffers",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "bundleOffers").toString());
                } else if (preferences.contains("bundleOffers")) {
                    editor.remove("bundleOffers");
                }

                if (ext.has("specialOffers")) {
                    editor.putString("specialOffers",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "specialOffers").toString());
                } else if (preferences.contains("specialOffers")) {
                    editor.remove("specialOffers");
                }

                putStringContainsRemove(preferences, editor, gridHost, ext, "maxRewardedAds", false,
                        activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "rewardedAdsTimeFrameInSec",
                        false, activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "bMD", false, activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "mSFM", false, activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "dCI", false, activity);

                putStringContainsRemove(preferences, editor, gridHost, ext, "lRC", false, activity);

                if (ext.has("cDAv")) {
                    editor.putBoolean("cDAv", ext.getBoolean("cDAv"));
                } else if (preferences.contains("cDAv")) {
                    editor.remove("cDAv");
                }

                if (ext.has("cDA")) {
                    editor.putBoolean("cDA", ext.getBoolean("cDA"));
                } else if (preferences.contains("cDA")) {
                    editor.remove("cDA");
                }

                if (ext.has("iUE")) {
                    editor.putBoolean("iUE", ext.getBoolean("iUE"));
                } else if (preferences.contains("iUE")) {
                    editor.remove("iUE");
                }

                if (ext.has("iD")) {
                    editor.putBoolean("iD", ext.getBoolean("iD"));
                } else if (preferences.contains("iD")) {
                    editor.remove("iD");
                }

                if (ext.has("jigtyUrl")) {
                    editor.putString("jigtyUrl",
                            RESTClient.JSONArrayOrJSONObjectToJSONArray(ext, "jigtyUrl").toString());
                } else if (preferences.contains("jigtyUrl")) {
                    editor.remove("jigtyUrl");
                }

                putStringContainsRemove(preferences, editor, gridHost, ext, "puzzlesDownloadBaseUrl",
                        true, activity);

                if (ext.has("fHC")) {
                    try {
                        JSONObject fHC = ext.getJSONObject("fHC");

                        putStringContainsRemove(preferences, editor, gridHost, fHC, "t", "fHC-t", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, fHC, "nCT", "fHC-nCT", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, fHC, "mS", "fHC-mS", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, fHC, "d", "fHC-d", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, fHC, "tS", "fHC-tS", true,
                                activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (preferences.contains("fHC-t")) {
                        editor.remove("fHC-t");
                    }
                    if (preferences.contains("fHC-nCT")) {
                        editor.remove("fHC-nCT");
                    }
                    if (preferences.contains("fHC-mS")) {
                        editor.remove("fHC-mS");
                    }
                    if (preferences.contains("fHC-d")) {
                        editor.remove("fHC-d");
                    }
                    if (preferences.contains("fHC-tS")) {
                        editor.remove("fHC-tS");
                    }
                }

                if (ext.has("lRR")) {
                    try {
                        JSONObject lRR = ext.getJSONObject("lRR");

                        putStringContainsRemove(preferences, editor, gridHost, lRR, "i", "lRR-i", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, lRR, "u", "lRR-u", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, lRR, "c", "lRR-c", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, lRR, "r", "lRR-r", true,
                                activity);

                        putStringContainsRemove(preferences, editor, gridHost, lRR, "d", "lRR-d", true,
                                activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (preferences.contains("lRR-i")) {
                        editor.remove("lRR-i");
                    }
                    if (preferences.contains("lRR-u")) {
                        editor.remove("lRR-u");
                    }
                    if (preferences.contains("lRR-c")) {
                        editor.remove("lRR-c");
                    }
                    if (preferences.contains("lRR-r")) {
                        editor.remove("lRR-r");
                    }
                    if (preferences.contains("lRR-d")) {
                        editor.remove("lRR-d");
                    }
                }

                if (ext.has("rB9L")) {
                    editor.putString("rB9L", ext.getString("rB9L"));
                } else if (preferences.contains("rB9L")) {
                    editor.remove("rB9L");
                }

                if (ext.has("nPF")) {
                    editor.putString("nPF", ext.getString("nPF"));
                } else if (preferences.contains("nPF")) {
                    editor.remove("nPF");
                }

                // sTC is only ever set here. When ext omits it, the stored value is kept.
                if (ext.has("sTC")) {
                    editor.putString("sTC", ext.getString("sTC"));
                }

                if (ext.has("nAALE")) {
                    editor.putBoolean("nAALE", ext.getBoolean("nAALE"));
                } else {
                    editor.remove("nAALE");
                }
            } else if (preferences.contains("extJsonString")) {
                editor.remove("extJsonString");
            }

            if (jsonResponse.has("rewardTargetGames")) {
                editor.putString("rewardTargetGames",
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse,
                                "rewardTargetGames").toString());
            } else if (preferences.contains("rewardTargetGames")) {
                editor.remove("rewardTargetGames");
            }

            if (jsonResponse.has("sharingPromoText")) {
                editor.putString("sharingPromoText",
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse,
                                "sharingPromoText").toString());
            }

            // The version code, connectivity type and time of this download are recorded together.
            // The next run uses lastGridDownload to tell a first run from a later one.
            editor.putInt("gridDataVersion", Util.getVersionCode(activity));
            editor.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
            editor.putLong("lastGridDownload", System.currentTimeMillis());

            boolean hasVideoLists = jsonResponse.has("videoLists");
            if (hasVideoLists) {
                try {
                    Util.storeData(activity, "videoLists", jsonResponse.getString("videoLists"));

                    // The video list timestamp is updated only if storing the list succeeded.
                    long vgListsTimestamp = System.currentTimeMillis();
                    editor.putLong("prefs_vgTs", vgListsTimestamp);

                } catch (IOException ignore) {
                }
            }

            if (Logger.isDebugEnabled()) {
                Logger.debug("vgl: has video gallery list = %s", hasVideoLists);
                Logger.debug("vgl: vgs = %s",
                        activity.getSharedPreferences("prefs", 0).getLong("prefs_vgTs", 0));
            }

            if (jsonResponse.has("androidImageShare")) {
                editor.putString("androidImageShare", jsonResponse.getString("androidImageShare"));
            } else if (preferences.contains("androidImageShare")) {
                editor.remove("androidImageShare");
            }

            if (jsonResponse.has("androidVideoShare")) {
                editor.putString("androidVideoShare", jsonResponse.getString("androidVideoShare"));
            } else if (preferences.contains("androidVideoShare")) {
                editor.remove("androidVideoShare");
            }

            if (jsonResponse.has("androidVideoSend")) {
                editor.putString("androidVideoSend", jsonResponse.getString("androidVideoSend"));
            } else if (preferences.contains("androidVideoSend")) {
                editor.remove("androidVideoSend");
            }

            if (jsonResponse.has("androidLinkShare")) {
                editor.putString("androidLinkShare", jsonResponse.getString("androidLinkShare"));
            } else if (preferences.contains("androidLinkShare")) {
                editor.remove("androidLinkShare");
            }

            if (jsonResponse.has("androidInviteShare")) {
                editor
                        .putString("androidInviteShare", jsonResponse.getString("androidInviteShare"));
            } else if (preferences.contains("androidInviteShare")) {
                editor.remove("androidInviteShare");
            }

            if (jsonResponse.has("tissueBackgroundUrl")) {
                editor
                        .putString("tissueBackgroundUrl", jsonResponse.getString("tissueBackgroundUrl"));
            } else if (preferences.contains("tissueBackgroundUrl")) {
                editor.remove("tissueBackgroundUrl");
            }

            if (jsonResponse.has("infoShopUrl")) {
                editor.putString("infoShopUrl",
                        jsonResponse.getString("infoShopUrl"));
            }


            if (jsonResponse.has("infoWebsiteUrl")) {
                editor.putString("infoWebsiteUrl", jsonResponse.getString("infoWebsiteUrl"));
            }


            if (jsonResponse.has("ageScreen")) {
                editor.putBoolean("ageScreen", jsonResponse.getBoolean("ageScreen"));
            }

            if (jsonResponse.has("asrEnabled")) {
                editor.putBoolean("asrEnabled", jsonResponse.getBoolean("asrEnabled"));
            }

            if (jsonResponse.has("adsAgeGateOptIn")) {
                editor.putBoolean("adsAgeGateOptIn", jsonResponse.getBoolean("adsAgeGateOptIn"));
            }

            if (jsonResponse.has("activeEventGroups")) {
                editor.putString("activeEventGroups",
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse,
                                "activeEventGroups").toString());
            }

            if (jsonResponse.has("cR")) {
                JSONObject consentRequirements = jsonResponse.getJSONObject("cR");

                putStringContainsRemove(preferences, editor, gridHost, consentRequirements, "eE", activity);

                putStringContainsRemove(preferences, editor, gridHost, consentRequirements, "aNRE",
                        activity);

                putStringContainsRemove(preferences, editor, gridHost, consentRequirements, "nFTE", activity);
            } else {
                if (preferences.contains("eE")) {
                    editor.remove("eE");
                }
                if (preferences.contains("aNRE")) {
                    editor.remove("aNRE");
                }
                if (preferences.contains("nFTE")) {
                    editor.remove("nFTE");
                }
            }

            try {

                if (AgeGateInfo.getStoredAgeGatePassed(activity)) {

                    SharedPreferences FBPrefs =
                            activity.getSharedPreferences("FB_SHARED_PREFS_01", 0);
                    FBPrefs.edit().apply();
                }

            } catch (Exception e) {
                Logger.warning(TAG, e.getMessage(), e);
            }

            if (preferences.contains("jsonResponse")) {
                editor.remove("jsonResponse");
            }

            // The whole response is written to two files. Unlike the editor, these writes are kept
            // even when the preference edits fail.
            Util.storeData(activity, "jsonResponse", jsonResponse.toString());

            Util.storeData(activity, "jsonResponseUnity", jsonResponse.toString());

            // The main edits are applied before handleUDIDchange runs. The editor variable is then
            // reused for the separate "prefs_wheel" file.
            editor.apply();
            callOnGridErrorCallback = handleUDIDchange(activity, jsonResponse, lastGridDownload, gts, udid);

            // The wheel rewards are stored only when both keys are present.
            if (jsonResponse.has("wheelRewardNormal") && jsonResponse.has("wheelRewardPush")) {
                editor = activity.getSharedPreferences("prefs_wheel", 0).edit();
                editor.putString("wheelRewardNormal", jsonResponse.getString("wheelRewardNormal"));
                editor.putString("wheelRewardPush", jsonResponse.getString("wheelRewardPush"));
                editor.apply();
            }
            isDownloading = false;
            endRunnable.run();

            // A true result from handleUDIDchange skips the success callback, the image caching,
            // the connectivity test and, in finally, the ad provider setup.
            if (!callOnGridErrorCallback) {
                bqTracker.onGridLoad();

                if (onGridDownloadedCallback != null) {
                    final boolean firstInstall = jsonResponse.optBoolean("firstInstall");
                    if (activity instanceof Activity) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                SharedPreferences galleryPreferences = activity.getSharedPreferences("prefs", 0);
                                String badgeTimestamp =
                                        galleryPreferences.getString("videoGalleryBadgeTimestamp", "");
                                String badgeShownTimestamp =
                                        galleryPreferences.getString("videoGalleryBadgeShownTimestamp", "");
                                // clear the badge once it has been shown for the current timestamp
                                if (!badgeShownTimestamp.equals("") && badgeShownTimestamp.equals(badgeTimestamp)) {
                                    galleryPreferences.edit().putString("videoGalleryBadge", "").apply();
                                }
                                onGridDownloadedCallback.onGridDownloaded(firstInstall);
                            }
                        });
                    }
                }

                // cache the button images, downloading a missing one a second time if the first attempt fails
                for (String imageUrl : imageUrls) {
                    // An image that already loads from cache is not downloaded. A missing one is
                    // downloaded at most twice.
                    if (Util.loadImage(activity, new URL(imageUrl)) == null
                            && Util.downloadToFile(activity, new URL(imageUrl)) == null) {
                        Util.downloadToFile(activity, new URL(imageUrl));
                    }
                }

                doConnectivityTesting(activity, jsonResponse);
            }

        } catch (Exception e) {
            Logger.warning(TAG, e.getMessage(), e);

            if (onGridErrorCallback != null && activity instanceof Activity) {
                final Exception e2 = e;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onGridErrorCallback.onGridError(e2.getMessage());
                    }
                });
            }
        } finally {

            // This runs in finally, so the first-run event is sent whenever the response was
            // received with firstInstall set, even if storing it failed later.
            if (jsonResponse != null && jsonResponse.optBoolean("firstInstall")) {
                BigQueryEvent.Builder firstInstallEventBuilder =
                        new BigQueryEvent.Builder("session", "first-run");
                bqTracker.addEvent(firstInstallEventBuilder.build(activity), true);
                bqTracker.sendEventsToBackend(true);
                Logger.debug("First install!");
            }

            // This also runs after a failed download, as long as handleUDIDchange did not return
            // true.
            if (!callOnGridErrorCallback) {
                if (gridSetup != null) {
                    gridSetup.showGridButton();
                }

                setupAdProviders(adProviderscCallback, activity, true);
                setupVideoAdProviders(videoAdProvidersCallback, activity, true);
            }
        }

        return callOnGridErrorCallback;
    }

    public interface OnGridErrorCallback {
        public void onGridError(String errorMsg);
    }

    public interface OnGridDownloadedCallback {
        public void loadingStarted();

        public void onGridDownloaded(boolean firstTime);
    }

    public interface VideoAdProvidersCallback {
        public void setupVideoAdProviders(String s, boolean showBottomBanner);
    }

    public interface AdProvidersCallback {
        public void setupAdProviders(String s, boolean showBottomBanner);
    }

}
