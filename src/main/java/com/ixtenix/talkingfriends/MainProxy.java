/*
 * Abstract base activity that runs the app-wide lifecycle: onCreate builds the event tracker, ad
 * managers, grid manager, dialogs and push support, then hands over to subclass hooks such as
 * postCreate, onCreateExit and the abstract methods. calcRatio turns the canvas size into scale
 * ratios, margins and matrices for the sample image and for a fixed 320x480 frame. setupBackground
 * uses those metrics on one shared background thread to paint engine frames into a single reusable
 * bitmap. Two pause levels run side by side: the Android paused flag, and a soft pause
 * (appSoftPaused) that stops the state manager and audio engine while soft views, news or the
 * video gallery cover the scene. Ads go through mO7adsManager, or through adManager guarded by
 * reference counts when O7AdsManager.USE_O7_ADS_LIBRARY is false, and activity results, permission
 * results and EventBus events fan out to registered listeners.
 */
package com.ixtenix.talkingfriends;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.events.DefaultEventLogger;
import com.ixtenix.ads.interfaces.O7EventLogger;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.WavSound;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.grid.GridSoftViewHelper;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.tracker.EventTracker;
import com.ixtenix.funnetworks.tracker.EventTrackerProvider;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.ui.videogallery.VideoGallery;
import com.ixtenix.funnetworks.ui.videogallery.VideoGalleryCallback;
import com.ixtenix.funnetworks.util.Connectivity;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.funnetworks.util.agegate.AgeGateUtil;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.promo.news.NewsPlugin;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPluginController;
import com.ixtenix.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.ui.PromoGridButtonController;
import com.ixtenix.promo.news.ui.SoftViewPlaceholderView;
import com.ixtenix.superstars.SuperstarDetector;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.postitial.O7Postitial;
import com.ixtenix.talkingfriends.ad.postitial.PostitialCallback;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.animations.AddOnLessAnimation;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.clips.ClipManager;
import com.ixtenix.talkingfriends.clips.ClipProvider;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.ActivityWithBackground;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.gui.RewardedVideo;
import com.ixtenix.talkingfriends.gui.SplashView;
import com.ixtenix.talkingfriends.gui.view.PromoViewHelper;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateState;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebActions;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebViewHelper;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuView;
import com.ixtenix.talkingfriends.gui.view.videosharinggallery.VideoSharingGalleryView;
import com.ixtenix.talkingfriends.iap.IapPackManager;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.offers.OffersCallback;
import com.ixtenix.talkingfriends.permission.Permission;
import com.ixtenix.talkingfriends.permission.PermissionController;
import com.ixtenix.talkingfriends.vca.VcaManager;
import com.ixtenix.util.MessageQueue;
import com.ixtenix.util.NotifyMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class MainProxy extends AppCompatActivity implements ActivityWithBackground,
        AdManager.AdManagerCallback, OffersCallback, PostitialCallback, AgeGateState.AgeGateCallback,
        NotifyMessage.DisplayProvider, ActivityCompat.OnRequestPermissionsResultCallback,
        OnNewsController, OnNewsPluginController, EventTrackerProvider, EventListener,
        OnBannerHeightChangeListener, RewardedVideo {

    static final String TAG = MainProxy.class.getName();

    /**
     * Created in onCreate; onResume, onPause and the ad helpers dereference it without null
     * checks, so it must exist before the first resume.
     */
    public O7AdsManager mO7adsManager;

    /**
     * Shared singleton bus; this activity subscribes to six event ids in onCreate and unsubscribes
     * the same six in onDestroy.
     */
    private final EventBus eventBus = EventBus.getInstance();
    /**
     * Results that arrive while paused. onActivityResult adds to the queue and onResume drains it
     * with poll, posting each one back to the UI handler.
     */
    private final Queue<ActivityResult> postponedActivityResult
            = new ConcurrentLinkedQueue<>();

    /**
     * Created on the main thread in onCreate, so everything posted through getUiHandler runs
     * there. It must exist before showSplash, which calls hideAds.
     */
    private Handler uiHandler;

    @Deprecated
    protected LinkedList<ViewHandler> viewHandlers = new LinkedList<ViewHandler>();

    protected AdManager adManager;
    protected RecorderMenuView recorderMenuView;
    protected VideoSharingGalleryView videoSharingGalleryView;
    protected PromoViewHelper promo;
    protected O7InterstitialViewHelper o7InterstitialViewHelper;
    private InfoWebViewHelper infoWebViewHelper;
    /**
     * Set by checkAndOpenSoftView and cleared by checkAndCloseSoftView; back presses and banner
     * height changes are routed to it while it is set.
     */
    protected SoftViewHelper shownSoftView;
    protected W3iSessionManager w3iSessionManager;
    protected VcaManager vcaManager;
    protected IapPackManager iapPackManager;
    protected AddOnManager addOnManager;
    protected PurchaseManager purchaseManager;
    protected ClipManager clipManager;
    protected EventTracker eventTracker;

    private GridManager gridManager;
    protected GridSoftViewHelper gridViewHelper;
    protected CommonDialogManager dialogManager;
    protected Interstitial interstitial;

    private PushNotifications pushNotifications;

    /**
     * Reference frame of 320x480 units; calcRatio fits it into the canvas to build
     * fixedScalingMatrix and fixedRatio.
     */
    public float fixedWidth = 320;
    public float fixedHeight = 480;

    /**
     * Canvas pixels per fixed-frame unit along the side that calcRatio keeps whole.
     */
    public float fixedRatio;

    /**
     * After calcRatio returns, these hold fixedWidth and fixedHeight rather than the asset size;
     * imgWidth and imgHeight keep the asset size.
     */
    public float origWidth; // original asset size
    public float origHeight;

    // scaling used on dynamic assets
    // used for aspect ratio scaling
    public float scaledRatio;

    // scaling used on static assets
    // does not depend on density
    public float staticRatio;

    /**
     * imgRatio is screen pixels per asset pixel from calcRatio's first fit. centredScaledRatio
     * starts with the same value and is then overwritten with the fixed-frame ratio.
     */
    public float imgRatio;
    public float centredScaledRatio;

    /**
     * Asset pixels per fixed-frame unit on the kept side, e.g. 960 / 480 = 2 for a 640x960 asset
     * that fits by height.
     */
    public float origVsFixedRatio;

    /**
     * Display metrics whose pixel size calcRatio overwrites with the canvas size. It stays null
     * until calcRatio has run, and setupBackground returns null while it is null.
     */
    public DisplayMetrics metrics;
    /**
     * One bitmap reused by every setupBackground call; it is recreated only when the canvas size
     * changes.
     */
    protected Bitmap backgroundBitmap;

    public Matrix origScalingMatrix; // used for given bitmap coordinates
    /**
     * scalingMatrix scales asset coordinates and shifts them by integer margins, origScalingMatrix
     * is the same scale without the shift, staticScalingMatrix uses staticRatio, and
     * fixedScalingMatrix maps the 320x480 frame.
     */
    public Matrix scalingMatrix;
    public Matrix staticScalingMatrix;
    public Matrix fixedScalingMatrix;

    /**
     * Mirrors onPause/onResume. It starts true, so checkAndOpenSoftView refuses to open anything
     * before the first resume.
     */
    protected boolean paused = true;
    /**
     * Toggled only through softPause and softResume, which return early when the flag already has
     * the requested value; checkAndCloseSoftView and start also clear it.
     */
    protected boolean appSoftPaused = false;
    /**
     * Cleared in onCreate and only read in this class; checkAndOpenSoftView, checkAndCloseSoftView
     * and onActivityResult stop early while it is false.
     */
    protected boolean started = false;

    protected boolean landscape = false;

    /**
     * Canvas size for setupBackground; a value of zero or below falls back to the engine's canvas
     * size.
     */
    protected int currCanvasWidth;
    protected int currCanvasHeight;

    /**
     * Extra containers registered by views. Access is synchronized on the list, and
     * getViewContainers hands out a copy with the window root first.
     */
    private final LinkedList<ViewGroup> viewContainers = new LinkedList<>();
    protected boolean forceSSPing;

    /**
     * Set by incInstanceCount from the static counter. onCreate and onDestroy skip their shared
     * setup for every instance numbered above 1; without a call to incInstanceCount it stays 0 and
     * the full setup runs.
     */
    private int instanceNumber;
    private static int instanceCount;

    private ViewGroup softViewPlaceholder;
    private NewsPlugin newsPlugin;

    /**
     * Sample image margins from calcRatio's first fit. leftMarginDelta and topMarginDelta below
     * are later replaced by the rounded fixed-frame margins.
     */
    public float unNormalisedLeftMarginDelta;
    public float unNormalisedTopMarginDelta;

    public float leftMarginDelta;
    public float topMarginDelta;

    /**
     * When heightOverride is non-zero, setupBackground uses it as the source height. It then takes
     * heightOverrideDelta (first bitmap) and heightOverrideAddOnDelta (later bitmaps), times the
     * fit ratio, as vertical offsets instead of the centring margin.
     */
    public int heightOverrideDelta;
    public int heightOverrideAddOnDelta;

    public int heightOverride;

    /**
     * Parsed from the scaleFactor string resource in calcRatio and multiplied by the display
     * density to give scaledRatio.
     */
    public float scaleFactor;

    protected static boolean useOnlyAuxAnims;
    /**
     * Shared by all instances; stop() halts its processing only when the activity was not already
     * soft-paused.
     */
    public static MessageQueue messageQueue = new MessageQueue();
    protected static boolean downloadAssets = true;

    /**
     * Gate that startEngine waits on. detectSS creates it with count 1 while a ping thread runs,
     * or with count 0 when detection is skipped; while it is null, startEngine does not wait.
     */
    private CountDownLatch ssLatch;

    /**
     * Sample image size from setupImgDim; unlike origWidth and origHeight, calcRatio does not
     * overwrite these.
     */
    public float imgWidth, imgHeight;

    public static boolean shouldUseShortSide = false;

    /**
     * onResume calls underSplashInitialization on every resume while this is false; this class
     * only reads the flag.
     */
    public AtomicBoolean underSplashInitializationExecuted = new AtomicBoolean(false);

    /**
     * Set by showSplash. While it is true, showAds returns without showing anything and onResume
     * skips its showAds call.
     */
    public AtomicBoolean isSplashShown = new AtomicBoolean(false);

    /**
     * Reset by startClip and set on the UI thread when clipLoaded reports a loaded clip.
     */
    private boolean clipLoaded = false;

    @Override
    public Interstitial getInterstitial() {
        return interstitial;
    }

    public boolean getForceSSPing() {
        return forceSSPing;
    }

    protected void incInstanceCount() {
        // Numbers instances from 1 in the order this is called, so the instanceNumber > 1 test in
        // onCreate is true only for the later ones.
        instanceNumber = ++instanceCount;
    }

    protected int getInstanceNumber() {
        return instanceNumber;
    }

    private static Handler execHandler;

    static {
        // One looper thread shared by all instances. setupBackground posts its composition work
        // here, so compositions run one at a time in the order they were posted.
        HandlerThread bgndImageThread = new HandlerThread("BgndImageThread");
        bgndImageThread.start();
        Looper looper = bgndImageThread.getLooper();
        execHandler = new Handler(looper);
    }

    /**
     * Both callbacks post to the main thread because softPause and softResume call
     * Util.ensureUiThread. Opening the gallery hides ads and soft-pauses; finishing it shows ads
     * and soft-resumes.
     */
    VideoGalleryCallback videoGalleryCallback = new VideoGalleryCallback() {
        @Override
        public void onVideoGalleryStart() {
            Util.postOnMainThread(() -> {
                hideAds();
                softPause();
            });
        }

        @Override
        public void onVideoGalleryFinish() {
            Util.postOnMainThread(() -> {
                showAds();
                softResume();
            });
        }
    };

    private VideoGallery videoGallery;

    private boolean isBackgroundVisible;


    /**
     * Created at the start of every onCreate, before the instance check, so later instances can
     * also request permissions.
     */
    PermissionController permissionController;

    /**
     * Notified after the permission controller and the recorder menu in
     * onRequestPermissionsResult.
     */
    private List<ActivityCompat.OnRequestPermissionsResultCallback> onRequestPermissionsResultListener
            = new LinkedList<>();

    /**
     * Registers this activity as the static age gate callback, so the instance constructed last
     * receives ageGateStateAction.
     */
    public MainProxy() {
        AgeGateState.setAgeGateCallback(this);
    }

    /**
     * Target type for Util.JSONToObj in canShowPostitial. The default interval of -1 makes
     * canShowPostitial return false.
     */
    private static class GridPostitial implements NonObfuscatable {
        public long postitialIntervalSeconds = -1;
        public boolean dontShowFullPageAdsOnSlowConnection = true;
    }

    /**
     * Installed by setOnBackPressedListener, which keeps only the latest one.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed(MainProxy proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionController = new PermissionController(this);
        started = false;
        // Later instances skip all the shared setup below; only the first instance, or one that
        // was never counted (number 0), configures the singletons.
        if (instanceNumber > 1) {
            return;
        }

        DebugUtils.init(this);

        try {
            // Creates the external files directory up front. A failure is logged and startup
            // continues.
            File f = getExternalFilesDir(null);
            if (f != null) {
                f.mkdirs();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed creating externalFilesDir", e);
        }

        PushHandler.checkToken(getApplicationContext());

        FunNetworks.setMarketSpecificPlatformUrlPath(AppConfig.getRemoteConfigId());

        // The dev-server flag is read from the private "prefs" file, which is separate from the
        // file named by getPreferencesName().
        boolean devServer = getSharedPreferences("prefs", MODE_PRIVATE).
                getBoolean("useDevServer", false);
        FunNetworks.setDevelServerEnabled(getApplicationContext(), devServer);
        TalkingFriendsApplication.setSuperStarMode(Util.getAppSharedPreferences(this)
                .getBoolean(CommonPreferences.SUPERSTAR_MODE, false));

        if (TalkingFriendsApplication.getTopExceptionHandler() != null) {
            TalkingFriendsApplication.getTopExceptionHandler().checkAndShowStackTrace(this);
        }

        // Build types up to 1 get the writable file logger; every higher type disables logging
        // entirely.
        if (AppConfig.getO7BuildType() <= 1) {
            Logger.toggleWritableLogger(this, true);
        } else {
            Logger.disableLogging();
        }

        AdvertisingIdUtils.updateAdvertisingId(getApplicationContext());
        // Counts launches for the first instance only, since later instances returned above.
        incAppStartedCount();
        Util.mainThread = Thread.currentThread(); // needed for isUiThread() and ensureUiThread() checks
        // Created here on the main thread, so this handler posts to the main looper.
        uiHandler = new Handler();
        final Context context = getApplicationContext();

        // Posts the prefToData calls for these keys to a handler from HandlerFactory instead of
        // running them inline during onCreate.
        Handler h = HandlerFactory.createHandler("MoveFromPreferences");
        h.post(new Runnable() {
            public void run() {
                TalkingFriendsApplication.prefToData(context, "gridData");
                TalkingFriendsApplication.prefToData(context, "jsonResponse");
                TalkingFriendsApplication.prefToData(context, "grid.addOnList");
                TalkingFriendsApplication.prefToData(context, "grid.addOnListH");
                TalkingFriendsApplication.prefToData(context, "videoLists");
                TalkingFriendsApplication.prefToData(context, "videoLists");
            }
        });

        // Publishes this activity as the application's main activity; setupBackground reads
        // metrics through it.
        TalkingFriendsApplication.setMainActivity(this);

        // Handles app links by host. "purchase" buys the single path segment as a product, or
        // opens the purchase screen; "info" opens the info soft view (-1) and presses the button
        // that matches the first path segment. A null URL, URI, host or page ends handling
        // silently.
        FunNetworks.setOpenTalkingAppLinkInterface(new FunNetworks.OpenTalkingAppLinkInterface() {
            public void openTalkingAppLink(String url) {
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                if (uri == null) {
                    // .. just in case
                    return;
                }
                String uriHost = uri.getHost();
                if (uriHost == null) {
                    return;
                }
                List<String> segments = uri.getPathSegments();
                if (uriHost.equals("purchase")) {
                    if (segments != null && segments.size() == 1) {
                        // A segment containing a dash is split at its first dash, e.g. "abc-def-1"
                        // calls buy("abc", "def-1"); without a dash the whole segment is the
                        // product id. Purchase exceptions are logged, not rethrown.
                        String productId = segments.get(0);
                        try {
                            if (productId.contains("-")) {
                                purchaseManager.buy(productId.substring(0, productId.indexOf("-")), productId.substring(productId.indexOf("-") + 1));
                            } else {
                                purchaseManager.buy(productId);
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "Purchase failed", e);
                        }
                    } else {
                        // No path segment, or more than one, opens the purchase screen, which does
                        // nothing unless a subclass overrides it.
                        openPurchaseScreen();
                    }
                } else if (uriHost.equals("info")) {
                    // checkAndOpenSoftView returns null without opening anything unless the
                    // activity is started, resumed and not soft-paused; the button handling below
                    // runs in either case.
                    checkAndOpenSoftView(-1);

                    if (segments != null && segments.size() >= 1) {
                        String page = segments.get(0);
                        if (page == null) {
                            return;
                        }
                        if (infoWebViewHelper != null && infoWebViewHelper.getInfoWebView() != null && infoWebViewHelper.getInfoWebView().getMainView() != null) {
                            if (page.equals("shop")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.BUTTON_URL_SHOP);
                            } else if (page.equals("web")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.BUTTON_URL_WEBSITE);
                            } else if (page.equals("howtoplay")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.BUTTON_HOW_TO_PLAY);
                            } else if (page.equals("copyright") || page.equals("third-party-technology")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.LINK_COPYRIGHT);
                            } else if (page.equals("privacy")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.LINK_PRIVACY);
                            } else if (page.equals("eula-android") || page.equals("eula") || page.equals("contact")) {
                                infoWebViewHelper.getInfoWebView().getMainView().handleButtonClick(InfoWebActions.LINK_EULA);
                            }
                        }
                    }
                }
            }
        });

        // Created before mO7adsManager.onCreate, which takes it as its event logger, and before
        // GridManager and VideoGallery receive its tracker.
        eventTracker = new DefaultEventLogger(this);

        // showSplash calls hideAds, which only posts to uiHandler. The posted work runs after
        // onCreate returns, by which time mO7adsManager below exists.
        showSplash();

        newsPlugin = new NewsPlugin(this);

        mO7adsManager = new O7AdsManager();
        mO7adsManager.onCreate(this, (O7EventLogger) eventTracker);

        GridManager.setBigQueryTracker(eventTracker.getBQTracker());

        // Fills assetList from the raw resource named by getAssetListID; with the default id of -1
        // nothing is loaded.
        loadAssetList();

        w3iSessionManager = new W3iSessionManager(this);

        videoGallery = new VideoGallery(getActivity(), eventTracker.getBQTracker(), eventBus);

        // postCreate initializes the application settings and obtains purchaseManager, which the
        // link handler above and hasUserMadePurchase use.
        postCreate();

        eventTracker.startSessionDevel(getEventTracker().getBQTracker());

        // The ids registered here are handled in onEvent and removed in onDestroy, so these three
        // places must list the same ids.
        eventBus.addListener(-202, this);
        eventBus.addListener(-209, this);
        eventBus.addListener(-23, this);
        eventBus.addListener(-26, this);
        eventBus.addListener(-203, this);
        eventBus.addListener(-1200, this);

        eventTracker.checkAndLogRestoreEvent();

        gridManager = new GridManager(this, 0, TalkingFriendsApplication.startupTime);

        // Routes ad provider setup to mO7adsManager when the library flag is on, and to this
        // activity's setupAdProviders otherwise. The legacy-provider flag is set first in both
        // cases.
        getGridManager().setAdProvidersCallback(new GridManager.AdProvidersCallback() {
            @Override
            public void setupAdProviders(String adProvidersCsv, boolean isPayingUser) {

                mO7adsManager.setIsLegacyAdsProviderForced();

                if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                    mO7adsManager.setupAdProviders(adProvidersCsv, isPayingUser);
                } else {
                    setupAdProviders(adProvidersCsv, isPayingUser);
                }
            }
        });

        // The dialog manager must exist before push notifications are attached below and before
        // any checkAndOpenDialog call.
        dialogManager = initializeDialogManager();

        pushNotifications = new PushNotifications(this);
        pushNotifications.setRewardIconRID(R.drawable.bubble_reward_icon);

        dialogManager.setPushNotifications(pushNotifications);

        // Push opt-in is switched on when either the settings checkbox or the stored opt-in is
        // true; this line never turns an existing opt-in off.
        PushHandler.toggleUserOptedInPushNotifications(context,
                getPushSubscriptionCheckbox(context) || PushHandler.isUserOptedInPushNotifications(context));

        // Re-enters immersive mode on every system UI visibility change, e.g. after the system
        // bars are revealed.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Util.enableImmersiveMode(getActivity());
            }
        });
    }

    /**
     * Reads the "notifications" key of the default shared preferences; it is false when the key is
     * missing.
     */
    private boolean getPushSubscriptionCheckbox(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("notifications", false);
    }

    @Override
    public W3iSessionManager getW3iSessionManager() {
        return w3iSessionManager;
    }

    public ClipManager getClipManager() {
        return clipManager;
    }

    /**
     * Legacy clip setup. It is skipped when the ads library handles rewarded videos, and when
     * clipManager has not been created yet.
     */
    public void setupClips() {
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            if (clipManager != null) {
                clipManager.setup();
            }
        }
    }

    public PushNotifications getPushNotifications() {
        return pushNotifications;
    }

    protected void setupInterstitial() {
        interstitial = new Interstitial(this);
    }

    /**
     * Final step of subclass creation. adManager must already be set, since it is dereferenced
     * without a check. clipManager is created before setupClips uses it, and O7Postitial receives
     * its callback before setupPostitials runs.
     */
    protected void onCreateExit() {
        clipManager = new ClipManager();
        adManager.setMarketSpecificGridString(AppConfig.getRemoteConfigId());
        setupInterstitial();
        setupClips();
        setupImgDim();
        O7Postitial.setupCallback(this);
        setupPostitials();
    }

    /**
     * Pings via pingSS only when detection is enabled (ssDetectDisabled starts true), assets come
     * from the .sd marker or internal assets, and superstar mode is off or forceSSPing is set.
     * Both branches create ssLatch, which startEngine awaits.
     */
    protected void detectSS() {
        boolean useSS = false;

        File dir = TalkingFriendsApplication.getSdCardAssetsDir();
        File sdExists = new File(dir, ".sd");
        if (!ssDetectDisabled && (sdExists.exists() || TalkingFriendsApplication.internalAssets)) {
            if (!TalkingFriendsApplication.isSuperStarMode() || forceSSPing) {
                useSS = true;
            }
        }

        if (useSS) {
            ssLatch = new CountDownLatch(1);
            pingSS();
        } else {
            dontDetectSS();
        }
    }

    /**
     * A zero-count latch lets startEngine pass at once. The repeating beep starts here too, just
     * as it does after a ping.
     */
    protected void dontDetectSS() {
        ssLatch = new CountDownLatch(0);
        SuperstarsSoundGenerator.getInstance().playRepeatingSound(SuperstarsSoundGenerator.ALL_DOLLS_DOMINANT_BEEP_ID);
    }

    /**
     * Starts true, so detectSS never pings unless a subclass clears it.
     */
    protected boolean ssDetectDisabled = true;
    /**
     * Subclass switches that startEngine checks in addition to its per-call arguments.
     */
    protected boolean shouldStartListening = true;
    protected boolean shouldAcquireMicrophone = true;
    /**
     * Count of onStart calls minus onStop calls; a positive value means the activity is started.
     * The add*Callback methods use it to decide whether to run a callback at once.
     */
    private int nStart;
    private List<Runnable> onStartCallbacks = new LinkedList<>();
    private List<Runnable> onStopCallbacks = new LinkedList<>();
    /**
     * Replaced wholesale by setOnBackPressedListener; this class never iterates it.
     */
    protected List<OnBackPressedListener> onBackPressedListeners = new LinkedList<>();
    protected double framesToCutAdjustFactor = 0.9;

    /**
     * Nesting count: each incMenuDisabled needs a matching decMenuDisabled before
     * onPrepareOptionsMenu lets the menu show again.
     */
    private int nMenuDisabled;

    @Override
    public void incMenuDisabled() {
        ++nMenuDisabled;
    }

    @Override
    public void decMenuDisabled() {
        --nMenuDisabled;
    }

    public IapPackManager getIapPackManager() {
        return iapPackManager;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (nMenuDisabled > 0) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return true;
    }

    /**
     * Layout ids that subclasses set; initParentViews builds the recorder menu and the video
     * sharing gallery only for the ids that are non-null.
     */
    protected Integer includeRecorderMenuRid;
    protected Integer includeGridRid;
    protected Integer includeNewsRid;
    protected Integer includeNewsHtmlRid;
    protected Integer includeVideoSharingGalleryRid;
    protected Integer includeInfoRid;
    protected Integer includeInterstitialRid;

    /**
     * Listener and intercept sets, changed only by the synchronized add/remove methods. Being
     * HashSets, they are consulted in no fixed order.
     */
    private Set<AdManager.OnWindowFocusChangedListener> onWindowFocusChangedListeners = new HashSet<>();
    private Set<AdManager.StartActivityIntercept> startActivityIntercepts = new HashSet<>();
    private Set<AdManager.FindContentIntercept> findContentIntercepts = new HashSet<>();

    public void showRecorderMenu() {
        recorderMenuView.showView();
    }

    @Deprecated
    public void hardResume() {
        softResume();
    }

    @Deprecated
    public void registerViewHandler(ViewHandler viewHandler) {
        // Duplicates are ignored, so each handler is called once per dispatch.
        synchronized (viewHandlers) {
            if (!viewHandlers.contains(viewHandler)) {
                viewHandlers.add(viewHandler);
            }
        }
    }

    @Deprecated
    public void unregisterViewHandler(ViewHandler viewHandler) {
        synchronized (viewHandlers) {
            viewHandlers.remove(viewHandler);
        }
    }

    public boolean useOnlyAuxAnims() {
        return useOnlyAuxAnims;
    }

    /**
     * Decodes only the bounds of the sample image (inJustDecodeBounds), so no pixel memory is
     * allocated. inScaled is off so screen density does not change the reported size, and the
     * stream is closed even if decoding throws.
     */
    private BitmapFactory.Options getImgDim() throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        o.inJustDecodeBounds = true;
        InputStream is = com.ixtenix.util.Util.getAssetInputStream(
                TalkingFriendsApplication.getSdCardAssetsDir(),
                TalkingFriendsApplication.getAppAssets(),
                "animations/" + TalkingFriendsApplication.getSampleImage());
        try {
            BitmapFactory.decodeStream(is, null, o);
        } finally {
            is.close();
        }
        return o;
    }

    /**
     * Copies the sample image size into imgWidth/imgHeight, origWidth/origHeight and the Engine
     * statics. On failure the error is logged and every field keeps its previous value, so
     * Engine.imageWidth can stay 0.
     */
    public void setupImgDim() {

        // Reading the sample image asset in order to get its dimensions.
        int width, height;

        try {
            BitmapFactory.Options o = getImgDim();

            width = o.outWidth;
            height = o.outHeight;

            imgWidth = origWidth = width;
            imgHeight = origHeight = height;

            Engine.imageWidth = (int) imgWidth;
            Engine.imageHeight = (int) imgHeight;

        } catch (Exception e) {
            Logger.error(TAG, "Couldn't get splashScreen asset, calculating and showing touchzones may be affected", e);
        }

    }

    /**
     * Fits the sample image into a w x h canvas, keeping whole the side that would otherwise
     * overflow, then repeats the fit for the fixed 320x480 frame. It must run on the UI thread,
     * and returns early on a zero size or when neither the .sd marker nor internal assets are
     * present. Example: a 640x960 image on a 1080x1920 canvas has image aspect 0.667 and screen
     * aspect 0.5625, so it keeps the height with ratio 1920 / 960 = 2 and left margin (1080 -
     * 1280) / 2 = -100.
     */
    public void calcRatio(int w, int h) {
        Util.ensureUiThread();

        if (w == 0 || h == 0) return;

        boolean useInternalAssets;

        File dir = TalkingFriendsApplication.getSdCardAssetsDir();
        File sdExists = new File(dir, ".sd");
        useInternalAssets = sdExists.exists() || TalkingFriendsApplication.internalAssets;
        if (!useInternalAssets) return;

        // Engine.imageWidth of 0 means the sample size has not been read yet.
        if (Engine.imageWidth == 0) {
            setupImgDim();
        }

        origWidth = Engine.imageWidth;
        origHeight = Engine.imageHeight;

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The metrics take the canvas size, so every later use of metrics means canvas pixels, not
        // the physical display.
        metrics.widthPixels = w;
        metrics.heightPixels = h;

        scaleFactor = getScaleFactor();

        // scaledRatio ignores the image fit. staticRatio is asset width per 320 units, e.g. 640 /
        // 320 = 2.
        scaledRatio = metrics.density * scaleFactor;
        staticRatio = origWidth / 320.0f;
        staticScalingMatrix = new Matrix();
        staticScalingMatrix.preScale(staticRatio, staticRatio);

        float imgAspectRatio = origWidth / origHeight;
        float screenAspectRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
        // A screen narrower than the image fits by height and centres horizontally; the left
        // margin turns negative when the image is cropped at the sides.
        if (screenAspectRatio < imgAspectRatio) {
            // original image is wider - keep height
            AdManager.fitHeight(true);
            imgRatio = centredScaledRatio = metrics.heightPixels / origHeight;
            // For a 1920 px canvas height and a 960 px asset, fixedRatio = 1920 / 480 = 4 and
            // origVsFixedRatio = 960 / 480 = 2.
            fixedRatio = (metrics.heightPixels / fixedHeight);
            origVsFixedRatio = (origHeight / fixedHeight);
            leftMarginDelta = (float) (metrics.widthPixels -
                    centredScaledRatio * origWidth) / 2.0f;
            topMarginDelta = 0;
            unNormalisedLeftMarginDelta = leftMarginDelta;
            unNormalisedTopMarginDelta = topMarginDelta;
        } else {
            // original image is taller - keep width
            AdManager.fitHeight(false);
            imgRatio = centredScaledRatio = metrics.widthPixels / origWidth;
            fixedRatio = (metrics.widthPixels / fixedWidth);
            origVsFixedRatio = (origWidth / fixedWidth);
            topMarginDelta = (float) (metrics.heightPixels -
                    centredScaledRatio * origHeight) / 2.0f;
            leftMarginDelta = 0;
            unNormalisedTopMarginDelta = topMarginDelta;
            unNormalisedLeftMarginDelta = leftMarginDelta;
        }

        scalingMatrix = new Matrix();
        scalingMatrix.preScale(centredScaledRatio, centredScaledRatio);
        // Copied before the translation, so origScalingMatrix holds only the scale; scalingMatrix
        // then shifts by the margins truncated to whole pixels.
        origScalingMatrix = new Matrix(scalingMatrix);
        scalingMatrix.postTranslate((int) leftMarginDelta, (int) topMarginDelta);

        // From here on, origWidth/origHeight and the margin fields describe the fixed frame, while
        // the asset-frame margins stay in the unNormalised fields. In the 1080x1920 example the
        // fixed frame gets ratio 1920 / 480 = 4 and left margin round((1080 - 1280) / 2) = -100.
        origWidth = fixedWidth;
        origHeight = fixedHeight;
        if (screenAspectRatio < imgAspectRatio) {
            // original image is wider - keep height
            centredScaledRatio = metrics.heightPixels / origHeight;
            leftMarginDelta = (float) Math.round((metrics.widthPixels -
                    centredScaledRatio * origWidth) / 2.0f);
            topMarginDelta = 0;
        } else {
            // original image is taller - keep width
            centredScaledRatio = metrics.widthPixels / origWidth;
            leftMarginDelta = 0;
            topMarginDelta = (float) Math.round((metrics.heightPixels -
                    centredScaledRatio * origHeight) / 2.0f);
        }
        fixedScalingMatrix = new Matrix();
        fixedScalingMatrix.preScale(centredScaledRatio, centredScaledRatio);
        fixedScalingMatrix.postTranslate(leftMarginDelta, topMarginDelta);

        // The video frame parameters depend only on the image aspect ratio. setupSurfaceView is a
        // subclass hook that runs once every ratio has been set.
        MMSParams.setup(imgAspectRatio); // set video mms params
        setupSurfaceView();
    }

    /**
     * Offline, dialog -8 opens instead of the gallery. Online, the gallery gets
     * videoGalleryCallback, which hides ads and soft-pauses while it is open.
     */
    public void openVideoGallery() {
        if (!com.ixtenix.util.Util.isOnline(getBaseContext())) {
            checkAndOpenDialog(-8);
        } else {
            videoGallery.openVideoGallery(null, videoGalleryCallback);
        }
    }

    public void addOnRequestPermissionsResultListener(ActivityCompat.OnRequestPermissionsResultCallback listener) {
        onRequestPermissionsResultListener.add(listener);
    }

    /**
     * Volatile so that writes from any thread are seen by onResume. The first resume that reads
     * hideAdsNextResume clears it.
     */
    private volatile boolean hideAdsNextResume = false;
    /**
     * True between openManualNews/openAutoNews and onNewsClosed/onNewsCanceled; onResume shows no
     * ads while it is set.
     */
    private volatile boolean newsOpened = false;

    public void hideAdsNextResume() {
        hideAdsNextResume = true;
    }

    /**
     * Opens this app's system details page in a new task that is kept out of history and out of
     * recents.
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    public PermissionController getPermissionController() {
        return permissionController;
    }

    /**
     * The three parameters are ignored; only the info web view helper is created.
     */
    @Deprecated
    public void initInfoView(boolean showFriendsBtns, String btnName0, String btnName1) {
        infoWebViewHelper = new InfoWebViewHelper(this);
    }

    protected void initParentViews(boolean showFriendsBtns) {
        initParentViews(showFriendsBtns, null);
    }

    protected void initParentViews(boolean showFriendsBtns, String btnName0) {
        initParentViews(showFriendsBtns, btnName0, null);
    }

    public Integer getIncludeInterstitialRid() {
        return includeInterstitialRid;
    }

    protected void videoGalleryHidden() {
        showInterstitial("MediaGallery", "Home");
    }

    protected void recorderMenuHidden() {
        showInterstitial("ShareVideo", "Home");
    }

    protected void infoViewHidden() {
        showInterstitial("About", "Home");
    }

    /**
     * Each anonymous subclass calls its *Hidden hook after hiding, so closing the recorder menu or
     * the sharing gallery tries to show an interstitial on the way back to the home screen.
     */
    protected void initParentViews(boolean showFriendsBtns, String btnName0, String btnName1) {
        initInfoView(showFriendsBtns, btnName0, btnName1);
        if (includeRecorderMenuRid != null) {
            recorderMenuView = new RecorderMenuView(this, includeRecorderMenuRid, landscape) {
                @Override
                protected synchronized boolean hideViewInternal() {
                    final boolean b = super.hideViewInternal();
                    recorderMenuHidden();
                    return b;
                }
            };
        }
        if (includeVideoSharingGalleryRid != null) {
            videoSharingGalleryView = new VideoSharingGalleryView(this, includeVideoSharingGalleryRid) {
                @Override
                protected synchronized boolean hideViewInternal() {
                    final boolean b = super.hideViewInternal();
                    videoGalleryHidden();
                    return b;
                }
            };
        }
    }

    /**
     * The createPromoView overloads differ only in how many promo strings they pass; the rest go
     * to PromoViewHelper as null.
     */
    protected void createPromoView(int promoId, String[] names, int[] resources, String promo) {
        this.promo = new PromoViewHelper(this, promoId, names, resources, promo, null, null, null, null);
    }

    protected void createPromoView(int promoId, String[] names, int[] resources, String promo1, String promo2) {
        this.promo = new PromoViewHelper(this, promoId, names, resources, promo1, promo2, null, null, null);
    }

    protected void createPromoView(int promoId, String[] names, int[] resources, String promo1, String promo2, String promo3) {
        this.promo = new PromoViewHelper(this, promoId, names, resources, promo1, promo2, promo3, null, null);
    }

    protected void createPromoView(int promoId, String[] names, int[] resources, String promo1, String promo2, String promo3, String promo4, String promo5) {
        this.promo = new PromoViewHelper(this, promoId, names, resources, promo1, promo2, promo3, promo4, promo5);
    }

    public void startEngine() {
        startEngine(true, true, true);
    }

    /**
     * Steps run in order: wait for detection, start the engine, prime sound output, then the
     * microphone and listener. The microphone part returns early when RECORD_AUDIO is not granted
     * or the state manager declines, which also skips the listener; each step also needs its
     * argument and the matching should* field to be true.
     */
    public void startEngine(boolean startListener, boolean initSound, boolean acquireMic) {
        // wait for Superstar detection result before initializing sound
        if (ssLatch != null) {
            try {
                // Blocks the calling thread until the ping thread counts down; an interrupt just
                // ends the wait.
                ssLatch.await();
            } catch (InterruptedException e) {
            }
        }

        // begin() returning true counts as a fresh start, so engineStarted fires only then.
        if (Engine.getEngine().begin()) {
            Logger.debug("==1420==", "startEngine");
            engineStarted();
        }
        if (initSound) {
            Engine.getEngine().initSoundPlayer();
            // play silence to initialize sound API
            short[] shorts = new short[1600];
            // A zero-filled buffer of 1600 samples is played through an empty AddOnLessAnimation
            // subclass.
            WavSound sound = new WavSound(shorts);
            new AddOnLessAnimation() {
            }.playSound(sound);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || !getStateManager().shouldAcquireMicrophone()) {
            return;
        }

        if (acquireMic && shouldAcquireMicrophone) {
            Engine.getEngine().acquireMicrophone();
        }
        if (startListener && shouldStartListening) {
            Engine.getEngine().initListener();
        }
    }

    public void stopEngine() {
        stopEngine(true);
    }

    /**
     * Releasing the microphone is optional, so softPause can stop the engine but keep the
     * microphone. engineStopped fires only when stop() returns true.
     */
    public void stopEngine(boolean releaseMicrophone) {
        if (releaseMicrophone) {
            Engine.getEngine().releaseMicrophone();
        }
        if (Engine.getEngine().stop()) {
            Logger.debug("==1420==", "stopEngine");
            engineStopped();
        }
    }

    public static final int STORAGE_PERMISSION_REQUEST = 195;
    public static final int MICROPHONE_PERMISSION_REQUEST = 194;

    @Deprecated
    protected boolean onResumeHandlers() {
        boolean ret = true;
        synchronized (viewHandlers) {
            for (ViewHandler viewHandler : new LinkedList<ViewHandler>(viewHandlers)) {
                ret &= viewHandler.onResume();
            }
        }
        Logger.debug("returning = " + ret);
        return ret;
    }

    @Deprecated
    protected boolean onPauseHandlers() {
        boolean ret = true;
        synchronized (viewHandlers) {
            for (ViewHandler viewHandler : new LinkedList<ViewHandler>(viewHandlers)) {
                ret &= viewHandler.onPause();
            }
        }
        Logger.debug("returning = " + ret);
        return ret;
    }

    @Deprecated
    protected boolean onActivityResultHandlers(int requestCode, int resultCode, Intent data) {
        boolean ret = true;
        synchronized (viewHandlers) {
            for (ViewHandler viewHandler : new LinkedList<ViewHandler>(viewHandlers)) {
                ret &= viewHandler.onActivityResult(requestCode, resultCode, data);
            }
        }
        Logger.debug("returning = " + ret);
        return ret;
    }

    @Deprecated
    protected boolean onBackPressedHandlers() {
        boolean ret = true;
        synchronized (viewHandlers) {
            for (ViewHandler viewHandler : new LinkedList<ViewHandler>(viewHandlers)) {
                ret &= viewHandler.onBackPressed();
            }
        }
        Logger.debug("returning = " + ret);
        return ret;
    }

    @Deprecated
    protected boolean anyHandlerViewVisible() {
        synchronized (viewHandlers) {
            for (ViewHandler viewHandler : new LinkedList<ViewHandler>(viewHandlers)) {
                if (viewHandler.isViewVisible()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void softResume() {
        Util.ensureUiThread();
        if (!appSoftPaused) {
            Logger.debug("already running");
            return;
        }
        appSoftPaused = false;
        Logger.debug("" + this);

        startEngine();

        getStateManager().unblock();
        getStateManager().start(-2);

        afterSoftResume();
    }

    /**
     * Like softResume, but without the already-running check, without starting a state and without
     * calling afterSoftResume.
     */
    public void start() {
        Util.ensureUiThread();
        Logger.debug("" + this);
        appSoftPaused = false;
        startEngine();
        getStateManager().unblock();
    }

    protected void afterSoftResume() {
    }

    @Override
    public void softPause() {
        Util.ensureUiThread();
        if (appSoftPaused) {
            Logger.debug("already paused");
            return;
        }
        appSoftPaused = true;
        Logger.debug("" + this);

        getStateManager().stop();
        getStateManager().block();
        stopEngine(false);
        setupBackground(true);

        afterSoftPause();
    }

    /**
     * When already soft-paused, the state manager is left as softPause left it. In every case the
     * engine stops and releases the microphone, and unlike the soft variants there is no UI-thread
     * check.
     */
    public void stop() {
        Logger.debug("" + this);
        if (!appSoftPaused) {
            getStateManager().stop();
            messageQueue.stopProcessing();
            getStateManager().block();
            setupBackground(true);
        }
        stopEngine(true);
    }

    protected void afterSoftPause() {
    }

    protected void engineStarted() {
    }

    protected void engineStopped() {
    }


    protected void hideBackground() {
        TalkingFriendsApplication.getBackgroundView().setVisibility(View.GONE);
    }

    /**
     * Composes the engine's last frames on the background thread, then sets the bitmap and makes
     * the view visible on the UI thread. A null composition result puts a null bitmap into the
     * view.
     */
    @Override
    public void setupBackground(final boolean darken) {
        execHandler.post(new Runnable() {
            public void run() {
                Bitmap bm = setupBackground(Engine.getEngine().getLastBmps(), darken);
                final Bitmap bbm = bm;
                runOnUiThread(new Runnable() {
                    public void run() {
                        TalkingFriendsApplication.getBackgroundView().setImageBitmap(bbm);
                        TalkingFriendsApplication.getBackgroundView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Same as above for a single bitmap, always darkened, and without changing the view's
     * visibility.
     */
    public void setupBackground(final BitmapProxy bmProxy) {
        execHandler.post(new Runnable() {
            public void run() {
                List<BitmapProxy> list = new ArrayList<>(1);
                list.add(bmProxy);
                Bitmap bm = setupBackground(list, true);
                final Bitmap bbm = bm;
                runOnUiThread(new Runnable() {
                    public void run() {
                        TalkingFriendsApplication.getBackgroundView().setImageBitmap(bbm);
                    }
                });
            }
        });
    }

    /**
     * Returns null after logging an IOException; setupBackground then skips that proxy.
     */
    protected Bitmap getBackgroundBitmap(BitmapProxy bmProxy) {
        Bitmap b;
        try {
            b = bmProxy.loadBitmap(this, true);
        } catch (IOException e) {
            Logger.warning("Cannot load bitmap from " + bmProxy.getFilename() + "\n" + e.getMessage());
            b = null;
        }
        return b;
    }

    /**
     * Subclasses can override this to change the pixel format of the shared background bitmap;
     * RGB_565 carries no alpha channel.
     */
    protected Bitmap.Config getBackgroundImageConfig() {
        return Bitmap.Config.RGB_565;
    }

    /* Draw the given bitmaps into the background bitmap, applying the matrices defined in each BitmapProxy */
    public Bitmap setupBackground(List<BitmapProxy> bmProxies, boolean darken) {
        // A null list, or missing metrics because calcRatio has not run, gives null, which the
        // posting variants hand to the view.
        if (bmProxies == null) {
            return null;
        }
        if (metrics == null) {
            Logger.info("Quick fix - shouldn't happen");
            return null;
        }

        int cw = currCanvasWidth;
        if (cw <= 0) {
            cw = Engine.getEngine().currCanvasWidth;
        }
        int ch = currCanvasHeight;
        if (ch <= 0) {
            ch = Engine.getEngine().currCanvasHeight;
        }

        // The shared bitmap is recreated only when the canvas size changes; otherwise the new
        // picture is painted over the previous one.
        if (backgroundBitmap == null) {
            backgroundBitmap = Bitmap.createBitmap(cw, ch, getBackgroundImageConfig());
        } else if (backgroundBitmap.getWidth() != cw ||
                backgroundBitmap.getHeight() != ch) {
            // Holding lock before posting means the UI runnable cannot notify until wait() has
            // released the lock, so the signal cannot be lost. On the UI thread, runOnUiThread
            // runs the recycle at once and no wait happens.
            final Object lock = new Object();
            synchronized (lock) {
                // old bitmap is detached and recycled on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        TalkingFriendsApplication.getBackgroundView().setImageBitmap(null);
                        backgroundBitmap.recycle();
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                if ( ! Util.isUiThread()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            backgroundBitmap = Bitmap.createBitmap(cw, ch, getBackgroundImageConfig());
        }
        Canvas tempCanvas;
        tempCanvas = new Canvas(backgroundBitmap);

        int index = 0;
        Matrix defaultBgndMatrix = null;
        Matrix defaultAddOnMatrix = null;
        // index counts every proxy, including those whose bitmap failed to load, so only the first
        // list entry can use the background matrix and every later entry uses the add-on matrix.
        for (BitmapProxy bmProxy : bmProxies) {
            ++index;
            Bitmap b;

            b = getBackgroundBitmap(bmProxy);

            if (b == null) {
                Logger.warning(TAG, "Cannot load bitmap from " + bmProxy.getFilename());
                continue;
            }

            // The default matrices are built once, from the first bitmap that loads. Its proxy
            // size (or the bitmap size when the proxy size is zero) is fitted into the main
            // activity's metrics the same way calcRatio fits the image: 640x960 into 1080x1920
            // gives ratio 2 and left margin -100.
            if (defaultBgndMatrix == null) {
                defaultBgndMatrix = new Matrix();
                defaultAddOnMatrix = new Matrix();
                float w0 = bmProxy.w == 0 ? b.getWidth() : bmProxy.w;
                // A non-zero heightOverride replaces the source height. The vertical offsets then
                // come from the height override deltas times the ratio instead of from the
                // centring margin.
                float h0 = heightOverride == 0 ? (bmProxy.h == 0 ? b.getHeight() : bmProxy.h) : heightOverride;
                float cw0 = (float) TalkingFriendsApplication.getMainActivity().metrics.widthPixels;
                float ch0 = (float) TalkingFriendsApplication.getMainActivity().metrics.heightPixels;

                float centredScaledRatio;
                float leftMarginDelta;
                float topMarginDelta;
                if (cw0 / ch0 < w0 / h0) {
                    // original image is wider - keep height
                    centredScaledRatio = ch0 / h0;
                    leftMarginDelta = (float) (cw0 - centredScaledRatio * w0) / 2.0f;
                    topMarginDelta = 0;
                } else {
                    // original image is taller - keep width
                    centredScaledRatio = cw0 / w0;
                    leftMarginDelta = 0;
                    topMarginDelta = (float) (ch0 - centredScaledRatio * h0) / 2.0f;
                }
                // Subclass hook; by default the centring margin is returned unchanged.
                topMarginDelta = overrideTopMarginDelta(topMarginDelta);
                defaultBgndMatrix.preScale(centredScaledRatio, centredScaledRatio);
                defaultAddOnMatrix.preScale(centredScaledRatio, centredScaledRatio);
                defaultBgndMatrix.postTranslate(leftMarginDelta, heightOverride == 0 ? topMarginDelta : (heightOverrideDelta * centredScaledRatio));

                if (heightOverride != 0) {
                    defaultAddOnMatrix.postTranslate(leftMarginDelta, heightOverrideAddOnDelta * centredScaledRatio);
                } else {
                    defaultAddOnMatrix.postTranslate(leftMarginDelta, topMarginDelta);
                }
            }

            // A proxy's customMatrix takes priority over both defaults. Whichever is chosen is
            // copied, so the adjustments below never change the shared matrix.
            Matrix m = bmProxy.customMatrix == null ? (index == 1 ? defaultBgndMatrix : defaultAddOnMatrix) : bmProxy.customMatrix;
            m = new Matrix(m);
            // The pre* steps act in the bitmap's own coordinates before the base matrix, and the
            // post* steps act in canvas coordinates after it.
            m.preTranslate(bmProxy.xPre, bmProxy.yPre);
            m.postTranslate(bmProxy.x, bmProxy.y);
            m.preScale(bmProxy.rPre, bmProxy.rPre);
            m.postScale(bmProxy.rPost, bmProxy.rPost);
            // Scales bitmaps authored at another height to the sample image height, e.g. imgHeight
            // 960 and actualHeight 480 add a 2x scale.
            if (bmProxy.actualHeight != 0) {
                float hr = imgHeight / bmProxy.actualHeight; // standardize custom origin
                m.preScale(hr, hr);
            }
            tempCanvas.drawBitmap(b, m, null);

            // Bitmaps marked cacheable stay alive even when they are recyclable.
            if (bmProxy.canRecycle && !bmProxy.canCache) {
                b.recycle();
            }
        }

        // Alpha 0x77 is 119 of 255, so roughly 47 percent black is laid over the whole picture.
        if (darken) {
            tempCanvas.drawARGB(0x77, 0x00, 0x00, 0x00);  // darkening
        }

        // The same shared bitmap object comes back on every call, so callers hold a reference to
        // it, not a copy.
        return backgroundBitmap;
    }

    /**
     * Walks the view tree depth-first, detaching background drawable callbacks and emptying each
     * ViewGroup after its children have been handled.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public Dialog checkAndOpenDialog(int id) {
        return checkAndOpenDialog(id, null);
    }

    public Dialog checkAndOpenDialog(int id, Dialog dialog) {
        return dialogManager.checkAndOpenDialog(id, dialog);
    }

    public void checkAndCloseDialog(int id) {
        checkAndCloseDialog(id, null);
    }

    /**
     * With no dialog given, it looks up the shown dialog by id and does nothing if there is none.
     * Exceptions from cancel are ignored, so the id is still removed from the shown map.
     */
    public final void checkAndCloseDialog(int id, DialogInterface dialog) {
        Logger.debug("id: " + id);
        if (dialog == null) {
            dialog = dialogManager.getShownDialogs().get(id);
        }
        if (dialog == null) {
            return;
        }
        try {
            dialog.cancel();
        } catch (Throwable t) {
        }
        dialogManager.getShownDialogs().remove(id);
    }

    public void onDialogAnswered(int id) {
        dialogManager.onDialogAnswered(id);
    }

    public void onDialogCanceled(int id) {
        dialogManager.onDialogCanceled(id);
    }

    /**
     * Closes the first remaining id on each pass until the shown map is empty. It returns at once
     * when the dialog manager was never created.
     */
    protected final void closeAllDialogs() {
        Logger.debug("" + this);
        if (dialogManager == null) {
            return;
        }
        while (!dialogManager.getShownDialogs().isEmpty()) {
            checkAndCloseDialog(dialogManager.getShownDialogs().keySet().iterator().next());
        }
    }


    /**
     * Opens a soft view only when the activity is started, resumed and not soft-paused, and only
     * if the id resolves and the helper can show. The activity soft-pauses before showing, and the
     * helper gets the current banner height in pixels.
     */
    public SoftViewHelper checkAndOpenSoftView(int softViewId) {
        Logger.debug("id: " + softViewId + ", started = " + started + ", paused = " + paused + ", appSoftPaused = " + appSoftPaused);
        if (!started) {
            return null;
        }
        if (paused) {
            return null;
        }
        if (appSoftPaused) {
            return null;
        }
        SoftViewHelper softViewHelper = resolveSoftView(softViewId);
        if (softViewHelper == null) {
            return null;
        }
        if (!softViewHelper.canShow()) {
            return null;
        }
        softPause();
        softViewHelper.show();

        softViewHelper.onBannerHeightChange(mO7adsManager.getBannerHeightInPx(this));

        shownSoftView = softViewHelper;
        return softViewHelper;
    }

    /**
     * Hides the helper and clears shownSoftView even when the activity is not started. While
     * paused, only the soft-pause flag is cleared and the engine is not restarted; otherwise a
     * subclass may pick a new state, then softResume and afterSoftViewHidden run.
     */
    public void checkAndCloseSoftView(int softViewId) {
        Logger.debug("id: " + softViewId);
        final SoftViewHelper softViewHelper = resolveSoftView(softViewId);
        if (softViewHelper == null) {
            return;
        }
        softViewHelper.hide();
        shownSoftView = null;

        if (!started) {
            return;
        }

        if (paused) {
            appSoftPaused = false;
            return;
        }
        com.ixtenix.gamelogic.State newState = getStateAfterSoftViewClose(softViewId);
        if (newState != null) {
            getStateManager().changeState(newState);
        }
        softResume();

        afterSoftViewHidden(softViewId);
    }

    protected void afterSoftViewHidden(int softViewId) {
        Logger.debug("==888==", "id: " + softViewId);
        // Only the info view (-1) has a follow-up: an interstitial through infoViewHidden, when
        // its helper allows one after closing.
        if (softViewId == -1) {
            SoftViewHelper softViewHelper = resolveSoftView(softViewId);
            if(softViewHelper != null && softViewHelper instanceof InfoWebViewHelper && ((InfoWebViewHelper) softViewHelper).isCanShowInterstitialAfterClose()){
                infoViewHidden();
            }
        }
    }

    /**
     * Maps ids to helpers: -11 and -3 share gridViewHelper with the shop or the grid URL, -1 is
     * the info view, -12 is the interstitial view, and any other id gives null. Resolving -11 or
     * -3 sets the grid helper's URL as a side effect, so the last id resolved decides which page
     * it loads.
     */
    protected SoftViewHelper resolveSoftView(int softViewId) {
        SoftViewHelper softViewHelper;
        switch (softViewId) {
            case -11:
                gridViewHelper.setLoadUrl(GridManager.getShopHtmlUrl(this));
                softViewHelper = gridViewHelper;
                break;
            case -3:
                gridViewHelper.setLoadUrl(GridManager.getGridHtmlUrl(this));
                softViewHelper = gridViewHelper;
                break;
            case -1:
                softViewHelper = infoWebViewHelper;
                break;
            case -12:
                softViewHelper = o7InterstitialViewHelper;
                break;
            default:
                softViewHelper = null;
                break;
        }
        return softViewHelper;
    }

    protected void closeCurrentSoftView() {
        Logger.debug("" + this);
        if (shownSoftView == null) {
            return;
        }
        shownSoftView.cancel();
    }

    /**
     * Returns false when no soft view is shown, and otherwise whatever the view reports.
     */
    protected boolean pressBackOnCurrentSoftView() {
        Logger.debug("" + this);
        if (shownSoftView == null) {
            return false;
        }
        return shownSoftView.onBackPressed();
    }

    protected com.ixtenix.gamelogic.State getStateAfterSoftViewClose(int softViewId) {
        return null;
    }

    /**
     * Parses the scaleFactor string resource; a non-numeric value throws NumberFormatException.
     */
    protected final float getScaleFactor() {
        String scaleFactor = getString(R.string.scaleFactor);
        float scale = Float.parseFloat(scaleFactor);
        return scale;
    }

    public boolean isPaused() {
        return paused;
    }


    public boolean isAppSoftPaused() {
        return appSoftPaused;
    }

    public boolean isStarted() {
        return started;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Runs r on the UI handler and blocks until it has finished, so it must be called off the UI
     * thread. The caller holds the lock while posting and the posted runnable must take the same
     * lock, so the signal cannot fire before await has released it.
     */
    public void postAndWait(Runnable r) {
        final Runnable action = r;
        final Lock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();
        lock.lock();
        try {
            Runnable waitThread = new Runnable() {
                public void run() {
                    lock.lock();
                    try {
                        action.run();
                    } finally {
                        // Signalled in finally, so the caller wakes even if the action throws.
                        cond.signal();
                        lock.unlock();
                    }
                }
            };
            getUiHandler().post(waitThread);
            try {
                cond.await();
            } catch (InterruptedException e) {
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The same name Android uses for the default shared preferences file.
     */
    @Override
    public String getPreferencesName() {
        return getPackageName() + "_preferences";
    }

    public StateManager getStateManager() {
        return StateManager.getInstance();
    }

    public RecorderMenuView getRecorderMenuView() {
        return recorderMenuView;
    }

    public VideoSharingGalleryView getVideoSharingGalleryView() {
        return videoSharingGalleryView;
    }

    public PromoViewHelper getPromo() {
        return promo;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public VcaManager getVcaManager() {
        return vcaManager;
    }

    public AddOnManager getAddOnManager() {
        return addOnManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public EventTracker getEventTracker() {
        return eventTracker;
    }


    public Listener.ListenerLoop getListenerLoop() {
        return null;
    }

    public void microphoneAcquireDelay() {
    }

    public void microphoneReleaseDelay() {
    }

    @Override
    public abstract void houseAdClicked();

    /**
     * Resets clipLoaded and calls onRewardedVideoShown before showing. The legacy path runs
     * showClip on a new thread, off the UI thread.
     */
    @UiThread
    public void startClip() {
        Util.ensureUiThread();
        clipLoaded = false;
        onRewardedVideoShown();
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            mO7adsManager.showRewarded(getActivity());
        } else {
            new Thread() {
                public void run() {
                    clipManager.showClip();
                }
            }.start();
        }
    }

    public int getRecTime() {
        return 45000;
    }

    public String getMPEG4BitRate() {
        return "448k";
    }

    public void recorderHasStopped(Recorder recorder) {
        recorder.videoGenerator.stop();
    }

    /**
     * Runs on the UI thread: it registers the callback for every later onStart and, if the
     * activity is already started (nStart > 0), also runs it once right away.
     */
    public void addOnStartCallback(final Runnable runnable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                onStartCallbacks.add(runnable);
                if (nStart > 0)
                    runnable.run();
            }
        });
    }

    public void removeOnStartCallback(final Runnable runnable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                onStartCallbacks.remove(runnable);
            }
        });
    }

    /**
     * Mirror of addOnStartCallback: the callback runs right away when the activity is currently
     * stopped (nStart == 0).
     */
    public void addOnStopCallback(final Runnable runnable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                onStopCallbacks.add(runnable);
                if (nStart == 0)
                    runnable.run();
            }
        });
    }

    public void removeOnStopCallback(final Runnable runnable) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                onStopCallbacks.remove(runnable);
            }
        });
    }

    /**
     * Fires event -4 and lowers nStart before the stop callbacks run, so they see the stopped
     * count.
     */
    protected void onStop() {
        super.onStop();
        eventBus.fireEvent(-4);
        --nStart;
        for (Runnable r : onStopCallbacks) {
            r.run();
        }
        if (interstitial != null) {
            interstitial.onStop(this);
        }
    }

    /**
     * Fires event -3 and raises nStart before the start callbacks run.
     */
    protected void onStart() {
        super.onStart();
        eventBus.fireEvent(-3);
        ++nStart;
        for (Runnable r : onStartCallbacks) {
            r.run();
        }
        if (interstitial != null) {
            interstitial.onStart(this);
        }
    }

    protected void onRestart() {
        super.onRestart();
        eventBus.fireEvent(-12);
    }

    /**
     * Back listeners from the ad manager are not stored; this method and the remove below do
     * nothing.
     */
    @Override
    public void addOnBackPressedListener(AdManager.OnBackPressedListener listener) {
    }

    @Override
    public void removeOnBackPressedListener(AdManager.OnBackPressedListener listener) {
    }

    /**
     * Keeps only the given listener and drops any earlier ones.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.clear();
        onBackPressedListeners.add(listener);
    }

    /**
     * Removes the first child of the content view that is not topLevel, so at most one view goes
     * per call. The lookups run on the calling thread and the removal on the UI thread.
     */
    @Override
    public void removeOtherViews() {
        final View topLevel = this.findViewById(R.id.topLevel);
        final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        runOnUiThread(new Runnable() {
            public void run() {
                for (int i = 0; i < content.getChildCount(); i++) {
                    View childView = content.getChildAt(i);
                    if (childView != topLevel) {
                        content.removeView(childView);
                        break;
                    }
                }
            }
        });
    }

    public float overrideTopMarginDelta(float topMarginDelta) {
        return topMarginDelta;
    }

    protected void setupSurfaceView() {
    }

    public void setupHeightOverrides() {
    }

    protected int getAssetListID() {
        return -1;
    }

    @Override
    public boolean wardrobeItemExists(String name) {
        return false;
    }

    public void forceGridCheck() {
    }

    /**
     * Interstitials shown since the last resetInterstitials (called from onNewIntent). A non-zero
     * value blocks legacy interstitials and postitials.
     */
    protected int nInterstitialShown;

    @Override
    public void interstitialShown() {
        ++nInterstitialShown;
    }

    public boolean shouldStartAdsImmediately() {
        return true;
    }

    /**
     * Checks in order: interstitials enabled in resources, not full version, not recording, then
     * the provider. The library path asks whether an interstitial is loaded; the legacy path
     * allows one per session, meaning no interstitial shown and no postitial retrieved, unless the
     * interstitial ignores that rule.
     */
    @Override
    public boolean canShowInterstitial() {
        if (!getResources().getBoolean(R.bool.useInterstitials)) {
            return false;
        }

        if (isFullVersion(true)) {
            Logger.debug("InterstitialFetchManager", "Cant show interstitial - full version");
            return false;
        }

        if (isRecording()) {
            return false;
        }

        if (O7AdsManager.USE_O7_ADS_LIBRARY && mO7adsManager != null) {
            return O7Ads.getInterstitials().isLoaded();
        } else {
            if (interstitial == null) {
                return false;
            }
            return interstitial.shouldIgnoreOnePerSessionRule()
                    || (nInterstitialShown == 0 && nPostitialRetrieved == 0);
        }
    }

    @Override
    public boolean ignoreInterstitialLoadInterval() {
        return false;
    }

    @Override
    public void interstitialLoaded() {
    }

    public boolean isInterstitialAutoPlayEnabled() {
        return true;
    }

    public double getFramesToCutAdjustFactor() {
        return framesToCutAdjustFactor;
    }

    public ViewGroup getSoftViewPlaceholder() {
        return softViewPlaceholder;
    }

    protected void setSoftViewPlaceholder(ViewGroup softViewPlaceholder) {
        this.softViewPlaceholder = softViewPlaceholder;
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        isBackgroundVisible = backgroundVisible;
    }

    public boolean isBackgroundVisible() {
        return isBackgroundVisible;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Pings on a new thread, starts the repeating beep, then counts ssLatch down so that a waiting
     * startEngine can continue. detectSS creates the latch before calling this.
     */
    protected void pingSS() {
        Thread pingThread = new Thread() {
            public void run() {
                SuperstarDetector.pingSS();
                SuperstarsSoundGenerator.getInstance().playRepeatingSound(SuperstarsSoundGenerator.ALL_DOLLS_DOMINANT_BEEP_ID);
                ssLatch.countDown();
            }
        };
        pingThread.start();
    }

    /**
     * For each id inside the SUPERSTARS table, stores the current epoch seconds under "toy" plus
     * the table entry, then enables superstar mode exactly when the list is non-empty. A null list
     * changes nothing.
     */
    public void notifySSPresent(List<Integer> ssIds) {
        if (ssIds == null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        for (int ssId : ssIds) {
            if (ssId < FunNetworks.SUPERSTARS.length) {
                edit.putLong("toy" + FunNetworks.SUPERSTARS[ssId], System.currentTimeMillis() / 1000L);
            }
        }
        edit.apply();

        TalkingFriendsApplication.setSuperStarMode(!ssIds.isEmpty());
    }

    @Override
    public boolean positionInKeywords(String position, Set<String> originalKeywords) {
        Logger.debug("==010==", "keywords = " + originalKeywords);
        return originalKeywords.contains(position);
    }

    public boolean showInterstitial(String screenFrom, String screenTo) {
        return showInterstitial(screenFrom, screenTo, false);
    }

    /**
     * Skipped while recording and for the full version. The show call runs on the UI thread: a
     * worker thread holds the retVal monitor while posting and then waits, so the notify cannot
     * arrive before the wait. On the UI thread, runOnUiThread runs the lambda at once, so the
     * result is already set and no wait is needed.
     */
    public boolean showInterstitial(String screenFrom, String screenTo, boolean forced) {

        Logger.info("InterstitialFetchManager", "Attempting to show interstitial from scene %s to scene %s", screenFrom, screenTo);

        if (isRecording()) {
            Logger.info("InterstitialFetchManager", "Skip showing interstitial - recording in progress");
            return false;
        }

        if (isFullVersion(true)) {
            Logger.info("InterstitialFetchManager", "Skip showing interstitial - full version");
            return false;
        }

        // A one-element array lets the lambda return its result and also serves as the monitor.
        final boolean[] retVal = {false};

        synchronized (retVal) {

            runOnUiThread(() -> {
                if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                    retVal[0] = O7Ads.getInterstitialFetchManager().showInterstitial(screenFrom, screenTo, forced);
                } else {
                    retVal[0] = interstitial.showAd();
                }
                synchronized (retVal) {
                    retVal.notify();
                }
            });

            if (!Util.isUiThread()) {
                try {
                    retVal.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return retVal[0];
        }

    }

    protected abstract void hideInterstitial();

    protected abstract void underSplashInitialization();

    /**
     * Sets paused and fires -2 before tearing down ads and sessions. The legacy interstitial and
     * the clip manager are paused only when the ads library is off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        eventBus.fireEvent(-2);

        hideAds();
        hideInterstitial();

        if (interstitial != null && !O7AdsManager.USE_O7_ADS_LIBRARY)
            interstitial.onPause(this);
        eventTracker.endSession();

        w3iSessionManager.onPause();
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            clipManager.onPause();
        }

        O7Postitial.onPause(this);
        newsPlugin.onAppPause(false);
        mO7adsManager.removeOnBannerHeightChangeListener(this);
        mO7adsManager.onPause(getActivity());
        eventTracker.endSessionDevel();
    }

    /**
     * Found in onResume on first use; showAds passes it to the ads library.
     */
    public FrameLayout mBannerView;

    @Override
    protected void onResume() {
        // Looks up the banner container before anything else; a layout without R.id.banner_view
        // fails the checkNotNull here.
        if (mBannerView == null) {
            mBannerView = (FrameLayout) findViewById(R.id.banner_view);
            Preconditions.checkNotNull(mBannerView, "Define banner view ");
        }
        mO7adsManager.addOnBannerHeightChangeListener(this);

        super.onResume();
        paused = false;
        eventBus.fireEvent(-1);
        eventTracker.startSessionDevel(getEventTracker().getBQTracker());

        AdvertisingIdUtils.updateAdvertisingId(getApplicationContext());

        // hideAdsNextResume suppresses ads for exactly one resume. Otherwise ads show unless news
        // or the splash is on screen.
        if (hideAdsNextResume) {
            hideAdsNextResume = false;
        } else if (!newsOpened && !isSplashShown.get()) {
            showAds();
        }

        mO7adsManager.onResume(getActivity());
        //clear cache
        Util.clearIsO7SignedAppCache();
        FunNetworks.setiBAD(AdManager.isAdTrackingDisabled());
        Util.enableImmersiveMode(this);

        if (interstitial != null && !O7AdsManager.USE_O7_ADS_LIBRARY)
            interstitial.onResume(this);

        w3iSessionManager.onResume();
        Offers.onResume();
        if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
            clipManager.onResume();
        }

        O7Postitial.onResume(this);

        eventTracker.startSession();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1232);

        newsPlugin.onAppResume();

        // Runs on every resume until underSplashInitializationExecuted becomes true.
        if (!underSplashInitializationExecuted.get()) {
            underSplashInitialization();
        }

        if (shownSoftView != null) {
            shownSoftView.onBannerHeightChange(mO7adsManager.getBannerHeightInPx(this));
        }

        // Results queued while paused are replayed one at a time, each in its own UI handler
        // message after onResume returns.
        while (!postponedActivityResult.isEmpty()) {
            final ActivityResult activityResult = postponedActivityResult.poll();
            getUiHandler().post(() -> onActivityResultAfterResume(activityResult));
        }

        // Debug buttons appear only for build types up to 1, the same ones that get file logging
        // in onCreate.
        if (AppConfig.getO7BuildType() <= 1) {
            addDebugBtns();
        }

    }

    /**
     * Returns true after an exception, so the event counts as handled instead of propagating.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            // swallow exceptions thrown while dispatching touch events
            Logger.error(TAG, "", e);
            return true;
        }
    }

    @Deprecated
    public InfoWebViewHelper getInfoViewHelper() {
        return infoWebViewHelper;
    }

    @UiThread
    protected void showSplash() {
        hideAds();
        SplashView splashView = (SplashView) findViewById(R.id.splashView);

        Preconditions.checkNotNull(splashView, "Include \"<include layout=\"@layout/splash_view\"/>\" in your main layout");
        splashView.setSplashImagePath(TalkingFriendsApplication.getPathToSplashScreen());
        splashView.show();
        isSplashShown.set(true);
        Engine.getEngine().setHideSplashOnNextDraw(true);
    }

    protected abstract void onPurchase(PurchaseStateChangeData data);

    /**
     * Legacy reference count: only the step of adsRunning from 0 to 1 resumes adManager, and ads
     * become visible only if adsShown is exactly 1. Full-version users get hideAds instead.
     */
    protected void resumeAds() {
        getUiHandler().post(new Runnable() {
            public void run() {
                if (isFullVersion(true)) {
                    Logger.debug("Banner", "Skip showing banner in onResume() - full version or paid user on BE");
                    hideAds();
                    return;
                }
                if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                    if (adManager == null) {
                        return;
                    }
                    ++adsRunning;
                    if (adsRunning != 1) {
                        return;
                    }
                    adManager.onResume();
                    if (adsShown != 1) {
                        return;
                    }
                    View adLayout = findViewById(R.id.adLayout);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.VISIBLE);
                    }
                    adManager.showAds();
                }
            }
        });
    }

    /**
     * Only the step of adsRunning from 1 to 0 pauses adManager; nothing happens on the library
     * path.
     */
    protected void pauseAds() {
        getUiHandler().post(new Runnable() {
            public void run() {
                if (!O7AdsManager.USE_O7_ADS_LIBRARY) {
                    if (adManager == null) {
                        return;
                    }
                    --adsRunning;
                    if (adsRunning != 0) {
                        return;
                    }
                    adManager.onPause();
                }
            }
        });
    }

    /**
     * Full version hides instead, and nothing shows while the splash is up. On the legacy path
     * every call adds to adsShown, but the banner appears only when the count reaches exactly 1
     * while ads are running. Example: two showAds and one hideAds leave adsShown at 1, so the
     * banner stays visible.
     */
    public void showAds() {

        if (isFullVersion(true)) {
            Logger.debug("Banner", "Skip showing banner in showAds() - full version or paid user on BE");
            hideAds();
            return;
        }
        if (isSplashShown.get()) {
            return;
        }
        getUiHandler().post(() -> {
            if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                mO7adsManager.showBanners(getActivity(), mBannerView);
            } else {
                if (adManager == null) {
                    return;
                }
                ++adsShown;
                if (adsRunning == 0) {
                    return;
                }
                if (adsShown != 1) {
                    return;
                }
                View adLayout = findViewById(R.id.adLayout);
                if (adLayout != null) {
                    adLayout.setVisibility(View.VISIBLE);
                }
                adManager.showAds();
            }
        });
    }

    public void hideAds() {
        hideAds(View.INVISIBLE);
    }

    /**
     * The legacy path lowers adsShown and hides only when it reaches 0 while ads are running.
     * visibility is applied to adLayout; the default INVISIBLE keeps its layout space.
     */
    public void hideAds(int visibility) {
        getUiHandler().post(() -> {
            if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                mO7adsManager.hideBanners();
            } else {
                if (adManager == null) {
                    return;
                }
                --adsShown;
                if (adsRunning == 0) {
                    return;
                }
                if (adsShown != 0) {
                    return;
                }
                View adLayout = findViewById(R.id.adLayout);
                if (adLayout != null) {
                    adLayout.setVisibility(visibility);
                }
                adManager.hideAds();
            }
        });
    }

    /**
     * Pauses ads, then hides them: the library disables banners and reports height 0, while the
     * legacy path acts only on the first call, setting adLayout to GONE.
     */
    public void disableAds() {
        pauseAds();
        getUiHandler().post(new Runnable() {
            public void run() {
                if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                    mO7adsManager.disableBanners();
                    onBannerHeightChange(0);
                } else {
                    if (adManager == null) {
                        return;
                    }
                    ++nAdsDisabled;
                    if (nAdsDisabled != 1) {
                        return;
                    }
                    View adLayout = findViewById(R.id.adLayout);
                    if (adLayout != null) {
                        adLayout.setVisibility(View.GONE);
                    }
                    adManager.hideAds();
                }
            }
        });
    }

    /**
     * Legacy ad reference counts, changed only inside runnables posted to the UI handler, so they
     * are always updated on the main thread.
     */
    private int adsRunning;
    private int adsShown;
    private int nAdsDisabled;
    /**
     * Raised by postitialRetrieved and reset by postitialShown; a non-zero value blocks legacy
     * interstitials.
     */
    protected int nPostitialRetrieved;

    public abstract boolean isFullVersion(boolean usePendingValue);

    /**
     * The "iPU" flag from the private "prefs" file; false when it is absent.
     */
    public boolean isPayingUserOnBackend() {
        SharedPreferences preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return preferences.getBoolean("iPU", false);
    }

    /**
     * Needs purchaseManager from postCreate; a null or empty id set counts as no purchase.
     */
    protected boolean hasUserMadePurchase() {
        final Set<String> boughtIaps = purchaseManager.getBoughtIapIds();
        return boughtIaps != null && !boughtIaps.isEmpty();
    }

    public void gotClipPoints(ClipProvider clipProvider, final int amount) {

    }

    public void gotClipPoints(String rewardUnit, final int amount) {

    }

    public void gotMiscPoints(String rewardUnit, final int amount) {

    }

    public void gotPoints(OfferProvider offerProvider, final int amount) {

    }

    public void gotO7Reward(String rewardUnit) {

    }

    public int offersPointsDivisor() {
        return 1;
    }

    /**
     * Every instance fires -6, but only the first also removes its six listeners and destroys the
     * interstitial, matching the split in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        eventBus.fireEvent(-6);

        if (instanceNumber > 1) {
            return;
        }

        eventBus.removeListener(-202, this);
        eventBus.removeListener(-209, this);
        eventBus.removeListener(-23, this);
        eventBus.removeListener(-26, this);
        eventBus.removeListener(-203, this);
        eventBus.removeListener(-1200, this);

        if (interstitial != null) {
            interstitial.onDestroy(this);
        }
        Logger.debug("==330==", "onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Request code 102 goes to Util.handleUIDIntent, with null data unless RESULT_OK, and only
     * returns early on failure. An interstitial may consume the result; otherwise it reaches the
     * bus as -8 at once, and the handlers as -9 either now or after the next resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("==UID== onActivityResult " + requestCode + " resultCode "
                + resultCode);

        if (requestCode == 102) {
            if (resultCode != RESULT_OK) {
                Util.handleUIDIntent(this, null);
                return;
            }
            Util.handleUIDIntent(this, data);
        }

        if (interstitial != null) {
            boolean consumed = interstitial.hasReturned(data);
            if (consumed) {
                return;
            }
        }

        // Results that arrive before the activity is started are dropped.
        if (!started) {
            return;
        }
        ActivityResult activityResult = new ActivityResult(requestCode, resultCode, data);
        getEventBus().fireEvent(-8, activityResult);
        if (paused) {
            postponedActivityResult.add(activityResult);
        } else {
            onActivityResultAfterResume(activityResult);
        }
    }

    /**
     * Second stage of result handling, run only while resumed: fires -9 and then calls the
     * deprecated view handlers.
     */
    protected void onActivityResultAfterResume(ActivityResult activityResult) {
        getEventBus().fireEvent(-9, activityResult);
        onActivityResultHandlers(activityResult.getRequestCode(),
                activityResult.getResultCode(),
                activityResult.getData());
    }

    /**
     * The provider name is ignored; the flag is set and onRewardedVideoLoaded is called on the UI
     * thread.
     */
    @Override
    public void clipLoaded(String provider) {
        runOnUiThread(new Runnable() {
            public void run() {
                Logger.debug("==060==", "clipLoaded 010");
                clipLoaded = true;
                onRewardedVideoLoaded();
            }
        });
    }

    public InfoWebViewHelper getInfoWebViewHelper() {
        return infoWebViewHelper;
    }

    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public boolean isInDebugMode() {
        return TalkingFriendsApplication.isInDebugMode();
    }

    public abstract CommonDialogManager initializeDialogManager();

    @Deprecated
    public boolean isGotNewIntent() {
        return false;
    }

    public String getAppName() {
        return TalkingFriendsApplication.getAppName();
    }

    /**
     * False when the engine has no recorder.
     */
    public boolean isRecording() {
        if (Engine.getEngine().recorder != null) {
            return Engine.getEngine().recorder.isRecording();
        }
        return false;
    }

    @Override
    public void setOnBackPressedListener(final AdManager.OnBackPressedListener listener) {
        setOnBackPressedListener(new OnBackPressedListener() {
            public boolean onBackPressed(MainProxy proxy) {
                return listener.onBackPressed();
            }
        });
    }

    public void stopDrawing() {
        Engine.getEngine().stopDrawing();
    }

    public void startDrawing() {
        Engine.getEngine().startDrawing();
    }

    public int getFlurryExchangeRate() {
        return -1;
    }

    /**
     * Returns the amount of the IAP currency for the given currency name, or -1 when the pack
     * manager is missing, not ready, or has no amount.
     */
    public int getExchangeRate(String currencyName) {
        IapPackManager iapPackManager = getIapPackManager();
        if (iapPackManager == null) {
            return -1;
        }
        if (!iapPackManager.isReady()) {
            return  -1;
        }
        Integer amount = iapPackManager.getAmount(currencyName, getIapCurrencyName());
        if (amount == null) {
            return -1;
        } else {
            return amount;
        }
    }

    public String getIapCurrencyName() {
        return "coins";
    }

    public String getUserAgent() {
        return TalkingFriendsApplication.getUserAgent();
    }

    /**
     * Video frame of 176x144 with the picture letterboxed to the image aspect ratio r: setup fills
     * vh and padTop when the image is wider than 176:144, and vw and padLeft otherwise. Example: r
     * = 0.667 gives vw = (int)(144 * 0.667) = 96 and padLeft = (176 - 96) / 2 = 40; r = 1.5 gives
     * vh = (int)(176 / 1.5) = 117 and padTop = 13.
     */
    public static class MMSParams {
        public static int mmsh = 144;
        public static int mmsw = 176;
        public static float mmsr = (float) mmsw / (float) mmsh;
        public static int vh = mmsh;
        public static int vw = mmsw;
        public static int padTop = 0;
        public static int padLeft = 0;

        private static void setup(float r) {
            if (mmsr < r) {
                vh = (int) ((float) mmsw / r);
                padTop = (mmsh - vh) / 2;
            } else {
                vw = (int) ((float) mmsh * r);
                padLeft = (mmsw - vw) / 2;
            }
        }
    }

    public void nativeAdLoaded(String rid) {

    }

    public void nativeAdClosed() {

    }

    public void nativeAdLoadFail() {

    }

    protected Map<String, List<String>> assetList;

    public Map<String, List<String>> getAssetList() {
        return assetList;
    }

    /**
     * Groups the lines of the raw resource by folder: "animations/idle/frame1.png" adds
     * "frame1.png" to the list for "animations/idle". Lines without a slash are skipped, order
     * within a folder is kept, and a read error leaves the entries read so far.
     */
    protected void loadAssetList() {
        if (getAssetListID() < 0) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(getAssetListID())));
        try {
            assetList = new HashMap<>();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                int idx = line.lastIndexOf('/');
                if (idx < 0) {
                    // no folder part - skip
                    continue;
                }
                String folder = line.substring(0, idx);
                List<String> fileNames = assetList.get(folder);
                if (fileNames == null) {
                    fileNames = new LinkedList<>();
                    assetList.put(folder, fileNames);
                }
                fileNames.add(line.substring(idx + 1));
            }
        } catch (IOException e) {
            Logger.error(TAG, "" + e, e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Logger.error(TAG, "" + e, e);
            }
        }
    }

    @Override
    public boolean useOffers() {
        return TalkingFriendsApplication.getSettings().useOffers();
    }

    @Override
    public SharedPreferences getPreferences() {
        return getSharedPreferences();
    }

    @Override
    public String getSharedPreferencesName() {
        return "prefs";
    }

    @Override
    public synchronized void addOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener) {
        onWindowFocusChangedListeners.add(listener);
    }

    @Override
    public synchronized void removeOnWindowFocusChangedListener(AdManager.OnWindowFocusChangedListener listener) {
        onWindowFocusChangedListeners.remove(listener);
    }

    /**
     * Synchronized with the add/remove methods, so the listener set cannot change from another
     * thread during the loop. Gaining focus re-enters immersive mode and sets the static
     * ishadFocus flag, which nothing in this class clears.
     */
    @Override
    public synchronized void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            Util.enableImmersiveMode(getActivity());
            ishadFocus = true;
        }

        for (AdManager.OnWindowFocusChangedListener l : onWindowFocusChangedListeners) {
            l.onWindowFocusChanged(hasFocus);
        }
    }

    public static boolean ishadFocus = false;

    /**
     * Does nothing when no activity can handle the intent. Otherwise each intercept may claim the
     * launch by returning true, and the first one to do so stops it.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent.resolveActivity(getPackageManager()) != null) {
            for (AdManager.StartActivityIntercept sai : startActivityIntercepts) {
                if (sai.startActivityForResult(intent, requestCode)) {
                    return;
                }
            }
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public synchronized void addStartActivityIntercept(AdManager.StartActivityIntercept startActivityIntercept) {
        startActivityIntercepts.add(startActivityIntercept);
    }

    @Override
    public synchronized void removeStartActivityIntercept(AdManager.StartActivityIntercept startActivityIntercept) {
        startActivityIntercepts.remove(startActivityIntercept);
    }

    @Override
    public synchronized void addFindContentIntercept(AdManager.FindContentIntercept findContentIntercept) {
        findContentIntercepts.add(findContentIntercept);
    }


    @Override
    public synchronized void removeFindContentIntercept(AdManager.FindContentIntercept findContentIntercept) {
        findContentIntercepts.remove(findContentIntercept);
    }

    /**
     * Only the content id is intercepted: each FindContentIntercept gets the real content view,
     * and the first non-null result replaces it. All other ids go straight to the superclass.
     */
    @Override
    public View findViewById(int id) {
        if (id == android.R.id.content) {
            for (AdManager.FindContentIntercept fci : findContentIntercepts) {
                View view = fci.findContentView((ViewGroup) super.findViewById(id));
                if (view != null)
                    return view;
            }
        }
        return super.findViewById(id);
    }

    public void onRecorderMenuShown() {
        Logger.debug("recorded a movie");
    }

    public void onRecStart(Recorder recorder) {
    }

    public void onRecStop(Recorder recorder) {
    }

    /**
     * With beAndroidCompliant set, back sends the user to the home screen instead, after telling
     * the news plugin the app is pausing; otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (O7Postitial.beAndroidCompliant) {
            newsPlugin.onAppPause(true);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    protected void resetInterstitials() {
        nInterstitialShown = 0;
    }

    /**
     * setIntent makes getIntent return the new intent. The interstitial count resets, so a new
     * launch gets a fresh interstitial allowance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        resetInterstitials();
        eventBus.fireEvent(-13, intent);
    }

    protected abstract TalkingFriendsApplicationSettings initNewSettings(MainProxy mainProxy);

    public void afterSoundProcessingInit(SoundProcessing soundProcessing) {
    }

    public boolean startSpecialOffers() {
        Logger.debug("==180==", "startSpecialOffers");
        return false;
    }

    public void cantRecord() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cantRecord), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean useAlternateSoundRecordingMethod() {
        return false;
    }

    public boolean checkIsPremiumDisabled() {
        return false;
    }

    public String getTrailingImage() {
        return "animations/padding/padding.jpg";
    }

    public String getTrailingImageDir() {
        return "padding";
    }

    public int getTrailingImageIdx() {
        return 0;
    }

    public void hasPromoLaunchedAnything(boolean launched) {
    }

    @Override
    public void logEvent(String eventName, Object... params) {
    }

    @Override
    public void logFirebaseEvent(String eventName, Bundle params) {
    }

    public void openAchievements() {
    }

    public void openPurchaseScreen() {
    }

    public void promoFree() {
    }

    public void setSilenceCountMax() {
    }

    public void ssProgress(float progress) {
    }

    public void talkAnimationOnExit(boolean exit) {
    }

    public void toggleBubble(boolean show) {
    }

    protected void setupPostitials() {
        O7Postitial.setup(this);
    }

    /**
     * Never for the full version, always in debug mode. Otherwise it needs a stored jsonResponse
     * with a non-negative interval, a fast connection when that rule is on, no interstitial shown,
     * and at least the interval elapsed since lastPostitialShown. Example: an interval of 600 s
     * with the last showing 300000 ms ago fails, since 300000 < 600000; a missing timestamp reads
     * as 0, so a first showing passes.
     */
    @Override
    public boolean canShowPostitial() {
        if (isFullVersion(true)) {
            return false;
        }
        if (isInDebugMode()) {
            return true;
        }
        GridPostitial gridPostitial = null;
        try {
            gridPostitial = Util.JSONToObj(this,
                    "jsonResponse", GridPostitial.class);
        } catch (IOException e) {
        }
        if (gridPostitial == null) {
            return false;
        }
        if (gridPostitial.postitialIntervalSeconds < 0) {
            return false;
        }

        if (gridPostitial.dontShowFullPageAdsOnSlowConnection
                && !Connectivity.isConnectedFast(this)) {
            return false;
        }

        // not after an interstitial was already shown
        if (nInterstitialShown != 0) {
            return false;
        }

        SharedPreferences prefs = getSharedPreferences("com.ixtenix.postitials",
                Context.MODE_PRIVATE);
        long startTime = prefs.getLong("lastPostitialShown", 0);

        long currentTime = System.currentTimeMillis();
        if (((currentTime - startTime) < gridPostitial.postitialIntervalSeconds * 1000)) {
            return false;
        }

        return true;
    }

    /**
     * Records the time in milliseconds for canShowPostitial's interval check and resets the
     * retrieved count.
     */
    public void postitialShown() {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixtenix.postitials", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("lastPostitialShown", System.currentTimeMillis());
        edit.apply();
        nPostitialRetrieved = 0;
        Logger.debug("==630==", "postitialShown");
    }

    /**
     * Every retrieval counts toward blocking legacy interstitials; in debug mode a toast also
     * confirms the load.
     */
    public void postitialRetrieved() {
        ++nPostitialRetrieved;
        Logger.debug("==630==", "postitialRetrieved");
        if (isInDebugMode()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (isInDebugMode()) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Loaded Postitials",
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Returns -1 when the counter was never written. incAppStartedCount starts from 0, so the
     * first launch stores 1.
     */
    public int getAppStartedCount() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return sharedPreferences.getInt(PREF_APP_STARTED_COUNT, -1);
    }

    private static final String PREF_APP_STARTED_COUNT = "appStartedCount";

    private void incAppStartedCount() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        int appStartedCount = sharedPreferences.getInt(PREF_APP_STARTED_COUNT, 0);
        sharedPreferences.edit().putInt(PREF_APP_STARTED_COUNT, appStartedCount + 1).apply();
    }

    public Map<Integer, Dialog> getShownDialogs() {
        return dialogManager.getShownDialogs();
    }

    public void setDialogManager(CommonDialogManager dialogManager) {
        this.dialogManager = dialogManager;
    }

    /**
     * With a pending push flag, which the check also resets, the grid check uses PUSH_RECEIVED and
     * onPushNotification runs; otherwise a plain grid check runs.
     */
    protected void afterInitResume() {
        if (PushHandler.checkAndResetGotPushNotification(this)) {
            getGridManager().gridCheck(GridRefreshReason.PUSH_RECEIVED);
            onPushNotification();
        } else {
            getGridManager().gridCheck();
        }
    }

    protected abstract void onPushNotification();

    /**
     * Translates the age gate state for both ad paths. AdManager gets 1 with the grid's year of
     * birth when passed, otherwise 2 with year 0; mO7adsManager gets the raw state and the year
     * from AgeGateUtil.
     */
    @Override
    public void ageGateStateAction(int ageGateState) {
        Logger.debug("==740==", "ageGateStateAction = " + ageGateState);
        boolean isPassed = ageGateState == com.ixtenix.funnetworks.agegate.AgeGateState.AGE_GATE_PASSED.getValue();
        int ageGateYearOfBirth = getGridManager().getAgeGateInfo().getAgeGateYearOfBirth();
        int yearOfBirth = isPassed ? ageGateYearOfBirth : 0;
        AdManager.setAgeGateState(this, isPassed ? 1 : 2, yearOfBirth);

        mO7adsManager.setAgeGateState(ageGateState, AgeGateUtil.getYearOfBirth(getApplicationContext()));
    }

    /**
     * The copy is taken under the lock with the window's root view inserted first, so callers can
     * iterate it without holding the lock.
     */
    public List<ViewGroup> getViewContainers() {
        synchronized (viewContainers) {
            List<ViewGroup> viewContainers = new LinkedList<>(MainProxy.this.viewContainers);
            viewContainers.add(0, (ViewGroup) findViewById(android.R.id.content).getRootView());
            return viewContainers;
        }
    }

    public void registerViewContainer(final ViewGroup viewContainer) {
        Logger.debug("==1420==", "registerViewContainer = " + viewContainer);
        synchronized (viewContainers) {
            this.viewContainers.add(viewContainer);
        }
    }

    public void unregisterViewContainer(final ViewGroup viewContainer) {
        Logger.debug("==1420==", "unregisterViewContainer = " + viewContainer);
        synchronized (viewContainers) {
            this.viewContainers.remove(viewContainer);
        }
    }

    /**
     * Both permission requests go through permissionController, and their results come back via
     * onRequestPermissionsResult.
     */
    public boolean askForMicrophonePermission() {
        return permissionController.askForPermission(Permission.MICROPHONE, false, false);
    }

    public boolean askForStoragePermission() {
        return permissionController.askForPermission(Permission.WRITE_EXTERNAL_STORAGE, true, true);
    }

    /**
     * Forwards in order: the permission controller, then the recorder menu once for each storage
     * entry in permissions, then every registered listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (String s : permissions) {
            if (s.equals(Permission.WRITE_EXTERNAL_STORAGE.getNativePermission())) {

                //handle storage permission
                if (recorderMenuView != null) {
                    recorderMenuView.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }

        }

        for (ActivityCompat.OnRequestPermissionsResultCallback listener : onRequestPermissionsResultListener) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //*************************O7 News Plugin***********************
    protected PromoGridButtonController promoGridButtonController;

    /**
     * Skipped while a subscription bundle is enabled. It needs purchaseManager, eventTracker and
     * the grid button views, and the controller wraps the manual news interaction of the current
     * newsPlugin.
     */
    public void initCrossPromo() {

        if (purchaseManager.isSubscriptionBundleEnabled()) {
            Logger.info(TAG, "Skip init news plugin - subscription Bundle Enabled");
            return;
        }

        newsPlugin.initNews(this, eventTracker.getBQTracker());
        Logger.debug(TAG, "Initing context...");

        promoGridButtonController = new PromoGridButtonController(this,
                (ImageView) findViewById(R.id.gridButton),
                (ImageView) findViewById(R.id.gridButtonPlaceholder),
                newsPlugin.getManualNewsInteraction());

        Logger.debug(TAG, "Context inited");
    }

    /**
     * Hides the grid button, clears its controller and replaces newsPlugin with a fresh instance,
     * which initCrossPromo initializes again.
     */
    public void deInitCrossPromo() {
        RelativeLayout btn = (RelativeLayout) findViewById(R.id.gridButtonLayout);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }

        if (promoGridButtonController != null) {
            promoGridButtonController.clear();
            promoGridButtonController = null;
        }
        newsPlugin = new NewsPlugin(this);
    }


    /**
     * Handles the six ids registered in onCreate; the type of eventData depends on the id.
     */
    @Override
    public void onEvent(int eventType, Object eventData) {
        switch (eventType) {
            case -202:
                // -202 carries PurchaseStateChangeData: PURCHASED hides ads and any other state
                // shows them, then the subclass hook runs and the purchase flag is refreshed.
                PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
                if (data.getPurchaseState() == PurchaseState.PURCHASED) {
                    hideAds();
                } else {
                    showAds();
                }
                onPurchase(data);
                FunNetworks.setIapu(hasUserMadePurchase());
                break;
            case -203:
                getGridManager().gridCheck(GridRefreshReason.IAP_MADE);
                break;
            case -1200:
                getGridManager().gridCheck(GridRefreshReason.AGE_GATE_CHANGE);
                break;
            case -23:
                Logger.debug(TAG, "NEWS_READY: " + eventData);
                // -23 carries a Boolean. Auto news opens only when it is true, the plugin has
                // reported auto news ready, and the age gate state is not AGE_GATE_NEVER_USED.
                boolean isReady = (Boolean) eventData;
                if (isReady && getAutoNewsReady() && getGridManager().getAgeGateInfo().getAgeGateState() != com.ixtenix.funnetworks.agegate.AgeGateState.AGE_GATE_NEVER_USED) {
                    openAutoNews();
                }
                break;
            case -26:
                Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY: " + eventData);
                // -26 shows the grid button for non-null data when no subscription bundle is
                // enabled, and hides it otherwise.
                RelativeLayout gridBtn = (RelativeLayout) findViewById(R.id.gridButtonLayout);
                if (gridBtn != null) {
                    if (eventData != null && !FunNetworks.isSubscriptionBundleEnabled()) {
                        gridBtn.setVisibility(View.VISIBLE);
                        if (promoGridButtonController != null) {
                            promoGridButtonController.update();
                        }
                    } else {
                        Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY: eventData == null HIDE BTN");
                        gridBtn.setVisibility(View.GONE);
                    }
                }
                break;
            case -209:
                // -209 carries a Boolean: true hides ads and removes cross-promo, false shows ads
                // and sets cross-promo up again.
                Boolean isDebugMode = (Boolean) eventData;
                if (isDebugMode) {
                    hideAds();
                    deInitCrossPromo();
                } else {
                    showAds();
                    initCrossPromo();
                }
                break;
        }
    }

    @Override
    public void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext, NewsCreativeHandler newsCreativeHandler) {
        newsInteraction.clicked(newsContext, newsCreativeHandler, this);
    }

    private boolean isAutoNewsReady;

    @Override
    public void onAutoNewsReady(boolean ready) {
        isAutoNewsReady = ready;
    }

    @Override
    public void onAutoNewsPending(boolean pending) {
    }

    @Override
    public boolean onAutoNewsResetOnStart() {
        return false;
    }

    /**
     * Both close paths clear newsOpened and soft-resume; closing manual news also refreshes the
     * grid button.
     */
    @Override
    public void onNewsClosed(NewsManager newsManager) {
        newsOpened = false;
        softResume();
        if (newsManager instanceof ManualNewsManager) {
            if (this.promoGridButtonController != null) {
                this.promoGridButtonController.update();
            }
        }

    }

    @Override
    public void onNewsCanceled() {
        newsOpened = false;
        softResume();
    }

    @Override
    public void onManualNewsReady(String newsCode) {

    }

    @Override
    public void onManualNewsBtnUpdate(String iconUrl, String campaignName) {

    }

    public void onGridReady() {
        if (newsPlugin != null) {
            newsPlugin.onGridReady();
        }
    }

    /**
     * Marks news as open so that onResume keeps ads hidden, then hides ads and soft-pauses before
     * opening; onNewsClosed or onNewsCanceled undo this.
     */
    public void openManualNews() {
        if (newsPlugin != null) {
            newsOpened = true;
            hideAds();
            softPause();
            newsPlugin.openManualNews();
        }
    }

    /**
     * Same as openManualNews, but only once auto news has been reported ready.
     */
    public void openAutoNews() {
        if (newsPlugin != null && getAutoNewsReady()) {
            newsOpened = true;
            hideAds();
            softPause();
            newsPlugin.openAutoNews();
        }
    }

    public boolean getAutoNewsReady() {
        return isAutoNewsReady;
    }


    //*************************O7 Ad Library***********************
    @Override
    public void onBannerHeightChange(int heightInDp) {

        // The dp argument is not used; the shown soft view receives the pixel height from
        // mO7adsManager instead.
        if (shownSoftView != null) {
            shownSoftView.onBannerHeightChange(mO7adsManager.getBannerHeightInPx(this));
        }

    }

    /**
     * The interstitial test runs on a worker thread, where showInterstitial blocks until the UI
     * thread has shown it, and it forces the show. The clip test starts loading and then starts a
     * clip right away.
     */
    protected void addDebugBtns() {

        View.OnClickListener testPostitialOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new Thread() {
                    @Override
                    public void run() {
                        showInterstitial("*", "*", true);
                    }
                }.start();
            }
        };

        View.OnClickListener debugSettingsOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchSettingsActivity();
            }
        };

        View.OnClickListener testClipOnClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadClip();
                startClip();
            }
        };

        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            AdsPreferenceUtil.showDebugBtns(testPostitialOnClick, debugSettingsOnClick, testClipOnClick, this);
        } else {
            AdsDebugUiUtils.showDebugBtns(testPostitialOnClick, debugSettingsOnClick, testClipOnClick, this);
        }
    }

    public void launchSettingsActivity() {

    }

    public void launchSettingsActivity(boolean fromNotifications) {

    }

    /**
     * Skipped with a subscription bundle. The started-loading notice is posted to the UI thread
     * while the fetch runs on the calling thread, and both happen only when no rewarded video or
     * clip is ready yet.
     */
    public void loadClip() {

        if (FunNetworks.isSubscriptionBundleEnabled()) {
            return;
        }
        runOnUiThread(() -> {
            if (O7AdsManager.USE_O7_ADS_LIBRARY) {
                if (!mO7adsManager.haveRewarded()) {
                    onRewardedVideoStartedLoading();
                }
            } else {
                if (!clipManager.haveClip()) {
                    onRewardedVideoStartedLoading();
                }
            }
        });
        if (O7AdsManager.USE_O7_ADS_LIBRARY) {
            if (!mO7adsManager.haveRewarded()) {
                mO7adsManager.fetchRewarded(getActivity());
            }
        } else {
            if (!clipManager.haveClip()) {
                clipManager.loadClip();
            }
        }
    }

    public void rewardedVideoRewardFailed() {
    }

    public boolean isClipLoaded() {
        return clipLoaded;
    }

    /**
     * Initializes the application settings from the subclass and the stored debug flag, configures
     * FunNetworks identity and endpoints, then obtains purchaseManager, which the final setIapu
     * call needs.
     */
    protected void postCreate() {
        Logger.debug("%s", this);

        setSoftViewPlaceholder((SoftViewPlaceholderView) findViewById(R.id.softViewPlaceholder));

        TalkingFriendsApplicationSettings settings = initNewSettings(this);
        settings.setInDebugMode(getSharedPreferences(getPreferencesName(), MODE_PRIVATE).getBoolean("debugMode", false));
        settings.setEffectiveSamplingRate(44100);
        TalkingFriendsApplication.init(settings);
        // Debug mode stays on if either the stored setting or checkForDebugMode turns it on.
        TalkingFriendsApplication.setInDebugMode(TalkingFriendsApplication.isInDebugMode() || TalkingFriendsApplication.checkForDebugMode());
        FunNetworks.setPackageName(getPackageName());
        FunNetworks.setUserAgent(TalkingFriendsApplication.getUserAgent());
        FunNetworks.loadUid(this);
        FunNetworks.setVersion(com.ixtenix.util.Util.getVersionName(this));
        FunNetworks.setAssetsURLServicePrefix("https://apps.example/rest/talkingFriends/v1/assets-url/Android");
        FunNetworks.setPingURLPrefix("https://apps.example/rest/talkingFriends/v1/ping");
        FunNetworks.setSendCpuInfo(true);

        if (DebugUtils.useDevelBeConfiguration()) {
            Util.postOnMainThread(() -> {
                if (!isFinishing())
                Toast.makeText(getApplicationContext(), "Using devel BE configuration", Toast.LENGTH_LONG).show();
            });
        }

        purchaseManager = TalkingFriendsApplication.getSettings().getPurchaseManager(this);

        FunNetworks.setIapu(hasUserMadePurchase());
    }

    public GridManager getGridManager() {
        return gridManager;
    }
}
