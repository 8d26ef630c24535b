/*
 * Runs a two-page panel, with a buy page and an offers page in a ViewFlipper, inside a container
 * found by id. On show it inflates a fresh layout, links both pages to one shared UiStateManager
 * and enters the buy state. It can open straight onto the offers page, and it subscribes to a
 * fixed set of event-bus ids. Each bus event goes to both state objects, which call back through
 * the getters and through showOffersView, showBuyGCView and close. Offers are fetched on a
 * background thread the first time the offers page is shown, and the results are applied on the UI
 * thread. hideInternal undoes the subscriptions and drops the view references.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.ixtenix.funnetworks.ui.obstructions.ObstructionsUtil;
import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.FlipperViewHelper;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.iap.IapPackManager;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.toothpaste.ToothPasteManager;
import com.ixtenix.talkingginger.toothpaste.ToothPastePurchaseHelper;

import java.util.List;

public class ToothPasteBuyViewHelper extends FlipperViewHelper implements
        EventListener, OfferProvider.OfferListener {

    /**
     * These indexes go to showView and setDisplayedChild, so they must match the order of the
     * children in the flipper's layout.
     */
    private static int VIEW_INDEX_BUY = 0;
    private static int VIEW_INDEX_OFFERS = 1;
    private final MainProxy mainProxy;
    private final EventBus eventBus;
    private final ToothPasteManager toothPasteManager;
    private final IapPackManager iapPackManager;
    private final ToothPastePurchaseHelper toothPastePurchaseHelper;

    private final UiStateManager stateManager;
    private final ToothPasteBuyState buyState;
    private final ToothPasteOffersState offersState;
    private final ViewGroup parentViewGroup;
    private LinearLayout toothPasteBuyView;
    private View mainView;
    private WardrobeOffersView offersView;
    private ToothPasteBuyView buyView;
    /**
     * Read when the panel is shown, to reveal the instructions and to limit the buy page to paid
     * items, and read again in close() to choose the close code.
     */
    private boolean showNoAdsInstrucions = false;
    private boolean cameFromPuzzleUnlock = false;
    private ProgressPuzzleStatus puzzleStatus;
    /**
     * When set before show, the panel opens on the offers page, and leaving that page closes the
     * whole panel.
     */
    private boolean showOffersViewOnly = false;
    /**
     * Stops a second offers fetch within one showing; it is reset on both show and hide, so every
     * showing fetches once.
     */
    private boolean offersLoaded = false;

    public ToothPasteBuyViewHelper(Main main, int flipperId, IapPackManager iapPackManager,
                                   ToothPastePurchaseHelper toothPastePurchaseHelper) {
        super(main);

        this.mainProxy = main;

        // The inflated layout is added to and removed from this container; its visibility also
        // shows and hides the panel.
        this.parentViewGroup = (ViewGroup) main.findViewById(flipperId);

        this.eventBus = main.getEventBus();
        this.toothPasteManager = main.getToothPasteManager();
        this.iapPackManager = iapPackManager;
        this.toothPastePurchaseHelper = toothPastePurchaseHelper;

        toothPasteBuyView = (LinearLayout) main.findViewById(R.id.toothPasteBuyView);

        stateManager = new UiStateManager();
        buyState = new ToothPasteBuyState();
        offersState = new ToothPasteOffersState();

        // The states need this back-reference before any action reaches them, so it is set at
        // construction.
        buyState.setViewHelper(this);
        offersState.setViewHelper(this);
    }

    @Override
    protected boolean canShowInternal() {
        return (toothPasteManager.isReady());
    }

    @Override
    protected void showInternal() {
        // The layout is inflated anew on every show, so the view fields below always refer to the
        // current showing only.
        mainView = main.getLayoutInflater().inflate(R.layout.tooth_paste_buy, null);

        if (showNoAdsInstrucions) {
            View instructions = mainView.findViewById(R.id.toothPasteBuyListNoAdsInstructions);
            instructions.setVisibility(View.VISIBLE);
        }


        // viewFlipper is an inherited field; showView and close use it, so they only work between
        // show and hide.
        viewFlipper = (ViewFlipper) mainView.findViewById(R.id.toothPasteBuyViewFlipper);

        offersView = (WardrobeOffersView) mainView.findViewById(R.id.toothPasteOffersViewInclude);
        buyView = (ToothPasteBuyView) mainView.findViewById(R.id.toothPasteBuyViewInclude);


        buyView.setShowOnlyPaidItems(showNoAdsInstrucions);

        // Both pages share stateManager, so the actions they fire reach buyState and offersState.
        offersView.init(stateManager);
        buyView.init(stateManager);

        viewFlipper.setDisplayedChild(VIEW_INDEX_BUY);
        // The buy state is entered before OPEN_OFFERS may be fired below, so the offers-only case
        // starts from an entered buy state.
        stateManager.fireAction(buyState, WardrobeAction.FORWARD);

        if (isShowOffersViewOnly()) {
            getStateManager().fireAction(WardrobeAction.OPEN_OFFERS);
            // This is set after OPEN_OFFERS because entering the offers state with FORWARD or
            // FORWARD_DIRECT overwrites closeOnBack.
            offersState.setCloseOnBack(true);
        } else {
            offersState.setCloseOnBack(false);
        }

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // check obstructions
        if (ObstructionsUtil.getObstructionsHeight(main) > 0) {
            relParams.topMargin = 80;
            mainView.setLayoutParams(relParams);
        }

        parentViewGroup.addView(mainView);
        parentViewGroup.setVisibility(View.VISIBLE);

        // Seven ids are registered here, and hideInternal removes the same seven. An id added only
        // here would keep delivering events after the panel is hidden.
        eventBus.addListener(1, this);
        eventBus.addListener(-150, this);

        eventBus.addListener(-151, this);
        eventBus.addListener(2, this);


        eventBus.addListener(-1, this);
        eventBus.addListener(-7, this);
        eventBus.addListener(-600, this);

        // Queue processing runs while the panel is shown, and onEvent pauses or resumes it on ids
        // -7 and -1.
        MainProxy.messageQueue.startProcessing(main);
        offersLoaded = false;
    }

    @Override
    protected void hideInternal() {
        parentViewGroup.setVisibility(View.GONE);

        eventBus.removeListener(1, this);
        eventBus.removeListener(-150, this);

        eventBus.removeListener(-151, this);
        eventBus.removeListener(2, this);

        eventBus.removeListener(-1, this);
        eventBus.removeListener(-7, this);
        eventBus.removeListener(-600, this);

        // The cast picks the overload that takes a target state, and CLOSE is sent with none.
        stateManager.fireAction((UiState) null, WardrobeAction.CLOSE);
        // Nulling the views makes offer callbacks that arrive late find offersView null and return
        // without doing anything.
        viewFlipper = null;

        offersView = null;
        buyView = null;

        parentViewGroup.removeView(mainView);
        mainView = null;
        offersLoaded = false;

        // onBannerHeightChange looks this view up again from mainView when it is null.
        toothPasteBuyView = null;
        MainProxy.messageQueue.stopProcessing();
    }

    @Override
    protected boolean onBackPressedInternal() {
        Logger.verbose("Firing BACK (hardware) button action");
        // The press is always consumed; the state manager decides whether BACK goes back a page or
        // closes.
        stateManager.fireAction(WardrobeAction.BACK);
        return true;
    }

    @Override
    protected void cancelInternal() {
        stateManager.fireAction(WardrobeAction.CLOSE);
    }

    /**
     * Deactivates the visible page, then passes a code to checkAndCloseSoftView. The code is 4 if
     * showNoAdsInstrucions is set, 5 if only cameFromPuzzleUnlock is set, and 1 otherwise; for
     * example, both flags true gives 4.
     */
    public void close() {
        final ActivateListener currentView = (ActivateListener) viewFlipper
                .getCurrentView();
        currentView.onDeactivate();
        mainProxy.checkAndCloseSoftView(showNoAdsInstrucions || cameFromPuzzleUnlock ? (showNoAdsInstrucions ? 4 : 5) : 1);
    }

    @Override
    public void onEvent(final int id, final Object data) {
        // Ids -7 and -1 are handled here and then forwarded like every other id. Both states see
        // every registered event.
        switch (id) {
            case -7:
                MainProxy.messageQueue.stopProcessing();
                break;
            case -1:
                MainProxy.messageQueue.startProcessing(main);
                break;
        }

        buyState.onEvent(id, data);
        offersState.onEvent(id, data);
    }

    public void showOffersView() {
        showView(VIEW_INDEX_OFFERS);
    }

    public void showBuyGCView() {
        showView(VIEW_INDEX_BUY);
    }

    /**
     * Does nothing if the page is already displayed. Otherwise it deactivates the old page, flips,
     * and activates the new one. Every child of the flipper must implement ActivateListener, or
     * the casts fail.
     */
    private void showView(final int viewIndex) {

        if (viewFlipper.getDisplayedChild() == viewIndex) {
            return;
        }

        final ActivateListener currentView = (ActivateListener) viewFlipper
                .getCurrentView();
        currentView.onDeactivate();

        final int currentViewIndex = viewFlipper.getDisplayedChild();
        Animation inAnim;
        Animation outAnim;

        // The fetch starts before the flip, so the offers page can show its loading state when it
        // appears.
        if (viewIndex == VIEW_INDEX_OFFERS && !offersLoaded) {
            offersLoaded = true;
            loadOffers();
        }

        if (currentViewIndex < VIEW_INDEX_BUY && viewIndex < VIEW_INDEX_BUY) {
            flipToView(viewIndex);
        } else {
            // Going to a higher index slides the new page in with push_down_in; going back slides
            // the old page out with push_down_out. For example, buy (0) to offers (1) uses
            // push_down_in.
            if (currentViewIndex < viewIndex) {
                inAnim = AnimationUtils.loadAnimation(main, com.ixtenix.talkingfriends.R.anim.push_down_in);
                outAnim = AnimationUtils.loadAnimation(main, com.ixtenix.talkingfriends.R.anim.push_none);
            } else {
                inAnim = AnimationUtils.loadAnimation(main, com.ixtenix.talkingfriends.R.anim.push_none);
                outAnim = AnimationUtils.loadAnimation(main, com.ixtenix.talkingfriends.R.anim.push_down_out);
            }

            flipToView(viewIndex, inAnim, outAnim);
        }

        final ActivateListener nextView = (ActivateListener) viewFlipper
                .getCurrentView();
        nextView.onActivate();
    }

    /**
     * Offers.loadOffers runs off the UI thread with this helper as the listener; both callbacks
     * below post their view work to the UI thread.
     */
    private void loadOffers() {
        new Thread("OfferCheck") {
            @Override
            public void run() {
                Offers.loadOffers("feature_unlock", ToothPasteBuyViewHelper.this);
            }

        }.start();
    }

    @Override
    public void startOffersLoading() {
        main.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The panel may have been hidden while loading was in progress, so a missing view
                // means the update is skipped.
                if (offersView == null) {
                    return;
                }

                Logger.debug("==010==", "start loading offers");

                offersView.showOffersLoading();
            }
        });
    }

    @Override
    public void offersLoaded(final List<OfferProvider.Offer> offers) {
        main.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (offersView == null) {
                    return;
                }

                Logger.debug("==010==", "loaded offers = %s", offers);

                // Replaces the loading display with the received offer list.
                offersView.updateView(offers);
            }
        });
    }

    public boolean isReady() {
        // Unlike canShowInternal, which checks only the toothpaste manager, this also requires the
        // IAP pack manager to be ready.
        return toothPasteManager.isReady() && iapPackManager.isReady();
    }

    public MainProxy getMainProxy() {
        return mainProxy;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public ToothPasteManager getToothPasteManager() {
        return toothPasteManager;
    }

    public IapPackManager getIapPackManager() {
        return iapPackManager;
    }

    public ToothPastePurchaseHelper getToothPastePurchaseHelper() {
        return toothPastePurchaseHelper;
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public ToothPasteBuyState getBuyState() {
        return buyState;
    }

    public ToothPasteBuyView getBuyView() {
        return buyView;
    }

    public ToothPasteOffersState getOffersState() {
        return offersState;
    }

    public WardrobeOffersView getOffersView() {
        return offersView;
    }


    /**
     * This only affects the layout if it is set before the panel is shown; close() reads its value
     * at close time.
     */
    public void setShowNoAdsInstrucions(boolean showNoAdsInstrucions) {
        this.showNoAdsInstrucions = showNoAdsInstrucions;
    }

    /**
     * close() reads this when building the close code.
     */
    public void setCameFromPuzzleUnlock(boolean cameFromPuzzleUnlock) {
        this.cameFromPuzzleUnlock = cameFromPuzzleUnlock;
    }

    public void setPuzzleStatus(ProgressPuzzleStatus puzzleStatus) {
        this.puzzleStatus = puzzleStatus;
    }


    public boolean getCameFromPuzzleUnlock() {
        return cameFromPuzzleUnlock;
    }

    public ProgressPuzzleStatus getPuzzleStatus() {
        return puzzleStatus;
    }


    public boolean isShowOffersViewOnly() {
        return showOffersViewOnly;
    }

    /**
     * Read in showInternal, so it must be set before show to open on the offers page.
     */
    public void setShowOffersViewOnly(boolean showOffersViewOnly) {
        this.showOffersViewOnly = showOffersViewOnly;
    }




    /**
     * Replaces the buy view's params with match-parent params whose top margin is the banner
     * height; for example, height 50 gives topMargin 50. The view is looked up in the current
     * mainView when the cached reference was cleared.
     */
    @Override
    public void onBannerHeightChange(int height) {
        if (toothPasteBuyView == null) {
            toothPasteBuyView = (LinearLayout) mainView.findViewById(R.id.toothPasteBuyView);
        }
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relParams.topMargin = height;
        toothPasteBuyView.setLayoutParams(relParams);

    }

    /**
     * Passed on to the buy state, which owns the rewarded-video handling.
     */
    public void onRewardedVideoLoaded() {
        getBuyState().onRewardedVideoLoaded();
    }
}
