package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.agegate.GenderGateState;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class GridManager {

    protected AdProvidersCallback adProvidersCallback;
    protected VideoAdProvidersCallback videoAdProvidersCallback;
    private OnGridDownloadedCallback onGridDownloadedCallback;
    private OnGridErrorCallback onGridErrorCallback;
    private OnGridReadyCallback onGridReadyCallback;
    private OnVideoGalleryReadyCallback onVideoGalleryReadyCallback;

    protected final Activity activity;
    protected final int gridButtonId;

    protected static String[] gridPutStringParams = new String[]{"promoVideoText",
            "sendFbFormat", "sendSmsFormat", "renrenPageId", "assetsURLPrefix", "iapFreeOffersCount",
            "reportingId"};

    protected static String[] gridPutStringParamsApps = new String[]{"pnp"};

    protected static String[] gridPutStringContainsRemoveParams = new String[]{
            "subscriptionEmail", "subscribed", "musicVideoName", "musicVideoTitle", "subscribedPush",
            "videoGalleryMaxAge", "videoGalleryBadge", "videoGalleryBadgeTimestamp", "rewardedPushRequest",
            "generatedUdid", "generatedUid", "videoButtonBadge"
    };

    protected static String[] gridPutStringContainsRemoveParamsApps2 = new String[]{"aboutFBUrl",
            "aboutTWUrl", "promoVideoUrl", "promoVideoClickUrl", "promoVideoImpressionUrl", "fblIAP",
            "gridHtmlUrl", "musicVideoBuyUrl", "musicVideoFullVersionUrl", "musicVideoUrl",
            "musicVideoBuyLabel", "reportingUrl", "rateAppUrl", "videoGalleryHtmlUrl", "buttonShopUrl",
            "videoGalleryRedirectUrl", "vGRUCS"};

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

    private static JSONObject SDLjson = null;

    // List of hosts (Web Server URLs).
    private static ArrayList<String> hpl;
    // Host pool for China.
    private static ArrayList<String> hplCN;

    private static boolean gridSuccess;

    // HPL server pool for non China
    private static ArrayList<String> hplROW;

    // HPL server list.
    private static String hplList = null;

    private static boolean china;
    private static BigQueryTracker bqTracker = null;
    private static Long gts = null;

    /**
     * 24 hours: 60 * 60 * 24 * 1000 = 86,400,000 ms. The product fits in int before it is widened
     * to long.
     */
    public static final long GRID_CHECK_INTERVAL_MILLIS = 60 * 60 * 24 * 1000; // ms.
    /**
     * 18 hours: 60 * 60 * 18 * 1000 = 64,800,000 ms.
     */
    public static final long GRID_SHOW_INTERVAL_MILLIS = 60 * 60 * 18 * 1000; // ms.

    public static final String TAG_GRID = "Grid";
    public static final String TAG = "GridManager";
    /**
     * 60000 ms is one minute.
     */
    public static long gridCheckIntervalMillisDebug = 60000;

    public final GridSetup gridSetup;

    /**
     * Volatile so that writes from the download thread are visible to other threads. It is not an
     * atomic guard on its own.
     */
    private static volatile boolean isDownloading = false;

    private static JSONObject customPostJSON = new JSONObject();

    private static String adJsonString = null;
    private static String extJsonString = null;
    private static String iapuPacksJsonString = null;
    private static String cdnItemsConfigurationJsonString = null;
    private static String updateBanner = null;
    private static String interstitialTimeout = null;
    private static String rewardedClipsCaps = null;
    public static int vc;
    private static long mStartupTime = 0;

    private final AgeGateInfo mAgeGateInfo;

    public static String oldId = "default";

    /**
     * A single thread, so queued ad list fetches run strictly in sequence.
     */
    private static ExecutorService periodicAdListFetchPool = Executors.newFixedThreadPool(1);

    public static String getAdJsonString(Context context) {
        // Each cache is filled lazily from the PREFS file on first use. A missing key leaves the
        // field null, so the preferences are read again on every call until a value exists. These
        // lazy fills are not synchronized.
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

    public static String getUpdateBanner() {
        return updateBanner;
    }

    public GridManager(Activity activity, int gridButtonId, long startupTime) {
        this.activity = activity;
        this.gridButtonId = gridButtonId;
        // The startup time is static, so a new instance overwrites the value for all users of this
        // class.
        mStartupTime = startupTime;
        this.gridSetup = new GridSetup(this);

        // Remote WebView debugging is switched on only for debuggable builds. The API is available
        // from SDK 19 onward, and failures are only printed.
        if (Build.VERSION.SDK_INT >= 19 && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mAgeGateInfo = new AgeGateInfo(activity);

        // The host lists are static but rebuilt by every constructor call, so the last GridManager
        // created defines the pools for the whole process.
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
        // China is decided only by the default locale language starting with "zh", so any Chinese
        // locale counts, regardless of region. It is evaluated once, at construction.
        china = Locale.getDefault().getLanguage().startsWith("zh");

    }

    public void gridCheck() {
        gridSetup.checkGrid(null, GridRefreshReason.NONE);
    }

    /**
     * Delegates with a null pid. The reason is passed through to GridSetup.checkGrid.
     */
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
     * Does nothing when the callback is null. The priority passed on may be null if the grid never
     * stored one.
     */
    public static void setupAdProviders(AdProvidersCallback callback, Context context, boolean isPullGrid) {
        if (callback != null) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String adProviderPriority = prefs.getString("adProviderPriority", null);
            callback.setupAdProviders(adProviderPriority, isPullGrid);
        }
    }

    /**
     * Does nothing when the callback is null. The value is read from the "videoAdProviders" key
     * and may be null.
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
            // Ad providers are configured from the stored priority before the download starts.
            // isPullGrid is false here.
            setupAdProviders(adProvidersCallback, activity, false);

            // All downloads are queued on one single-thread pool, so grid downloads run one after
            // another, never in parallel. Exceptions from inside the runnable are not caught by
            // the try block here.
            gridFetchPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Calls downloadFinished() at most once.
                    final Runnable done = new Runnable() {
                        private int run;

                        @Override
                        public void run() {
                            // The counter makes this runnable idempotent: downloadGridData may
                            // call it itself on success, and the finally block calls it again, so
                            // downloadFinished() runs only once per setupGrid call. The counter is
                            // not synchronized, so this holds only while every call happens on the
                            // single gridFetchPool thread.
                            if (run++ != 0) {
                                return;
                            }
                            gridSetup.downloadFinished();
                        }
                    };
                    try {
                        downloadGridDataAsynch(pid, done, refreshReason);
                    } finally {
                        // Runs in finally so that downloadFinished() is reached even when
                        // downloadGridDataAsynch throws. If the runnable was already called during
                        // the download, this call does nothing.
                        done.run();
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * This is an instance field, so each GridManager gets its own single worker thread. Downloads
     * are serialized per instance, not across instances.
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
            // Each call that returns true asks for another attempt. The loop ends when a call
            // returns false, when a call throws, or after 5 calls, whichever comes first. One call
            // counts as one attempt, so there are at most 5 downloads, not 6.
            for (; downloadGridData(adProvidersCallback, videoAdProvidersCallback, gridSetup, onGridDownloadedCallback, onGridErrorCallback, activity, pid, done, refreshReason); ) {
                // 5 trials max
                if (++attempts_counter >= 5)
                    break;
            }
        } catch (Exception e) {
            // ignored
        }

        // This fires after every download cycle, whether it succeeded or failed. The callback is
        // posted to the UI thread because this method runs on gridFetchPool.
        if (onVideoGalleryReadyCallback != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onVideoGalleryReadyCallback.onVideoGalleryReady();
                }
            });
        }

        // The stored state is read up to three times. The age gate is refreshed from the grid only
        // when it is already passed, already failed, or waiting on the grid limit. Any other state
        // is left untouched.
        if (AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_PASSED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_FAILED
                || AgeGateInfo.getAgeGateState(activity) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
            Logger.debug(TAG, "Updating Age gate from grid");
            // The gender is captured before verification so that a change made by
            // verifyAgeGateStateFromGrid can be detected.
            GenderGateState genderGateState = mAgeGateInfo.getAgeGateUserGender();
            mAgeGateInfo.verifyAgeGateStateFromGrid(activity, bqTracker);
            if (genderGateState != mAgeGateInfo.getAgeGateUserGender()) {
                // A changed gender starts a new grid check. If the gender keeps changing, this can
                // chain into further downloads.
                gridCheck(GridRefreshReason.GENDER_CHANGE);
            }
        }
    }

    /**
     * Returns -1 when the stored age gate is not passed or the stored year is negative. Otherwise
     * it returns the year as stored.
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

}
