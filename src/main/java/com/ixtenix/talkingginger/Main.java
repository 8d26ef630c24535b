package com.ixtenix.talkingginger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamewall.GamewallPublisherViewHelper;
import com.ixtenix.talkingfriends.CommonDialogManager;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.TalkingFriendsApplicationSettings;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.iap.IapPackManager;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;
import com.ixtenix.talkingfriends.view.roulette.RouletteConfig;
import com.ixtenix.talkingfriends.view.roulette.RouletteViewHelper;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCurrency;
import com.ixtenix.talkingfriends.view.roulette.view.O7RouletteView;
import com.ixtenix.talkingginger.activity.Preferences;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;
import com.ixtenix.talkingginger.gamelogic.ToothbrushState;
import com.ixtenix.talkingginger.gamelogic.ToothbrushTimerState;
import com.ixtenix.talkingginger.gamelogic.UserProgress;
import com.ixtenix.talkingginger.scene.SceneManager;
import com.ixtenix.talkingginger.settings.AppSettings;
import com.ixtenix.talkingginger.toilet.grid.ToiletPaperTextureManager;
import com.ixtenix.talkingginger.toothpaste.ToothPasteManager;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;
import com.ixtenix.talkingginger.toothpaste.ToothPastePurchaseHelper;
import com.ixtenix.talkingginger.toothpaste.buy.ToothPasteBuyViewHelper;

import java.util.List;
import java.util.Set;

/**
 * The game activity. It holds the scenes, the four game states (main, toothbrush, toilet paper,
 * toothbrush timer), the user progress, the toothpaste account and the soft views (toothpaste
 * shop, puzzle, prize wheel, game wall), and starts the engine and the main state.
 * <p>
 * Start: onCreate sets the layout (MainProxy looks up the splash and the soft view placeholder
 * in it), lets MainProxy initialise, then builds the game; onResume starts the engine and enters
 * the main state with action -1 the first time and -2 after a pause; onPause stops both.
 */
public class Main extends MainProxy implements ProgressPuzzleViewHelper.BuyInterface {

    private static final String TAG = Main.class.getName();

    /** Soft view ids: the toothpaste shop (4 with no-ads instructions, 5 to pay a puzzle unlock). */
    public static final int SOFT_VIEW_TOOTHPASTE_BUY = 1;
    public static final int SOFT_VIEW_TOOTHPASTE_BUY_NO_ADS = 4;
    public static final int SOFT_VIEW_TOOTHPASTE_BUY_PUZZLE_UNLOCK = 5;
    public static final int SOFT_VIEW_PUZZLE = ProgressPuzzleViewHelper.SOFT_VIEW_ID;
    public static final int SOFT_VIEW_ROULETTE = RouletteViewHelper.SOFT_VIEW_ID;
    public static final int SOFT_VIEW_GAMEWALL = 19873568;

    /** Toothpaste paid for one locked puzzle piece. */
    private static final int UNLOCKED_PIECE_PRICE = 5;

    private UserProgress userProgress;
    private ToothPasteManager toothPasteManager;
    private ToothPastePurchaseHelper toothPastePurchaseHelper;
    private SceneManager sceneManager;

    private MainState mainState;
    private ToothbrushState toothbrushState;
    private ToiletPaperState toiletPaperState;
    private ToothbrushTimerState toothbrushTimerState;

    private ProgressPuzzleViewHelper puzzleViewHelper;
    private RouletteViewHelper rouletteViewHelper;
    private GamewallPublisherViewHelper gamewallPublisherViewHelper;
    private ToothPasteBuyViewHelper toothPasteBuyViewHelper;
    private ToiletPaperTextureManager toiletPaperTextureManager;

    private boolean toiletPaperDone;
    private boolean gameStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The count is raised before super.onCreate because getInstanceNumber is checked right
        // after it.
        incInstanceCount();
        // MainProxy.onCreate shows the splash and takes the soft view placeholder from this layout.
        setContentView(R.layout.main);

        super.onCreate(savedInstanceState);

        // Only the first instance initialises, as in MainProxy.
        if (getInstanceNumber() > 1) {
            return;
        }

        Engine engine = Engine.getEngine();
        // animation callbacks (postOnUi) run on the UI thread
        engine.runGUIOnUIThread(getUiHandler());
        // No VP8 character data (its ids stay unset): the animations are read from the asset frame folders.

        // The scaling follows the surface's size; the touch zones are laid out on it.
        TalkingFriendsApplication.getSurface().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // Only a size change rescales and re-lays the touch zones; a move at the same size
                // does nothing.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    calcRatio(right - left, bottom - top);
                    sceneManager.getTouchZoneManager().layoutTouchZones();
                }
            }
        });

        includeRecorderMenuRid = R.id.recorderMenuPlaceholder;
        initParentViews(false);
        getInfoWebViewHelper().onGridUpdate();

        // The pack manager is set up before the purchase helper and the shop take it. It is set up
        // again after each grid download.
        iapPackManager = new IapPackManager(this);
        iapPackManager.setup();

        userProgress = new UserProgress(this);
        toothPasteManager = new ToothPasteManager(this);
        toothPastePurchaseHelper = new ToothPastePurchaseHelper(this, toothPasteManager, iapPackManager);

        puzzleViewHelper = new ProgressPuzzleViewHelper(this, this);
        rouletteViewHelper = new RouletteViewHelper(this);
        rouletteViewHelper.setConfig(createRouletteConfig());
        // The wheel reads its rewards from the stored grid preferences, now and after each
        // download.
        rouletteViewHelper.updateGridData(getSharedPreferences(GridManager.PREFS_WHEEL, MODE_PRIVATE));
        // A toothpaste slice gives its toothpaste; an empty one gives nothing.
        rouletteViewHelper.setOnSpinStopped(new O7RouletteView.OnSpinStopped() {
            @Override
            public void onSpinStopped(RouletteSlice rouletteSlice) {
                // Only a currency slice pays, with that slice's value; any other slice gives
                // nothing.
                if (rouletteSlice instanceof RouletteSliceCurrency) {
                    toothPasteManager.gotFreeToothPaste("wheelOfFortune", null,
                            ((RouletteSliceCurrency) rouletteSlice).getSliceValue());
                }
            }
        });
        gamewallPublisherViewHelper = new GamewallPublisherViewHelper(this);

        // The states look up their scenes, so the scene manager comes first.
        sceneManager = new SceneManager(this);
        mainState = new MainState(this);
        toothbrushState = new ToothbrushState(this);
        toiletPaperState = new ToiletPaperState(this);
        toothbrushTimerState = new ToothbrushTimerState(this);

        toothPasteBuyViewHelper = new ToothPasteBuyViewHelper(this, R.id.toothPasteBuyHolder, iapPackManager,
                toothPastePurchaseHelper);

        toiletPaperTextureManager = new ToiletPaperTextureManager(this);
        toiletPaperTextureManager.updatePromoTexture();

        // The refresh is posted to the UI thread. gridSuccess is not checked, so the stored data
        // is reloaded even after a failed download.
        getGridManager().setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
            @Override
            public void loadingStarted() {
            }

            @Override
            public void onGridDownloaded(boolean gridSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterGridDownloaded();
                    }
                });
            }
        });

        // The main state becomes current here; onResume starts it.
        getStateManager().setCurrentState(mainState);

        adManager = new AdManager();
        onCreateExit();

        detectSS();
    }

    /**
     * The prize wheel in the game's colours; its rewards come with the grid.
     */
    private RouletteConfig createRouletteConfig() {
        RouletteConfig config = new RouletteConfig();
        config.setRouletteBackgroundRID(R.drawable.ginger_wheel_background);
        config.setRouletteLayerTopRID(R.drawable.ginger_wheel_layer_top);
        config.setSliceEmptyRID(R.drawable.ginger_wheel_slice_empty);
        config.setSliceCurrencyRID(R.drawable.ginger_wheel_slice_toothpaste);
        config.setSliceCurrencyArrayRIDs(new int[] {R.drawable.ginger_wheel_slice_toothpaste});
        config.setSliceHighlightRID(R.drawable.ginger_wheel_slice_highlight);
        config.setWinPopupRightRId(R.drawable.ginger_wheel_win_toothpaste);
        config.setWinPopupBackgroundRId(R.drawable.ginger_wheel_popup_background);
        config.setLoosePopupRId(R.drawable.ginger_wheel_popup_background);
        config.setRouletteClickSoundRID(R.raw.ginger_wheel_click);
        config.setRouletteBellSoundRID(R.raw.ginger_wheel_bell);
        config.setRoulettePopupWinSoundRID(R.raw.popup_win);
        config.setRoulettePopupLoseSoundRID(R.raw.popup_lose);
        return config;
    }

    private void afterGridDownloaded() {
        // The pack amounts are refreshed before the queued toothpaste items are processed.
        iapPackManager.setup();
        toothPastePurchaseHelper.processEnqueuedItems();
        rouletteViewHelper.updateGridData(getSharedPreferences(GridManager.PREFS_WHEEL, MODE_PRIVATE));
        getInfoWebViewHelper().onGridUpdate();
        toiletPaperTextureManager.updatePromoTexture();
        onGridReady();
        // The base scene is refreshed only when it has been entered; otherwise it is left as it
        // is.
        if (sceneManager.getBaseScene().isEntered()) {
            sceneManager.getBaseScene().afterPreferencesChange();
            sceneManager.getBaseScene().checkAndShowUpdateAppPopUp();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A soft view or dialog that soft-paused the game keeps it paused until it closes.
        if (isAppSoftPaused()) {
            // The engine stays stopped and gameStarted is left unchanged, so the next full resume
            // still picks -1 or -2 correctly.
            return;
        }
        start();
        getStateManager().start(gameStarted ? -2 : -1);
        // gameStarted is set only after the start, so the very first start gets -1.
        gameStarted = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine is stopped on every pause, including one under a soft view.
        stop();
    }

    /**
     * A shown soft view (shop, puzzle, wheel...) takes the back press first.
     */
    @Override
    public void onBackPressed() {
        if (pressBackOnCurrentSoftView()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void underSplashInitialization() {
        // The flag is set before the deferred init steps run.
        underSplashInitializationExecuted.set(true);
        afterInitResume();
        initCrossPromo();
        loadClip();
    }

    @Override
    protected TalkingFriendsApplicationSettings initNewSettings(MainProxy mainProxy) {
        return new TalkingFriendsApplicationSettings(new AppSettings());
    }

    @Override
    public CommonDialogManager initializeDialogManager() {
        return new GingerDialogManager(this);
    }

    @Override
    public void launchSettingsActivity() {
        startActivity(new Intent(this, Preferences.class));
    }

    // ------------------------------------------------------------------ soft views

    @Override
    protected SoftViewHelper resolveSoftView(int softViewId) {
        // One shop helper serves three ids. Both flags are set on every open so that neither
        // carries over from an earlier open.
        switch (softViewId) {
            case SOFT_VIEW_TOOTHPASTE_BUY:
                toothPasteBuyViewHelper.setShowNoAdsInstrucions(false);
                toothPasteBuyViewHelper.setCameFromPuzzleUnlock(false);
                return toothPasteBuyViewHelper;
            case SOFT_VIEW_TOOTHPASTE_BUY_NO_ADS:
                toothPasteBuyViewHelper.setShowNoAdsInstrucions(true);
                toothPasteBuyViewHelper.setCameFromPuzzleUnlock(false);
                return toothPasteBuyViewHelper;
            case SOFT_VIEW_TOOTHPASTE_BUY_PUZZLE_UNLOCK:
                toothPasteBuyViewHelper.setShowNoAdsInstrucions(false);
                toothPasteBuyViewHelper.setCameFromPuzzleUnlock(true);
                return toothPasteBuyViewHelper;
            case SOFT_VIEW_PUZZLE:
                return puzzleViewHelper;
            case SOFT_VIEW_ROULETTE:
                return rouletteViewHelper;
            case SOFT_VIEW_GAMEWALL:
                return gamewallPublisherViewHelper;
            default:
                return super.resolveSoftView(softViewId);
        }
    }

    @Override
    protected void afterSoftViewHidden(int softViewId) {
        super.afterSoftViewHidden(softViewId);
        // the shop or the puzzle may have changed the toothpaste and the progress shown
        if (sceneManager.getBaseScene().isEntered()) {
            sceneManager.getBaseScene().afterPreferencesChange();
        }
    }

    /**
     * Action 400: opens the toothpaste shop on its offers page.
     */
    public void startOffers() {
        // The offers-only flag is cleared right after the open call, so the next open of the shop
        // shows all of it.
        toothPasteBuyViewHelper.setShowOffersViewOnly(true);
        checkAndOpenSoftView(SOFT_VIEW_TOOTHPASTE_BUY);
        toothPasteBuyViewHelper.setShowOffersViewOnly(false);
    }

    /**
     * Loads the offers for the main scene; its offers button shows when there are any.
     */
    public void loadOffersMaybe() {
        if (!useOffers()) {
            return;
        }
        // Offers load on their own thread; the button is toggled on the UI thread. A null or empty
        // list hides it.
        new Thread("OfferCheck") {
            @Override
            public void run() {
                Offers.loadOffers("feature_unlock", new OfferProvider.OfferListener() {
                    @Override
                    public void startOffersLoading() {
                    }

                    @Override
                    public void offersLoaded(final List<OfferProvider.Offer> offers) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sceneManager.getBaseScene().toggleOffersBtn(offers != null && !offers.isEmpty());
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * The relax button of the "oppo" remote config (BaseScene shows it only there). That store's
     * relax corner is not part of this build, so the press is only logged.
     */
    public void openOppoRelax() {
        Logger.warning(TAG, "Relax corner of the \"oppo\" store is not available in this build");
    }

    // ------------------------------------------------------------------ purchases and rewards

    @Override
    protected void onPurchase(PurchaseStateChangeData data) {
        // Only a completed purchase refreshes the scene; other state changes are ignored.
        if (data.getPurchaseState() == PurchaseState.PURCHASED && sceneManager.getBaseScene().isEntered()) {
            sceneManager.getBaseScene().afterPreferencesChange();
        }
    }

    /**
     * The full version is the unlimited toothpaste pack.
     */
    @Override
    public boolean isFullVersion(boolean usePendingValue) {
        // usePendingValue is not used; the full version depends only on the unlimited pack's id
        // among the bought ids.
        return isBought(ToothPastePack.INFINITY);
    }

    private boolean isBought(ToothPastePack pack) {
        // With no purchase manager or no bought ids, nothing counts as bought.
        if (purchaseManager == null) {
            return false;
        }
        Set<String> bought = purchaseManager.getBoughtIapIds();
        return bought != null && bought.contains(pack.getId());
    }

    /** The IAP packs give toothpaste. */
    @Override
    public String getIapCurrencyName() {
        return "toothpaste";
    }

    public boolean alreadyRewardedForPushNotificationSubscription() {
        return toothPasteManager.isPushRewarded();
    }

    /**
     * A rewarded video ended with its reward: it continues the toilet paper roll when it was asked
     * for there, else it pays the toothpaste of the IAP pack named by the video's provider.
     */
    @Override
    public void gotClipPoints(String rewardUnit, final int amount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In the toilet paper state the video only continues the roll and pays no
                // toothpaste.
                if (getStateManager().getCurrentState() == toiletPaperState) {
                    toiletPaperState.rewardedVideoEnded(true);
                    return;
                }
                // The reward unit is looked up as an IAP pack id. If the packs are not ready, or
                // the amount is null or at most 0, nothing is paid.
                Integer clipToothPaste = iapPackManager.isReady()
                        ? iapPackManager.getAmount(rewardUnit, getIapCurrencyName()) : null;
                if (clipToothPaste != null && clipToothPaste > 0) {
                    toothPasteManager.gotFreeToothPaste(rewardUnit, null, clipToothPaste);
                }
            }
        });
    }

    @Override
    public void rewardedVideoRewardFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed reward matters only to the toilet paper roll; elsewhere it is ignored.
                if (getStateManager().getCurrentState() == toiletPaperState) {
                    toiletPaperState.rewardedVideoEnded(false);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoStartedLoading() {
    }

    @Override
    public void onRewardedVideoLoaded() {
        // sceneManager and the shop helper are null on a later instance and until onCreate builds
        // them.
        if (sceneManager != null) {
            sceneManager.getBaseScene().toggleVideoAdButton(true);
        }
        if (toothPasteBuyViewHelper != null && toothPasteBuyViewHelper.isShown()) {
            toothPasteBuyViewHelper.onRewardedVideoLoaded();
        }
    }

    @Override
    public void onRewardedVideoShown() {
        if (sceneManager != null) {
            sceneManager.getBaseScene().toggleVideoAdButton(false);
        }
    }

    @Override
    public void houseAdClicked() {
        checkAndOpenSoftView(SOFT_VIEW_TOOTHPASTE_BUY);
    }

    @Override
    protected void hideInterstitial() {
    }

    @Override
    protected void onPushNotification() {
        if (rouletteViewHelper != null) {
            rouletteViewHelper.setShowPushPermutationOnNextStart(true);
        }
    }

    // ------------------------------------------------------------------ puzzle buy interface

    @Override
    public int getUnlockedPiecePrice() {
        return UNLOCKED_PIECE_PRICE;
    }

    /**
     * Pays a puzzle unlock with toothpaste.
     *
     * @return false when there is not enough toothpaste
     */
    @Override
    public boolean unlock(int price) {
        // For example, with a balance of 4 and a price of 5 this returns false and nothing is
        // taken.
        if (toothPasteManager.getNumber() < price) {
            return false;
        }
        // The price is passed negated, e.g. -5 for one piece.
        toothPasteManager.consumedToothPaste(-price, false);
        return true;
    }

    /**
     * With showMessages, tells whether all puzzles can still be bought; without, buys them.
     */
    @Override
    public boolean unlockAll(boolean showMessages) {
        // False when the unlock is already bought, there is no purchase manager, or billing is
        // unavailable.
        if (hasBoughtUnlock() || purchaseManager == null || !purchaseManager.isBillingAvailable()) {
            return false;
        }
        // A true result means the purchase was started, not that it finished.
        if (!showMessages) {
            toothPastePurchaseHelper.buy(ToothPastePack.UNLOCK);
        }
        return true;
    }

    @Override
    public boolean isUnlimited() {
        return isFullVersion(false);
    }

    @Override
    public boolean hasBoughtUnlock() {
        return isBought(ToothPastePack.UNLOCK);
    }

    /**
     * Puzzle pieces changed: the task buttons follow the puzzle state.
     */
    @Override
    public void unlockItems(boolean isHasBoughtUnlock) {
        if (sceneManager.getBaseScene().isEntered()) {
            sceneManager.getBaseScene().afterPreferencesChange();
        }
    }

    /**
     * Not enough toothpaste for a puzzle: the puzzle closes and the shop opens to pay for it.
     */
    @Override
    public void openPurchaseScreen(ProgressPuzzleStatus puzzle) {
        // The puzzle closes first. Its status is handed to the shop before the shop opens in
        // unlock mode.
        checkAndCloseSoftView(SOFT_VIEW_PUZZLE);
        toothPasteBuyViewHelper.setPuzzleStatus(puzzle);
        checkAndOpenSoftView(SOFT_VIEW_TOOTHPASTE_BUY_PUZZLE_UNLOCK);
    }

    @Override
    public int getBalance() {
        return toothPasteManager.getNumber();
    }

    // ------------------------------------------------------------------ getters

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    public MainState getMainState() {
        return mainState;
    }

    public ToothbrushState getToothbrushState() {
        return toothbrushState;
    }

    public ToiletPaperState getToiletPaperState() {
        return toiletPaperState;
    }

    public ToothbrushTimerState getToothbrushTimerState() {
        return toothbrushTimerState;
    }

    public UserProgress getUserProgress() {
        return userProgress;
    }

    public ToothPasteManager getToothPasteManager() {
        return toothPasteManager;
    }

    ToothPastePurchaseHelper getToothPastePurchaseHelper() {
        return toothPastePurchaseHelper;
    }

    public ProgressPuzzleViewHelper getPuzzleViewHelper() {
        return puzzleViewHelper;
    }

    public RouletteViewHelper getRouletteViewHelper() {
        return rouletteViewHelper;
    }

    public GamewallPublisherViewHelper getGamewallPublisherViewHelper() {
        return gamewallPublisherViewHelper;
    }

    /**
     * Set while a won toilet round waits to be shown as done on the main scene.
     */
    public void setToiletPaperDone(boolean toiletPaperDone) {
        this.toiletPaperDone = toiletPaperDone;
    }
}
