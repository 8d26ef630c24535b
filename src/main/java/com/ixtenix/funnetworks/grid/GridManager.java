/*
 * Fetches the remote configuration ("grid") for the app. It POSTs device and user state to an
 * ordered list of backend hosts and uses the first host that answers. It then copies the
 * response's many sections into the "prefs" SharedPreferences, a few other preference files and
 * stored data files. setupGrid hands the work to a single-thread pool, where
 * downloadGridDataAsynch repeats downloadGridData while it reports a server-generated uid (up to
 * five calls), and a run-once runnable then calls GridSetup.downloadFinished. Host lists, cached
 * JSON strings, the analytics tracker, gts and the downloading flag are static, so every instance
 * and the static accessors share them, and the tracker must be set with setBigQueryTracker before
 * any download because event logging throws without it. Static helpers read the stored values back
 * with defaults, check stored hashes, refresh the ad provider list periodically and time
 * connectivity test URLs.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebView;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.push.DisabledNotifications;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.ui.obstructions.DisplayObstructionsHelper;
import com.ixtenix.funnetworks.util.CountryManager;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.InvalidResponseCodeException;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and stores the grid, the server configuration, and keeps the ordered list of backend
 * hosts in hpl.
 * Reads and caches grid-driven settings in the "prefs" SharedPreferences. Most accessors are
 * static and fall back to defaults when a key was never stored.
 */
public class GridManager {

    /**
     * Both ad-provider callbacks receive the stored provider list twice per download: once from
     * setupGrid before the request, with isPullGrid false, and again from downloadGridData's
     * finally block, with isPullGrid true, unless a generated uid arrived.
     */
    protected AdProvidersCallback adProvidersCallback;
    protected VideoAdProvidersCallback videoAdProvidersCallback;
    /**
     * These callbacks are set through setters and used from the fetch thread. onGridDownloaded,
     * onGridError and onVideoGalleryReady are posted with runOnUiThread, loadingStarted runs
     * directly on the fetch thread, and onGridReadyCallback is only stored and returned by this
     * class.
     */
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

    protected final Activity activity;
    protected final int gridButtonId;

    /**
     * Top-level response keys copied as strings under the same name, with no host rewriting. When
     * a key is missing, the old stored value stays in place, unlike the ContainsRemove lists
     * below.
     */
    protected static String[] gridPutStringParams = new String[]{"promoVideoText",
            "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount",
            "reportingId"};

    /**
     * Copied like the list above, but each value first goes through FunNetworks.replaceApps2Maybe
     * together with the host that answered.
     */
    protected static String[] gridPutStringParamsApps = new String[]{"pnp"};

    /**
     * Copied under the same name when present and removed from the preferences when the response
     * lacks them, so a key the server stops sending also disappears on the device.
     */
    protected static String[] gridPutStringContainsRemoveParams = new String[]{
            "subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush",
            "videoGalleryMaxAge", "videoGalleryBadge", "videoGalleryBadgeTimestamp", "rewardedPushRequest",
            "generatedUdid", "generatedUid", "videoButtonBadge"
    };

    /**
     * Same store-or-remove rule as the list above, except that each value is first passed through
     * replaceApps2Maybe with the answering host.
     */
    protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[]{"aboutFBUrl",
            "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl", "fblIAP",
            "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl",
            "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl",
            "videoGalleryRedirectUrl", "vGRUCS"};

    /**
     * Public key names for readers of the stored grid. NATIVE_AD_LABEL is the preference that
     * shouldShowAdLabel reads, JSON_ADDON_LIST is the data file the add-on list is stored in, and
     * many of the other constants equal the keys that downloadGridData stores response values
     * under.
     */
    public static final String NATIVE_AD_LABEL = "nAALE";

    public static final String GRID_PUSH_NOTIFICATION_STATE = "gPS";

    public static final String JSON_GA_sRGA = "sRGA";
    public static final String JSON_IMAGE_SHARING_LIST = "androidImageShare";
    public static final String JSON_VIDEO_SHARING_LIST = "androidVideoShare";
    public static final String JSON_INVITE_SHARING_LIST = "androidInviteShare";
    public static final String JSON_LINK_SHARING_LIST = "androidLinkShare";
    public static final String JSON_VIDEO_SENDING_LIST = "androidVideoSend";
    public static final String JSON_REWARDED_PUSH_REQUEST = "rewardedPushRequest";
    public static final String JSON_AGE_OPT_IN = "adsAgeGateOptIn";
    public static final String JSON_AGE_SCREEN = "ageScreen";
    public static final String JSON_AGE_SCREEN_RECORDING = "asrEnabled";
    public static final String JSON_INFO_SHOP_URL = "infoShopUrl";
    public static final String JSON_INFO_WEBSITE_URL = "infoWebsiteUrl";
    public static final String JSON_TOILET_PAPER_TEXTURE_LINK = "tissueBackgroundUrl";
    public static final String JSON_APPBASE_URL_OVERRIDE_PREF = "appbaseUrlOverride";
    private static final String JSON_USE_APP_CIRCLE = "useAppCircle";
    public static final String JSON_EVENTS_URL_OVERRIDE_PREF = "eventsUrlOverride";
    public static final String JSON_MESSENGERBASE_URL_OVERRIDE_PREF = "messengerbaseUrlOverride";
    public static final String JSON_ACTIVE_EVENT_GROUPS = "activeEventGroups";
    /**
     * Path appended to the base URL for the events endpoint when the response gives no events URL.
     * downloadGridData writes the same path inline.
     */
    public static final String eventsFallback = "/rest/data/1/events";
    public static final String JSON_ADDON_DLBASEURL = "dlBaseUrl";
    public static final String JSON_ADDON_CATEGORY_LIST = "grid.addOnCategoryList";
    public static final String JSON_ADDON_LIST = "grid.addOnList";
    public static final String JSON_ADDON_LIMIT = "addonLimit";
    public static final String JSON_ADDON_ADDITIONAL_BACKGROUNDS = "additionalBackgrounds";
    public static final String JSON_ADDON_WITHDRAWN_LIST = "addonWithdrawnList";
    public static final String JSON_ADDON_SHOW_CATEGORIES = "storeInventory.showCategories";
    public static final String JSON_TOP_LIST = "topList";
    public static final String JSON_BALANCE_AND_STOCK = "balanceAndStock";
    public static final String JSON_NEW_LIST = "newList";
    public static final String JSON_DISABLE_NOTIFICATIONS = "dNs";
    public static final String JSON_DEVICE_INFO = "dI";
    public static final String JSON_REPORTING_ID = "reportingId";
    public static final String JSON_PROMO_VIDEOS = "promoVideos";
    public static final String JSON_SONGS_STORES = "songsStores";
    public static final String JSON_VIDEO_LIST = "videoLists";
    public static final String FB_USER_DATA = "uD";
    public static final String FB_USER_DATA_SUBSCRIPTION_BUNDLE_ENABLED = "sB";
    public static final String FB_USER_DATA_AGE_GATE_GENDER = "aGG";
    public static final String FB_USER_DATA_AGE_GATE_YEAR_OF_BIRTH = "aGBY";
    public static final String JSON_WHEEL_REWARD_NORMAL = "wheelRewardNormal";
    public static final String JSON_WHEEL_REWARD_PUSH = "wheelRewardPush";
    public static final String JSON_DISPLAY_OBSTRUCTIONS_INFO = "dOI";
    public static final String JSON_PUZZLE_BASE_URL = "postcardsBaseUrl";
    public static final String ERROR_REPORT = "cR";
    public static final String FILE_JSON_RESPONSE_UNITY = "jsonResponseUnity";
    public static final String FILE_JSON_RESPONSE = "jsonResponse";
    /**
     * Name of the main preference file. Some methods here use this constant and others the literal
     * "prefs", so the two must stay equal.
     */
    @Deprecated
    public static final String PREFS = "prefs";
    public static final String PREFS_FB = "FB_SHARED_PREFS_01";
    public static final String PREFS_PUZZLE = "prefs_puzzle";
    public static final String PREFS_VIDEO_GALLERY_BADGE = "videoGalleryBadge";
    public static final String PREFS_VIDEO_GALLERY_BADGE_SHOWN_TIMESTAMP = "videoGalleryBadgeShownTimestamp";
    public static final String PREFS_VIDEO_GALLERY_BADGE_TIMESTAMP = "videoGalleryBadgeTimestamp";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL = "videoGalleryRedirectUrl";
    public static final String PREFS_VIDEO_GALLERY_REDIRECT_URL_CHILD_UNSAFE = "vGRUCS";
    public static final String PREFS_VIDEO_LIST_TIMESTAMP = "prefs_vgTs";

    public static final String PREFS_WHEEL = "prefs_wheel";
    public static final String PUZZLES_DOWNLOAD_BASE_URL = "puzzlesDownloadBaseUrl";
    public static final String PUZZLES_PACKS = "puzzlesPacks";
    public static final String PREFS_JSON_GTS = "gts";
    public static final String BQ_EVENT_GID_PROMO_NEWS = "promo-news";

    private static final String IAPU_PACKS = "iapuPacks";
    public static final String CLIMBER_PRICES = "climberPrices";
    public static final String GROOVERACER_PACKS_ON_SALE = "packsOnSale";
    public static final String GROOVERACER_BUNDLE = "bundleOffers";


    public static final String SHARING_PROMO_TEXT = "sharingPromoText";
    public static final String JIGTY_URL = "jigtyUrl";
    public static final String PRIVACY_POLICY_URL = "pPU";

    public static final String PUZZLES_BUNDLE_PACKS = "bundleSpecialOffers";

    public static final String EXTERNAL_GAMES = "externalGames";

    public static final String IS_PAYING_USER = "iPU";

    //SwampAttack flags
    public static final String SWAMPATTACK_IAPENABLED = "iD";
    public static final String SWAMPATTACK_UPSELL = "iUE";
    public static final String SWAMPATTACK_ABTESTGROUP = "lRC";
    public static final String SWAMPATTACK_SPECIAL_OFFERS = "specialOffers";
    public static final String SWAMPATTACK_MIN_STEP_FOR_MULTIPLAYER = "mSFM";
    public static final String SWAMPATTACK_BASE_MULTIPLAYER_DIFFICULTY = "bMD";

    // user country code
    public static final String USER_COUNTRY_CODE = "cC";

    public static final String UDID_HASH = "uH";

    // User country code override
    public static final String COUNTRY_CODE_OVERRIDE = "sCCO";
    public static final String COUNTRY_CODE_USER_OVERRIDE = "ccUserOverride";

    public static final String REWARD_TARGET_GAMES = "rewardTargetGames";

    public static final String SEND_ERROR_REPORT_ENABLED = "eE";
    public static final String SEND_NON_FATAL_REPORT_ENABLED = "nFTE";
    public static final String SEND_ANR_REPORT_ENABLED = "aNRE";

    public static final String CANCEL_SUBSCRIPTION_KEY = "sTC";
    public static final String SWAMPATTACK_CDN_DOWNLOAD_ALL = "cDA";
    public static final String SWAMPATTACK_CANCEL_DOWNLOAD_AVAILABLE = "cDAv";
    public static final String SWAMPATTACK_DOWNLOAD_CONTENT_INDEX = "dCI";

    public static final String SWAMPATTACK_REWARDED_ADS_TIME_FRAME_IN_SEC = "rewardedAdsTimeFrameInSec";
    public static final String SWAMPATTACK_MAX_REWARDED_ADS = "maxRewardedAds";

    /**
     * Server-list object from a response, kept in a static across downloads. The events, appbase
     * and messenger blocks read it from the current response only when it is still null.
     */
    private static JSONObject SDLjson = null;

    // List of hosts (Web Server URLs).
    private static ArrayList<String> hpl;
    // Host pool for China.
    private static ArrayList<String> hplCN;

    /**
     * Cleared at the start of each downloadGridData call and set to true after a response arrived
     * and its download-ok event was logged. setCustomPostJSON uses it to decide whether to persist
     * the custom body.
     */
    private static boolean gridSuccess;

    // HPL server pool for non China
    private static ArrayList<String> hplROW;

    // HPL server list.
    private static String hplList = null;

    /**
     * True when the default locale language starts with "zh". It selects hplCN over hplROW as the
     * default host pool.
     */
    private static boolean china;
    /**
     * Shared analytics tracker, set by setBigQueryTracker. Every event-logging path in this class
     * uses it.
     */
    private static BigQueryTracker bqTracker = null;
    /**
     * Cached response gts value. Null means none is known, which is also how a stored -1 is
     * represented (see setGts).
     */
    private static Long gts = null;

    /**
     * 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 60 * 60 * 24 * 1000; // ms.
    /**
     * 18 hours, 64,800,000 ms. This is the same span that showFreeGridAtStartup computes inline as
     * 18 * 3600 * 1000.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 60 * 60 * 18 * 1000; // ms.

    public static final String TAG_GRID = "Grid";
    public static final String TAG = "GridManager";
    /**
     * One minute in milliseconds. It is public and mutable, so it can be changed at run time.
     */
    public static long gridCheckIntervalMillisDebug = 60000;

    public final GridSetup gridSetup;

    /**
     * volatile so that isDownloading() called from other threads sees the writes made on the fetch
     * thread.
     */
    private static volatile boolean isDownloading = false;

    /**
     * Extra fields merged into every request body. downloadGridData copies this object through
     * toString and a new parse before adding its own keys, so a download never modifies this
     * shared object.
     */
    private static JSONObject customPostJSON = new JSONObject();

    /**
     * Cached JSON strings of response sections. The ad, ext, iapu-pack and CDN strings are filled
     * lazily from preferences by their getters and overwritten directly by a download. The update
     * banner, interstitial timeout and rewarded caps exist only in memory and stay null until a
     * download sets them.
     */
    private static String adJsonString = null;
    private static String extJsonString = null;
    private static String iapuPacksJsonString = null;
    private static String cdnItemsConfigurationJsonString = null;
    private static String updateBanner = null;
    private static String interstitialTimeout = null;
    private static String rewardedClipsCaps = null;
    /**
     * App version code, read in the constructor. A download compares it with the stored version to
     * choose the host list and stores it after a host answers.
     */
    public static int vc;
    private static long mStartupTime = 0;

    private final AgeGateInfo mAgeGateInfo;

    /**
     * Static memory for getPromoSharingText's fallback: the last sub id that was not found. It is
     * shared by all calls and is only ever assigned a non-default sub id.
     */
    public static String oldId = "default";

    /**
     * Single thread, so periodic ad list fetches run one after another.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

    /**
     * Reads the stored ad section once and caches it. After a non-null value is cached, the
     * preferences are not read again, so only a download, which assigns the field directly,
     * changes what this returns.
     */
    public static String getAdJsonString(Context context) {
        if (adJsonString == null) {
            adJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("adJsonString", null);
        }
        return adJsonString;
    }

    public static String getExtJsonString(Context context) {
        if (extJsonString == null) {
            extJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("extJsonString", null);
        }
        return extJsonString;
    }

    /**
     * Returns the raw iapu pack array as stored. isGridIntegrityOK is where this text is compared
     * with its stored hash.
     */
    public static String getIapuPacks(Context context) {
        if (iapuPacksJsonString == null) {
            iapuPacksJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(IAPU_PACKS, null);
        }
        return iapuPacksJsonString;
    }

    public static String getCdnItemsConfigurationJsonString(Context context) {
        if (cdnItemsConfigurationJsonString == null) {
            cdnItemsConfigurationJsonString = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cdnItemsConfigurationJsonString", null);
        }
        return cdnItemsConfigurationJsonString;
    }

    /**
     * In-memory only. Null until a download whose response has an updateBanner object runs, and
     * set back to null by a download without one.
     */
    public static String getUpdateBanner() {
        return updateBanner;
    }

    /**
     * Each construction replaces the static host lists with fresh defaults and overwrites the
     * static start time and version code, so all static helpers see the latest instance's values.
     * Hosts are inserted by explicit index in priority order, and index 0 is tried first. Web
     * contents debugging is turned on only for debuggable builds on API 19 or later, and any
     * failure there is only printed.
     */
    public GridManager(Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        mStartupTime = startupTime;
        this.gridSetup = new GridSetup(this);

        if (Build.VERSION.SDK_INT >= 19 && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAgeGateInfo = new AgeGateInfo(activity);

        hpl = new ArrayList<String>();
        hplCN = new ArrayList<String>();
        hplROW = new ArrayList<String>();

        // Init Grid host server pool for China.
        hplCN.add(0, "https://apps2-hk.example");
        hplCN.add(1, "https://apps2.example");
        hplCN.add(2, "https://apps.example");

        // Init Grid HPL server pool for non China.
        hplROW.add(0, "https://apps.example");
        hplROW.add(1, "https://apps2.example");

        vc = Util.getVersionCode(activity);
        china = Locale.getDefault().getLanguage().startsWith("zh");

    }

    /**
     * Both gridCheck overloads ask GridSetup to check the grid with no pid. The no-argument form
     * passes NONE as the reason.
     */
    public void gridCheck() {
        gridSetup.checkGrid(null, GridRefreshReason.NONE);
    }

    public void gridCheck(GridRefreshReason reason) {
        gridSetup.checkGrid(null, reason);
    }

    public boolean isAgeGateEnabled() {
        return mAgeGateInfo.canPassAge();
    }

    public AgeGateInfo getAgeGateInfo() {
        return mAgeGateInfo;
    }

    public interface AdProvidersCallback {
        void setupAdProviders(String adProviderPriority, boolean isPullGrid);
    }

    public interface VideoAdProvidersCallback {
        void setupVideoAdProviders(String videoAdProviders, boolean isPullGrid);
    }

    public interface OnGridDownloadedCallback {
        void loadingStarted();

        void onGridDownloaded(boolean gridSuccess);
    }

    /**
     * Sets the callback that receives the ad provider priority.
     */
    public GridManager setAdProvidersCallback(final AdProvidersCallback callback) {
        this.adProvidersCallback = callback;
        return this;
    }

    public GridManager setVideoAdProvidersCallback(final VideoAdProvidersCallback callback) {
        this.videoAdProvidersCallback = callback;
        return this;
    }

    /**
     * Reads the stored provider priority, a JSON array string written by downloadGridData, or null
     * if none was ever stored. Does nothing when callback is null. In this class, isPullGrid is
     * false before a download and true after one.
     */
    public static void setupAdProviders(AdProvidersCallback callback, Context context, boolean isPullGrid) {
        if (callback != null) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String adProviderPriority = prefs.getString("adProviderPriority", null);
            callback.setupAdProviders(adProviderPriority, isPullGrid);
        }
    }

    /**
     * Same as setupAdProviders, but reads the videoAdProviders key.
     */
    public static void setupVideoAdProviders(VideoAdProvidersCallback callback, Context context, boolean isPullGrid) {
        if (callback != null) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String adProviderPriority = prefs.getString("videoAdProviders", null);
            callback.setupVideoAdProviders(adProviderPriority, isPullGrid);
        }
    }

    public interface OnGridReadyCallback {
        void onGridReady();
    }

    public interface OnGridErrorCallback {
        void onGridError(String errorMessage);
    }

    public interface OnVideoGalleryReadyCallback {
        void onVideoGalleryReady();
    }

    /**
     * Main download entry. Any exception here is caught and logged.
     *
     * @param pid
     * @param refreshReason
     */
    public void setupGrid(final String pid, final GridRefreshReason refreshReason) {

        try {
            // The priority stored by the previous download is handed over before the new request,
            // so ad setup does not have to wait for the network.
            setupAdProviders(adProvidersCallback, activity, false);

            // Only queues the work. The download itself runs on gridFetchPool.
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Calls downloadFinished() at most once.
                    final Runnable done = new Runnable() {
                        // Counts calls: the first call sees 0 and proceeds, and every later call
                        // returns. downloadGridData also runs this after storing a response,
                        // including one that triggers a retry for a generated uid, so
                        // downloadFinished can fire before the retries end.
                        private int run;

                        @Override
                        public void run() {
                            if (run++ != 0) {
                                return;
                            }
                            gridSetup.downloadFinished();
                        }
                    };
                    // The finally block guarantees downloadFinished is reached once, even when no
                    // attempt got past the host loop or an exception escaped.
                    try {
                        downloadGridDataAsynch(pid, done, refreshReason);
                    } finally {
                        done.run();
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from queuing the task, such as a rejected execution, or from
            // setupAdProviders are only logged.
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Instance initializers run before the constructor body, so this pool exists before setupGrid
     * can be called even though it is declared after it. With one thread per manager, its
     * downloads never overlap.
     */
    private ExecutorService gridFetchPool = Executors.newFixedThreadPool(1);

    /**
     * Downloads grid data, retrying up to 5 times while downloadGridData
     * asks for another attempt, then notifies the video gallery callback and
     * updates the age gate from the grid.
     * <p>
     * Runs on gridFetchPool.
     */
    private void downloadGridDataAsynch(String pid, Runnable done, GridRefreshReason refreshReason) {
        int attempts_counter = 0;
        try {
            // downloadGridData returns true only when the response carried a generated uid, so the
            // loop fetches again under the new id. With five true results the counter reaches 1 to
            // 5 and the fifth call hits the break, so there are at most five downloads. A false
            // result (no uid yet, normal success or failure) ends the loop at once, and an
            // exception ends it silently.
            for (; downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, done, refreshReason); ) {
                // 5 trials max
                if (++attempts_counter >= 5)
                    break;
            }
        } catch (Exception e) {
            // ignored
        }

        // Runs after the loop whether or not any download succeeded.
        if (onVideoGalleryReadyCallback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }

        // The age gate is re-verified from the new grid only in the passed, failed or
        // grid-limit-pending states. The gender is read before and after verification, and a
        // change starts a new grid check with reason GENDER_CHANGE.
        if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
            Logger.debug(TAG, "Updating Age gate from grid");
            GenderGateState genderGateState = mAgeGateInfo.getAgeGateUserGender();
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
            if (genderGateState != mAgeGateInfo.getAgeGateUserGender()) {
                gridCheck(GridRefreshReason.GENDER_CHANGE);
            }
        }
    }

    /**
     * Returns -1 both when the age gate was not passed and when the stored year is negative. Any
     * year of 0 or more is returned unchanged.
     */
    private static int getYearOfBirth(Activity activity) {
        boolean pass = AgeGateInfo.getStoredAgeGatePassed(activity);
        if (!pass) {
            Logger.debug("==077==", "Age gate not passed");
            return -1;
        }
        int yob = FunNetworks.getAgeGateYearOfBirth(activity);
        Logger.debug("==077==", "yob = %s", yob);
        if (yob >= 0) {
            return yob;
        }
        Logger.debug("==077==", "Year of birth unknown");
        return -1;
    }

    private static int getAgeGateGender(Activity activity) {
        // Returns -1 when no gender has been stored in the "com.ixtenix.agegate" preferences.
        return activity.getSharedPreferences("com.ixtenix.agegate", Context.MODE_PRIVATE).getInt("ageGateGender", -1);
    }




    /**
     * Performs one download and stores its result. Returns true only when the response held a
     * generated uid (see handleUDIDchange), which tells the caller to download again. Returns
     * false early, touching nothing, when no uid is available yet. The host parameter receives the
     * pid and is only passed on to FunNetworks.getGridUrl; the hosts actually contacted come from
     * hpl.
     */
    public static boolean downloadGridData(AdProvidersCallback adProviderscCallback, VideoAdProvidersCallback videoAdProvidersCallback,
                                           final GridSetup gridSetup, final OnGridDownloadedCallback onGridDownloadedCallback,
                                           final OnGridErrorCallback onGridErrorCallback, final Activity activity,
                                           String host, Runnable endRunnable, GridRefreshReason refreshReason) {

        // Becomes the return value. It stays false on every failure path.
        boolean callOnGridErrorCallback = false;

        boolean uidExists = FunNetworks.isUidAvailable();
        Logger.debug(TAG, "downloadGridData; uid exists: %s", uidExists);

        if (!uidExists) {
            Logger.debug(TAG, "Not fetching grid yet; uid null");
            return false;
        }

        // This is set before the request and reset when the download ends, stored or failed.
        isDownloading = true;

        // Called on the fetch thread, not the UI thread.
        if (onGridDownloadedCallback != null) {
            onGridDownloadedCallback.loadingStarted();
        }

        // Filled while the grid buttons are read. The images are fetched only after the
        // preferences are applied and only when no generated uid arrived.
        final List<String> imageUrls = new LinkedList<>();

        final SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);

        // Copying through toString and a new parse keeps this request's additions out of the
        // shared customPostJSON. If a step here throws, the body is whatever grid holds at that
        // moment: an empty object, or the copy with only the keys added so far.
        JSONObject grid = new JSONObject();
        try {
            grid = new JSONObject(customPostJSON.toString());
            grid.put("iAs", Util.getIasJSONArray(activity));
            grid.put("aMR", Util.getReferrer(activity));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        JSONObject userData = new JSONObject();

        // Year of birth and gender are sent only after the age gate was passed, and each only when
        // known (year >= 0, gender > -1).
        if (AgeGateInfo.getStoredAgeGatePassed(activity)) {
            activity.getSharedPreferences("FB_SHARED_PREFS_01", 0);

            try {
                int aGBY = getYearOfBirth(activity);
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

            // This flag is always put first, so userData is non-empty and "uD" is attached
            // whenever this put succeeds. The country code is added only when the override is
            // enabled and a non-empty code is stored.
            userData.put("sB", FunNetworks.isSubscriptionBundleEnabled());

            if (CountryManager.isCountryCodeOverrideEnabled(activity)
                    && !TextUtils.isEmpty(CountryManager.getCountryCode(activity))) {
                userData.put("cC", CountryManager.getCountryCode(activity));
            }

            if (userData.length() > 0) {
                grid.put("uD", userData);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The push state is attached only when a token exists. With a null token the object is
        // still built, with t set to "FCM|null" by string concatenation, but it is not sent.
        JSONObject pushState = new JSONObject();
        try {
            final String fcmToken = PushHandler.getFirebasePushNotificationToken(activity);
            pushState.put("s", PushHandler.isUserOptedInPushNotifications(activity));
            pushState.put("t", "FCM|" + fcmToken);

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

        // One editor collects every preference change of this download, and nothing is written
        // until apply near the end. An exception before that point discards all queued edits,
        // while files already written through Util.storeData remain.
        SharedPreferences.Editor editor = preferences.edit();

        // Previous news timestamp sent with the request. It stays 0 under the devel backend
        // configuration. handleUDIDchange also writes this value back to newsTs.
        long gts = 0;
        if (!DebugUtils.useDevelBeConfiguration()) {
            gts = preferences.getLong("newsTs", 0);
        }

        // Reset here so that a failed download leaves it false for setCustomPostJSON.
        gridSuccess = false;

        // Being offline only suppresses the analytics events below; the requests are still
        // attempted.
        boolean online = Util.isOnline(activity);
        StringBuilder response = new StringBuilder();
        // Both UDID variants are captured before the request, so the generated-uid event reports
        // the ids that were in use when it was sent.
        Pair<String, String> udid = new Pair<>(Util.getUDID(activity, false), Util.getUDID(activity, true));

        long lastGridDownload = 0;

        // 0 when no download has been stored. It is sent in the grid URL and tested below to
        // detect a first run.
        lastGridDownload = preferences.getLong("lastGridDownload", 0);

        // Starts as the stored base URL and is replaced by whichever host answers. Later value
        // copies and URL rewrites use it.
        String gridHost = FunNetworks.getBaseUrl(activity);
        hplList = FunNetworks.getHplList(activity);
        boolean devServer = FunNetworks.useDevelServer();
        // Host list choice. The devel server replaces the list with a single host. Otherwise, a
        // first run (no previous download and no stored version) uses the locale pool. An
        // unchanged version code reuses the stored comma list, unless it is a single devel entry,
        // in which case it resets to the locale pool. A changed version code resets to the ROW
        // pool whatever the locale.
        if (devServer) {
            hpl.clear();
            hpl.add("devel.backend.example");
            Logger.debug("Grid", "Dev backend enabled");
            FunNetworks.setEventsUrl(activity, "devel.backend.example/rest/data/1/events");
        } else {
            int storedVC = FunNetworks.getVC(activity);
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
                    // For instance, a stored list "h1,h2" becomes [h1, h2] and is tried in that
                    // order.
                    String[] hosts = hplList.split(",");
                    Collections.addAll(hpl, hosts);
                }
            } else { // version code has changed
                hpl.clear();
                hpl = new ArrayList<>(hplROW);
            }
        }

        // each host is tried twice
        for (int i = 0; i < hpl.size() * 2; i++) {
            Logger.debug("Grid", "hpl size: %s", hpl.size());

            // Integer division maps two consecutive attempts to one host. With two hosts, i = 0,1
            // use index 0 and i = 2,3 use index 1, so there are at most four requests.
            int hostIndex = (int) Math.floor(i / 2);
            String hostName = hpl.get(hostIndex);

            try {
                // Both timestamps, the pid and refreshReason are built into the URL by
                // FunNetworks.getGridUrl.
                String url = FunNetworks.getGridUrl(lastGridDownload, gts, hostName, activity, false,
                        host, refreshReason);

                if (online) {
                    logPromoNewsBqEvent(activity, "data-download-start", null, hostName);
                }

                // The POST body is the JSON built above. Reaching the next line means the call did
                // not throw, so this host is stored as the base URL and the version code is saved
                // right away.
                jsonResponse =
                        RESTClient.getJSONObject(url, additionalInfo, RESTClient.RequestType.POST, FunNetworks.getUserAgent(),
                                response, false, headerFieldsMap, true);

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
            // A null response after all attempts becomes an exception, so the catch below reports
            // it through onGridErrorCallback.
            if (jsonResponse == null) {
                throw new Exception("Grid could not be downloaded from GAE" + "");
            }

            // gts is stored both in preferences and in the static cache. Later analytics events
            // carry it as their elapsed time.
            if (jsonResponse.has("gts")) {
                long gts2 = jsonResponse.getLong("gts");

                editor.putLong("gts", gts2);

                setGts(gts2);
            }

            // This event is logged with flushGridErrors true and forceFlush false, and those flags
            // are passed on to sendEventsToBackend.
            if (online) {
                logPromoNewsBqEvent(activity, "data-download-ok", null, FunNetworks.getBaseUrl(activity),
                        false, true, false);
            }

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

            // updateUrl is stored under a key with the current version code appended, for example
            // "updateUrl42" for version 42. getUpdateUrl reads that key.
            putStringContainsRemove(preferences, editor, gridHost, jsonResponse, "updateUrl",
                    "updateUrl" + Util.getVersionCode(activity), true, activity);

            // Server list section. Unless the devel server is on, the bUs list replaces hpl and is
            // followed by any locale-pool entries it lacks. For instance, outside China the server
            // list [h1] becomes [h1] plus both ROW defaults in their order, while a default
            // already in the server list keeps the position the server gave it.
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
                        // An empty array leaves hpl as chosen before the download.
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
                        // A malformed section resets hpl to the ROW pool, regardless of locale.
                        Logger.debug(TAG, "hpl list error");
                        hpl.clear();
                        hpl = new ArrayList<>(hplROW);
                        e.printStackTrace();
                    }
                }

                // The events, appbase and messenger URLs follow one pattern: the first element of
                // an array, or the value itself if it is a string. Without the key, the events URL
                // becomes the base URL plus the events path and the other two become the base URL.
                // On a parse error, the base-URL fallback is used as well.
                String url = "";
                try {

                    if (SDLjson == null) {
                        SDLjson = jsonResponse.getJSONObject("sDL");
                    }
                    if (SDLjson.has("eUs")) {
                        try {
                            JSONArray eUsArray =
                                    SDLjson.getJSONArray("eUs");
                            url = String.valueOf(eUsArray.get(0));

                        } catch (JSONException e) { // eUs given as a single string
                            url = SDLjson.getString("eUs");
                        }
                    } else {

                        // The base URL was just set to the answering host, so the fallback events
                        // URL points at that host.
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
                // Without a server list, the host list resets to the locale pool.
                hpl = new ArrayList<>(hplROW);
            } else {
                hpl = new ArrayList<>(hplCN);
            }

            // hpl is joined with commas, for example [h1, h2] becomes "h1,h2", and saved together
            // with the version code. The next download splits it back when the version code is
            // unchanged.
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
            // Display obstruction config and notification level come from the dI object. dNs is
            // removed when dI lacks it, but left as stored when dI itself is missing. The
            // obstruction config is removed whenever dI or its dOI entry is absent.
            if (jsonResponse.has("dI")) {
                dynamicInitialization = jsonResponse.getJSONObject("dI");

                // display obstructions
                if (dynamicInitialization.has("dOI")) {
                    displayObstructionsInfoConfigJsonString =
                            dynamicInitialization.getString("dOI");
                }
                if (dynamicInitialization.has("dNs")) {
                    editor.putString("dNs", dynamicInitialization.getString("dNs"));
                } else {
                    editor.remove("dNs");
                }
            }

            if (displayObstructionsInfoConfigJsonString != null) {
                editor.putString("displayObstructionsInfoConfigJson",
                        displayObstructionsInfoConfigJsonString);
            } else if (preferences.contains("displayObstructionsInfoConfigJson")) {
                // remove display obstructions config if server did not send any
                editor.remove("displayObstructionsInfoConfigJson");
            }

            // Called on every successful parse, with null when no obstruction config arrived.
            DisplayObstructionsHelper
                    .initDisplayObstructionsOnRemoteConfigChange(activity, displayObstructionsInfoConfigJsonString);

            // uAC is passed on only when present. Nothing is cleared when it is absent.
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
            // sCCO defaults to true: it is set to true when either pC or its sCCO entry is
            // missing. The consent tool is refreshed only when iGC is present, after ConsentGrid
            // has received the new object.
            if (jsonResponse.has("pC")) {
                JSONObject privData = jsonResponse.getJSONObject("pC");
                if (privData.has("sCCO")) {
                    editor.putBoolean("sCCO", privData.getBoolean("sCCO"));
                } else {
                    editor.putBoolean("sCCO", true);
                }

                if (privData.has("iGC")) {
                    ConsentGrid.onReceiveNewGrid(
                            privData.getJSONObject("iGC"),
                            activity.getApplicationContext());
                    ConsentTool.getInstance(activity.getApplicationContext()).onReceiveNewGrid();
                }

                // The stored privacy URL is only overwritten, never removed, when pC lacks it.
                if (privData.has("pPU")) {
                    privacyDataUrl = privData.getString("pPU");
                    editor.putString("pPU", "" + privacyDataUrl);
                }
            } else {
                editor.putBoolean("sCCO", true);
            }

            // cC is stored when present and kept otherwise. iPU is removed when uD lacks it, and a
            // non-boolean value only logs a warning. Without uD, both stay as stored.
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
                    editor.remove("iPU");
                }
            }

            long nextGridTs = 0;
            String nGTs = null;

            // nextGridTs is kept only if it lies more than one hour ahead. For example, with now
            // at 10,000,000 ms, a value of 14,000,000 is stored because it exceeds 13,600,000,
            // while 12,000,000 clears the stored value. An unparsable value also clears it.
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
                // The banner here and the interstitial timeout below follow the response: an
                // object sets them as JSON text, and a missing or non-object entry sets them to
                // null.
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

            // All three update fields are stored only when all three are present; otherwise each
            // stored one is removed.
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

            // The previous experiment id is saved before the ga block may replace or remove
            // experimentId. It is an empty string when none was stored.
            editor.putString("oldExperimentId",
                    preferences.getString("experimentId", ""));

            // ga values use store-or-remove without host rewriting. Without ga, all five keys are
            // removed.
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

            // The ad section is cached in memory and stored as text. Without an ad section, both
            // adJsonString and o7Interstitials are removed from preferences.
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

                // The ad delay becomes the interstitial timeout only when no top-level
                // interstitialTimeout object was given. In that case the value is a plain number
                // string, such as "5", rather than JSON.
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

            // News fields use store-or-remove, and requiredConnectivity defaults to "none". The
            // timestamp is required: a news object without it throws, which aborts the rest of the
            // parse and skips editor.apply. shown is reset to false and the download time is
            // recorded.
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

                editor.putLong("timestamp", news.getLong("timestamp"));
                editor.putBoolean("shown", false);
                editor.putLong("newsDownloaded", System.currentTimeMillis());
            } else {
                Logger.warning(TAG, "Did not get news JSON!");
            }

            // gridPage is cleared on every parse that reaches this point.
            if (preferences.contains("gridPage")) {
                editor.remove("gridPage");
            }

            // Only the id of each eAs element is kept, so [{"id":"a"},{"id":"b"}] is stored as
            // ["a","b"]. Elements without an id are skipped, with a printed trace.
            if (jsonResponse.has("eAs")) {

                JSONArray eas = new JSONArray();

                JSONArray gridEas =
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse, "eAs");

                for (int i = 0; i < gridEas.length(); i++) {
                    try {
                        eas.put(gridEas.getJSONObject(i).getString("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                editor.putString("eAs", eas.toString());

            } else if (preferences.contains("eAs")) {
                editor.remove("eAs");
            }

            // nUB's short keys are stored under the privacy update names that isPrivacyUpdate,
            // getUpdateUrl and getUpdateTitle read.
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

            // Grid section. Its HTML URL goes to gridHtmlUrl, buttons are stored as a JSON array
            // string, and timestamp is required in the same way as the news timestamp.
            // closeAfterClick defaults to true, and bP uses store-or-remove.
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

                        // Each button entry is a URL string. "60.png" is swapped for the size
                        // resource, so ".../b60.png" becomes ".../b120.png" if the resource holds
                        // 120, and then host rewriting applies.
                        imageUrls.add(FunNetworks.replaceApps2Maybe(buttons.getString(i).replace("60.png",
                                activity.getString(R.string.grid_button_size) + ".png"), gridHost, activity));
                    }

                } else // no buttons from grid
                { // remove stored buttons
                    if (preferences.contains("buttons")) {
                        editor.remove("buttons");
                    }
                }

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


            // Provider lists are only overwritten, never removed, so a response without them keeps
            // the previous lists for setupAdProviders.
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
                // The pack list is stored with a SHA-1 of its text plus the UDID, which
                // isGridIntegrityOK later recomputes and compares. When packs are absent, only
                // iapuPacks is removed and the hash stays.
                String newPacks =
                        RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "iapuPacks")
                                .toString();

                iapuPacksJsonString = newPacks;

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

            // Store inventory. dlBaseUrl and addOnNumberLimit are required, and if either is
            // missing the catch skips every later inventory key for this download. Add-ons go to
            // data files with the same hash scheme as the iapu packs. Nothing in this section is
            // removed when absent.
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

            // The CDN item config is cached in memory and stored, or removed from preferences when
            // absent.
            if (jsonResponse.has("cIsCs")) {
                cdnItemsConfigurationJsonString =
                        RESTClient
                                .JSONArrayOrJSONObjectToJSONArray(jsonResponse, "cIsCs")
                                .toString();

                editor.putString("cdnItemsConfigurationJsonString", cdnItemsConfigurationJsonString);
            } else if (preferences.contains("cdnItemsConfigurationJsonString")) {
                editor.remove("cdnItemsConfigurationJsonString");
            }

            // ext section. The string fields use store-or-remove, the list fields are normalized
            // to JSON arrays, and the flag entries are booleans removed when missing. The group
            // starting at maxRewardedAds passes false, so those values are stored without host
            // rewriting.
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

                // fHC and lRR fields are stored under prefixed keys, for example fHC's t becomes
                // "fHC-t". When the object is absent, all five prefixed keys are removed. When it
                // is present but not an object, the catch leaves them as stored.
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

                // sTC is stored when present and otherwise left as it was.
                if (ext.has("sTC")) {
                    editor.putString("sTC", ext.getString("sTC"));
                }

                // nAALE is removed when absent, so shouldShowAdLabel falls back to true.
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

            // sharingPromoText is only overwritten, never removed. getPromoSharingText reads this
            // array.
            if (jsonResponse.has("sharingPromoText")) {
                editor.putString("sharingPromoText",
                        RESTClient.JSONArrayOrJSONObjectToJSONArray(jsonResponse,
                                "sharingPromoText").toString());
            }

            // Version code, connectivity type and download time of this parse. lastGridDownload is
            // what the next request sends and what the host-list logic tests for a first run.
            editor.putInt("gridDataVersion", Util.getVersionCode(activity));
            editor.putBoolean("lastConnectivityWasWifi", Util.isWifi(activity));
            editor.putLong("lastGridDownload", System.currentTimeMillis());

            // The video lists go to a data file and their store time to prefs_vgTs. An IOException
            // skips the timestamp, so the timestamp is only updated together with a stored list.
            boolean hasVideoLists = jsonResponse.has("videoLists");
            if (hasVideoLists) {
                try {
                    Util.storeData(activity, "videoLists", jsonResponse.getString("videoLists"));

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

            // The sharing lists and tissue background are stored as plain strings or removed when
            // absent. The shop and website URLs, the three age flags and activeEventGroups below
            // are only overwritten.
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

            // cR fields use store-or-remove. Without cR, all three keys are removed.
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

            // The full response goes to two data files. periodicAdListDownloadMaybe maps the
            // "jsonResponse" file and uses its modification time as its freshness clock. The old
            // preference copy is removed.
            if (preferences.contains("jsonResponse")) {
                editor.remove("jsonResponse");
            }

            Util.storeData(activity, "jsonResponse", jsonResponse.toString());

            Util.storeData(activity, "jsonResponseUnity", jsonResponse.toString());

            // All queued preference edits are applied here, before handleUDIDchange. When a
            // generated uid arrived, its own later apply overwrites lastGridDownload and newsTs
            // with the values read before the request.
            editor.apply();
            callOnGridErrorCallback = handleUDIDchange(activity, jsonResponse, lastGridDownload, gts, udid);

            // Wheel rewards go to their own preference file, and only when both values are
            // present; otherwise the stored ones stay.
            if (jsonResponse.has("wheelRewardNormal") && jsonResponse.has("wheelRewardPush")) {
                editor = activity.getSharedPreferences("prefs_wheel", 0).edit();
                editor.putString("wheelRewardNormal", jsonResponse.getString("wheelRewardNormal"));
                editor.putString("wheelRewardPush", jsonResponse.getString("wheelRewardPush"));
                editor.apply();
            }
            // endRunnable lets GridSetup finish even when a generated uid will cause another
            // download. The run-once guard in setupGrid keeps the later finally call from
            // repeating it.
            isDownloading = false;
            endRunnable.run();

            // After a generated uid, the load event, the downloaded callback, image caching and
            // connectivity tests are all left to the next attempt.
            if (!callOnGridErrorCallback) {
                bqTracker.onGridLoad();

                if (onGridDownloadedCallback != null) {
                    // optBoolean gives false when firstInstall is missing.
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
                    // Images are loaded and downloaded on this fetch thread. An exception here,
                    // such as a malformed URL, goes to the catch below and reports a grid error
                    // even though the preferences are already applied.
                    if (Util.loadImage(activity, new URL(imageUrl)) == null
                            && Util.downloadToFile(activity, new URL(imageUrl)) == null) {
                        Util.downloadToFile(activity, new URL(imageUrl));
                    }
                }

                // Connectivity tests start on their own thread, so they do not delay the return.
                doConnectivityTesting(activity, jsonResponse);
            }

        } catch (Exception e) {
            // Any failure, including the null response above, is logged and its message is passed
            // to onGridErrorCallback on the UI thread.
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
            // The first-install event is logged in finally, so it is sent even when storing failed
            // after the response arrived. It is flushed to the backend at once.
            isDownloading = false;

            if (jsonResponse != null && jsonResponse.optBoolean("firstInstall")) {
                BigQueryEvent.Builder firstInstallEventBuilder =
                        new BigQueryEvent.Builder("session", "first-run");
                bqTracker.addEvent(firstInstallEventBuilder.build(activity), true);
                bqTracker.sendEventsToBackend(true);
                Logger.debug("First install!");
            }

            // Also runs after errors, so the grid button and the previously stored ad providers
            // are still set up when a download fails. Only a generated uid skips this.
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



    public static class PeriodicAdResponse implements NonObfuscatable {
        public List<String> adProviderPriority = new ArrayList<String>();
        public List<String> fullPageAdProviders = new ArrayList<String>();
    }

    /**
     * Filled from the stored response file by Util.JSONToObj in periodicAdListDownloadMaybe. The
     * field initializers give the values used whenever the mapping leaves a field untouched.
     */
    public static class JSONResponse implements NonObfuscatable {
        public static class Ad implements NonObfuscatable {
            /**
             * Minutes between ad list refreshes. A negative value disables the periodic fetch, and
             * 0 lets it run on every call.
             */
            public float adProvidersRefreshInMinutes = 60.0f;
            public String adListDownloadUrl;
        }
        public Ad ad = new Ad();
    }

    /**
     * When the response carries generatedUid, logs a uid-change event and restores
     * lastGridDownload and newsTs to the values sent with this request, replacing the new download
     * time applied just before. It then adopts the uid and force-sends a generated-id event
     * carrying both previous UDID variants. Returns true so the caller downloads again, and false
     * when no id came or it could not be read.
     */
    private static boolean handleUDIDchange(Activity activity, JSONObject data, final long url_gts, final long url_ts, Pair<String,String> callsRt) {
		try {
			if (data.has("generatedUid")) {
				logPromoNewsBqEvent(activity, "uid-change", null, null);

				activity
						.getSharedPreferences("prefs", Context.MODE_PRIVATE)
						.edit().putLong("lastGridDownload", url_gts)
						.putLong("newsTs", url_ts).apply();

				String generatedUid = data.getString("generatedUid");
				Logger.debug(TAG,"Setting UID from grid: %s", generatedUid);
				FunNetworks.setUID(activity, generatedUid);

				BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder("generated-id", "device-id");
				bqEventBuilder.setElapsedTime(getGts(activity));
				bqEventBuilder.setP1(callsRt.first);
				bqEventBuilder.setP2(callsRt.second);
				bqTracker.addEvent(bqEventBuilder.build(activity), true);
				bqTracker.sendEventsToBackend(true, true);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shorthand: the same key is read and written, with no host rewriting.
	 */
	private static boolean putString(Editor e, String apps, JSONObject data, String key, Context context) {
		return putString(e, apps, data, key, key, false, context);
	}

	private static boolean putString(Editor e, String apps, JSONObject data, String key, boolean gsonCheck, Context context) {
		return putString(e, apps, data, key, key, gsonCheck, context);
	}

	/**
	 * Copies data[key] to keepKey, rewriting the value with the answering host when gsonCheck is
	 * set. Returns false, leaving the stored value untouched, when the key is missing or its value
	 * cannot be read as a string.
	 */
	private static boolean putString(Editor e, String apps, JSONObject data, String key, String keepKey, boolean gsonCheck, Context context) {
		if (data.has(key)) {
			try {
				String value = data.getString(key);
				Logger.debug(TAG,"putString(): %s = %s", key, value);
				if (gsonCheck) {
					e.putString(keepKey, FunNetworks.replaceApps2Maybe(value, apps, context));
				} else {
					e.putString(keepKey, value);
				}
				return true;
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return false;
	}

	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, Context context) {
		putStringContainsRemove(prefs, e, apps, data, key, key, false, context);
	}

	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, boolean gsonCheck, Context context) {
		putStringContainsRemove(prefs, e, apps, data, key, key, gsonCheck, context);
	}

	/**
	 * Store-or-remove: whenever putString returns false, the keepKey entry is removed, so a
	 * missing "newsId" deletes the stored newsId. The contains check only avoids queuing a removal
	 * for a key that is not there.
	 */
	private static void putStringContainsRemove(SharedPreferences prefs, Editor e, String apps, JSONObject data, String key, String keepKey, boolean gsonCheck, Context context) {
		if (!putString(e, apps, data, key, keepKey, gsonCheck, context)) {
			if (prefs.contains(keepKey)) {
				e.remove(keepKey);
			}
		}
	}

	/**
	 * With setShown false, only checks whether 18 hours (64,800,000 ms) have passed since the last
	 * recorded showing. A grid never shown has timestamp 0 and so gives true. With setShown true,
	 * records the current time and always returns false.
	 */
	public static boolean showFreeGridAtStartup(Context activity, boolean setShown) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		if (!setShown) {
			return (System.currentTimeMillis() - prefs.getLong("gridShownTimestamp", 0) >= 18 * 3600 * 1000);
		}

		Editor e = prefs.edit();

		e.putLong("gridShownTimestamp", System.currentTimeMillis());

		e.apply();

		return false;
	}

	/**
	 * True when each stored list still matches its stored hash, the SHA-1 of the list text plus
	 * the UDID. A missing list counts as matching, but a list without a stored hash fails, because
	 * equals(null) is false. If reading the add-on files throws, only the packs are checked.
	 */
	public boolean isGridIntegrityOK() {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		String key;

		boolean packOK = true;
		key = prefs.getString("iapuPacks", null);

		// iapuPacks, iapuPacksH
		if (key != null) {
			packOK = Util.SHA1(key + Util.getUDID(activity, false)).equals(prefs.getString("iapuPacksH", null));
		}

		String addOn = null;
		String addOnH = null;
		try {
			addOn = Util.retrieveData(activity, "grid.addOnList");
			addOnH = Util.retrieveData(activity, "grid.addOnListH");
		} catch (IOException e1) {
			Logger.error(TAG, "", e1);
		}
		// addOnList, addOnListH
		if (addOn != null) {
			packOK = packOK && Util.SHA1(addOn + Util.getUDID(activity, false)).equals(addOnH);
		}

		return packOK;
	}

	public OnGridReadyCallback getOnGridReadyCallback() {
		return onGridReadyCallback;
	}

	public void setOnGridReadyCallback(OnGridReadyCallback onGridReadyCallback) {
		this.onGridReadyCallback = onGridReadyCallback;
	}

	public void setOnVideoGalleryReadyCallback(OnVideoGalleryReadyCallback onVideoGalleryReadyCallback){
		this.onVideoGalleryReadyCallback = onVideoGalleryReadyCallback;
	}

	public void setOnGridDownloadedCallback(OnGridDownloadedCallback onGridDownloadedCallback) {
		this.onGridDownloadedCallback = onGridDownloadedCallback;
	}

	public void setOnGridErrorCallback(OnGridErrorCallback onGridErrorCallback) {
		this.onGridErrorCallback = onGridErrorCallback;
	}

	public GridSetup getGridSetup() {
		return gridSetup;
	}

	static public boolean isDownloading() {
		return isDownloading;
	}

	/**
	 * Instance form that uses the manager's activity.
	 */
	public String getUpdateUrl(boolean markShown) {
		return getUpdateUrl(activity, markShown);
	}

	/**
	 * A pending privacy update wins over an app update. Its URL is returned and, with markShown,
	 * its version gets a privacyShown flag, for example "privacyShown3" for version "3", so
	 * isPrivacyUpdate turns false. Otherwise the URL comes from "updateUrl" plus the version code
	 * and, with markShown, is deleted, so it is handed out once.
	 */
	public static String getUpdateUrl(Context context, boolean markShown) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (isPrivacyUpdate(context)) {
			if (markShown) {
				sp.edit().putBoolean("privacyShown" + sp.getString("privacyUpdateVersion", ""), true).apply();
			}
			return sp.getString("privacyUpdateUrl", null);
		} else {
			String urlKey = "updateUrl" + Util.getVersionCode(context);
			String updateUrl = sp.getString(urlKey, null);
			if (markShown) {
				Editor editSP = sp.edit();
				if (sp.contains(urlKey)) {
					editSP.remove(urlKey);
				}
				editSP.apply();
			}
			return updateUrl;
		}
	}

	/**
	 * Stored as a string: only the exact text "true" counts, and a missing value reads as false.
	 */
	public static boolean isNineLivesCampaign(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("rB9L", "false").equals("true");
	}

	/**
	 * A missing value reads as "true", so this is on unless the server sends a different string.
	 */
	public static boolean isNewPixelFormatEnabled(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("nPF", "true").equals("true");
	}

	/**
	 * Defaults to true when the last response had no nAALE.
	 */
	public static boolean shouldShowAdLabel(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getBoolean("nAALE", true);
	}

	/**
	 * Defaults to the name of the NONE constant.
	 */
	public static String getDisabledNotificationsLevel(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("dNs", DisabledNotifications.NONE.name());
	}


	public static String getUdidHash(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("uH", null);
	}

	/**
	 * Defaults to "NORMAL" when no bP was stored.
	 */
	public static String getABTestingConfiguration(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return prefs.getString("bP", "NORMAL");
	}

	/**
	 * While a privacy update is pending, it supplies the title, the action is always null and the
	 * icon is the fixed string "icon".
	 */
	public static String getUpdateTitle(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateTitle", null);
		} else {
			return sp.getString("privacyUpdateTitle", null);
		}
	}

	public static String getUpdateAction(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateAction", null);
		} else {
			return null;
		}
	}

	public static String getUpdateIcon(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!isPrivacyUpdate(context)) {
			return sp.getString("updateIcon", null);
		} else {
			return "icon";
		}
	}

	/**
	 * A privacy update counts as pending only when its version, title and URL are all stored and
	 * no privacyShown flag exists for that version. A new version id makes it pending again.
	 */
	public static boolean isPrivacyUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return sp.contains("privacyUpdateVersion")
				&& sp.contains("privacyUpdateTitle")
				&& sp.contains("privacyUpdateUrl")
				&& !sp.getBoolean("privacyShown" + sp.getString("privacyUpdateVersion", ""), false);
	}

	public static String getGridHtmlUrl(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("gridHtmlUrl", null);
	}

	public static String getShopHtmlUrl(Context context) {
		return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("buttonShopUrl", null);
	}

	/**
	 * Finds text in the stored sharing array, first the category by "name", then the entry by
	 * "id". A missing entry retries with sub id "default" and remembers the missing id in the
	 * static oldId. If the category has no default entry either, the default category is searched
	 * for oldId. For example, (a, x) leads to (a, default), then (default, x), then (default,
	 * default), which returns " " when nothing matches. Any parse failure also returns " ".
	 */
	public static String getPromoSharingText(Activity activity, String id, String subId, Object ... params) {
		SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        try {
            JSONArray jArr = new JSONArray(prefs.getString("sharingPromoText", null));
            JSONObject category = RESTClient.findJSONObjectWithId(jArr, "name", id);
            
            if (category == null) {
                if (!id.equals("default")) {   //id not found, fallback to default id
                    return getPromoSharingText(activity, "default", subId, params);
                } else
                    return " ";
            } else {
            	JSONArray list = RESTClient.JSONArrayOrJSONObjectToJSONArray(category, "list");
            	JSONObject searched = RESTClient.findJSONObjectWithId(list, "id", subId);
            	
            	if (searched == null) {
            		if (!subId.equals("default")) {
            			oldId = subId;
						return getPromoSharingText(activity, id, "default", params);
					}
            		else {
            			if (!oldId.equals("default") && !id.equals("default"))
            				return getPromoSharingText(activity, "default", oldId, params);
            			else
            				return " ";
            		}
            	} else {
                    String str;
                    
                    try {
                    	str = searched.getString("text");
                    	// Formats only when the text has %s and params are given, and the
                    	// placeholder count, found by split with limit -1, must then equal
                    	// params.length. "Hi %s, %s" splits into 3 parts, so 2 placeholders: two
                    	// params format it, one param returns " ". Text without %s, or a call with
                    	// no params, is returned unformatted.
                    	if(str.contains("%s") && params != null && params.length != 0)
                    		if (params != null && params.length > 0
                    				&& str.split("%s", -1).length -1 == params.length)
                   				str = String.format(str, params);
                    		else
                    			return " ";
                    	return str;
                    } catch (Exception e) {
                        return " ";
                    }
                }
            }
        } catch (Exception e) {
            return " ";
        }
	}

	public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity activity, String pid) {
		periodicAdListDownloadMaybe(callback, activity, false, pid);
	}
	/**
	 * Decides whether to refetch the ad provider list. The interval comes from the stored
	 * response: force sets it to 0, build types up to 0 set it to 0.2 minutes (12,000 ms), and a
	 * negative interval stops here. At 60 minutes, for example, a response file changed 30 minutes
	 * ago is still fresh and nothing is fetched.
	 */
	public static void periodicAdListDownloadMaybe(final Runnable callback, final Activity activity, final boolean force, final String pid) {
		try {
			final JSONResponse jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
			Logger.debug("==1010==", "adProvidersRefreshInMinutes = %s", jsonResponse.ad.adProvidersRefreshInMinutes);
		
			if(force){
				jsonResponse.ad.adProvidersRefreshInMinutes = 0;
			} else if(AppConfig.getO7BuildType() <= 0){
				jsonResponse.ad.adProvidersRefreshInMinutes = 0.2f;
			}

			if (jsonResponse.ad.adProvidersRefreshInMinutes < 0) {
				return;
			}
			final long now = System.currentTimeMillis();
			long lastchanged = Util.lastModifiedData(activity, "jsonResponse");
			if(now - lastchanged < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
				Logger.debug("==1010==", "grid still fresh");
				return;
			}

			
			// On the pool thread, the age of the stored ad-list file is checked against the same
			// interval. The grid URL for the stored timestamps then has its path segment swapped
			// for /rest/ads/providers/ and is fetched with GET. A non-null result is stored and
			// callback runs on this pool thread; failures are only logged.
			periodicAdListFetchPool.execute(new Runnable() {
				@Override
				public void run() {
					Logger.debug("==1010==", "fetching ad list");
					long lastchanged = Util.lastModifiedData(activity, "periodicAdResponse");
					if(now - lastchanged < jsonResponse.ad.adProvidersRefreshInMinutes * 60 * 1000) {
						Logger.debug("==1010==", "periodic still fresh");
						return;
					}
					SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
					String prephix = FunNetworks.getGridUrl(prefs.getLong("lastGridDownload", 0), prefs.getLong("newsTs", 0),
						FunNetworks.getBaseUrl(activity), activity, false, pid);
					Logger.debug("==1010==", "+ url = %s",prephix);
					prephix = prephix.replace("/rest/talkingFriends/", "/rest/ads/providers/");
					Logger.debug("==1010==", "- url = %s",prephix);
					try{
						JSONObject content = RESTClient.getJSONObject(prephix, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), new StringBuilder(), false);
						if(content != null){
							Logger.debug("==1010==", "content = %s", content);
							Util.storeData(activity, "periodicAdResponse", content.toString());
							callback.run();
						}
					}catch(Exception e){
						Logger.debug("==1010==", "", e);
					}
					
				}
			});
		} catch (Exception e1) {
		}
	}

	public static BigQueryTracker getBigQueryTracker() {
		return bqTracker;
	}

	public static void setBigQueryTracker(BigQueryTracker bqTracker) {
		GridManager.bqTracker = bqTracker;
	}

	/**
	 * Returns the cached gts, loading it from preferences on first use. A missing value reads as
	 * -1, which leaves the cache null, so the next call reads the preferences again.
	 */
	public static Long getGts(Context context) {
		if (gts != null) {
			return gts;
		} else {
			setGts(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("gts", -1));
		}

		return gts;
	}

	/**
	 * Negative values mean unknown and become null: -1 becomes null, while 1500 stays 1500.
	 */
	private static void setGts(Long val) {
		gts = (val < 0) ? null : val;
	}

	/**
	 * Plain event: not marked as a grid error and sent with both flush flags false.
	 */
	private static void logPromoNewsBqEvent(Context context, String subevent, String p2, String p5) {
		logPromoNewsBqEvent(context, subevent, p2, p5, false, false, false);
	}

	/**
	 * Throws when no tracker is set. Each event carries the cached gts as its elapsed time, plus
	 * p2 and p5 as given. wasGridError goes to addEvent, and the two flush flags go to
	 * sendEventsToBackend.
	 */
	private static void logPromoNewsBqEvent(Context context, String subevent, String p2, String p5, boolean wasGridError, boolean flushGridErrors, boolean forceFlush) {
		if(bqTracker == null)
			throw new NullPointerException("bqTracker not set! Set bqTracker via GridManager.setBigQueryTracker() before doing anything with GridManager!");
		BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder("promo-news", subevent);
		bqEventBuilder.setElapsedTime(getGts(context));
		bqEventBuilder.setP2(p2);
		bqEventBuilder.setP5(p5);
		bqTracker.addEvent(bqEventBuilder.build(context), wasGridError);
		bqTracker.sendEventsToBackend(flushGridErrors, forceFlush);
	}

	/**
	 * Runs only when online and the response has a cT object with a non-empty us array. A new
	 * thread fetches each URL in turn and records u (the URL), r ("OK", the response code text, or
	 * the exception message) and rT (elapsed ms). One connectivity event with the whole array is
	 * then sent.
	 */
	private static void doConnectivityTesting(final Context context, final JSONObject connectivityData) {
		if (!Util.isOnline(context))
			return;

		try {
			if (!connectivityData.has("cT"))
				return;

			JSONObject cT = connectivityData.getJSONObject("cT");

			if (!cT.has("us"))
				return;

			final JSONArray urls = cT.getJSONArray("us");

			if (urls.length() == 0)
				return;

			new Thread() {
				@Override
				public void run() {
					JSONArray downloadStatus = new JSONArray();
					for (int i = 0; i < urls.length(); i++) {
						String strUrl = null;
						try {
							strUrl = urls.getString(i);
						} catch (Exception e) {
						}

						long tImageDownloadRt = System.currentTimeMillis();

						String status = null;
						try {
							StringBuilder responseCode = new StringBuilder();
							String test = RESTClient.getString(strUrl, null, RESTClient.RequestType.GET, FunNetworks.getUserAgent(), responseCode, false, null, true);
							status = test != null ? "OK" : responseCode.toString();
						} catch (Exception e) {
							status = e.getMessage();
						}

						tImageDownloadRt = System.currentTimeMillis() - tImageDownloadRt;

						JSONObject jUrlData = new JSONObject();
						try {
							jUrlData.put("u", strUrl);
							jUrlData.put("r", status);
							jUrlData.put("rT", tImageDownloadRt);
						} catch (Exception e) {
							e.printStackTrace();
						}

						downloadStatus.put(jUrlData);
					}

					BigQueryEvent.Builder bqEventBuilder = new BigQueryEvent.Builder(
							"connectivity", "connectivity");
					bqEventBuilder.setCustomData(downloadStatus.toString());
					bqTracker.addEvent(bqEventBuilder.build(context));
					bqTracker.sendEventsToBackend(true);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * A null argument resets the body to an empty object. The body is persisted only after a
     * successful download; otherwise an empty string is saved in its place.
     */
    public static void setCustomPostJSON(Context context, JSONObject customPostJSON) {
    	if (customPostJSON != null) {
    		GridManager.customPostJSON = customPostJSON;
		} else {
			GridManager.customPostJSON = new JSONObject();
		}

		if (gridSuccess) {
			Util.saveCustomPostJSON(context, GridManager.customPostJSON.toString());
		} else {
			Util.saveCustomPostJSON(context, "");
		}
    }

	/**
	 * Builds a short stack trace made of the com.ixtenix frames. The frame just before the first
	 * such frame is added only if that frame has index greater than 0. One frame after the last
	 * match is also added. If there is no match, only frame 1 is added.
	 */
	private static String getGridParseError(Exception e) {
		String stackTrace = "";
		StackTraceElement[] stackTraceArr = e.getStackTrace();

		try {
			int lastElement = 0;
			for (int i = 0; i < stackTraceArr.length; i++) {
				if (stackTraceArr[i].toString().startsWith("com.ixtenix")) {
					// The previous frame is added only while lastElement is still 0. Frames
					// [other, app, app, other] give frames 0, 1 and 2, then frame 3 after the
					// loop. A match at index 0 keeps lastElement at 0, so the next match still
					// adds its previous frame.
					if (lastElement == 0 && lastElement < i) {
						stackTrace += "\n " + stackTraceArr[i - 1].toString();
					}
					stackTrace += "\n " + stackTraceArr[i].toString();
					lastElement = i;
				}
			}
			if (lastElement + 1 < stackTraceArr.length) {
				stackTrace += "\n " + stackTraceArr[lastElement + 1].toString();
			}
		} catch (Exception e1) {
			stackTrace = " Error stripping stack trace: " + e1.toString();
		}

		return stackTrace;
	}

	/**
	 * The exception text plus the short stack go into p2, with the grid-error and both flush flags
	 * set, so these errors are sent at once.
	 */
	private static void logGridError(Context context, String subEvent, Exception e, String p5) {
		String errorInfo = e.toString() + getGridParseError(e);
		logPromoNewsBqEvent(context, subEvent, errorInfo, p5, true, true, true);
	}

    /**
     * Null before any download, and after a response that had neither timeout source. Otherwise it
     * is a JSON object string or a plain number string.
     */
    public static String getInterstitialTimeouts() {
        return interstitialTimeout;
    }
    
    /**
     * JSON object text of ad.rewardedClipsCaps from the last download, or null when that download
     * lacked it or it could not be read.
     */
    public static String getRewardedClipsCaps() {
        return rewardedClipsCaps;
    }
}
