/*
 * Builds, shows and tears down a reward wheel as a soft view over the main surface, using slice
 * lists decoded from shared preferences. updateGridData turns stored id strings into slices
 * through the slice factory and stores a normal and a push list in the config. showInternal then
 * picks one list, reorders it, inflates the roulette view, and posts startRunnable to render the
 * slice bitmaps once the view is attached. hideInternal records when a spun wheel was shown, and
 * defers removing the view until its drawing surface is destroyed. The config must be set before
 * showing, updating or calling shouldShowWheelOnStartupOnPush, since those paths read it without a
 * null check.
 */
package com.ixtenix.talkingfriends.view.roulette;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCurrency;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCustomIcon;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceFactory;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteValueSlice;
import com.ixtenix.talkingfriends.view.roulette.view.O7RouletteView;
import com.ixtenix.talkingfriends.view.roulette.view.RouletteView;
import com.ixtenix.talkingfriendslib.roulette.R;
import com.ixtenix.util.PermutationSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class RouletteViewHelper extends AbstractSoftViewHelper implements EventListener {

    public static final String ROULETTE_LAST_SHOW_TIME_PREF = "lastWheelShowTime";
    /**
     * Eighteen hours, which is 64,800,000 ms, compared against the stored last-show time in
     * shouldShowWheelOnStartup.
     */
    public static final long ROULETTE_SHOW_AFTER_TIMEOUT = 18 * DateUtils.HOUR_IN_MILLIS;
    public static final int SOFT_VIEW_ID = 95732;
    /**
     * Currency amount given to the replacement slice whenever an add-on reward can't be shown as
     * its own icon slice.
     */
    private static final int DEFAULT_ADDON_VALUE_IN_GC = 250;

    private RouletteView rouletteView;
    private MainProxy main;
    private StoreInventory storeInventory;
    private ViewGroup softViewPlaceholder;
    /**
     * Order of the slices on the wheel that is currently shown; it is set in showInternal and read
     * later by startRunnable.
     */
    LinkedList<RouletteSlice> rouletteRewardPermutation;
    private UiStateManager stateManager;
    private RouletteState mainState;
    private RouletteConfig config;
    /**
     * Add-ons reported through addReadyAddOn; only these may become icon slices in
     * createRouletteSlice.
     */
    private HashSet<AddOn> readyAddOnsSet = new HashSet<AddOn>();
    private O7RouletteView.OnSpinStopped onSpinStopped;
    private Runnable stopRunnable;
    private Runnable startRunnable;
    private long shownAtMillis;
    private RouletteSliceFactory rouletteSliceFactory;

    public RouletteViewHelper(MainProxy main, StoreInventory storeInventory) {
        this.main = main;
        this.storeInventory = storeInventory;
        softViewPlaceholder = main.getSoftViewPlaceholder();
        mainState = new RouletteState();
        mainState.setRouletteViewHelper(this);
        stateManager = new UiStateManager();
        // Posted onto the new view in showInternal, so bitmaps are built after the view is
        // attached. The isShown check skips the work when the wheel was hidden before the post
        // ran.
        startRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.info("Showing view POST");
                if ( isShown() ) {
                    generateRouletteBitmaps(rouletteRewardPermutation);
                    rouletteView.initO7Roulette();
                    // The shared main surface is hidden while the wheel draws; hideInternal makes
                    // it visible again.
                    TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
                } else {
                    Logger.info("Showing view POST: RETURN");
                }
            }
        };
        // Final removal step, run only after the roulette surface reports it was destroyed. It
        // drops the view and clears the field, so later calls that reach rouletteView find null
        // until the next show.
        stopRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.info("Hiding view: surface destroyed POST");
                softViewPlaceholder.removeView(rouletteView);
                rouletteView = null;
            }
        };
        // Currency-type factory by default; setCustomRouletteFactory can replace it before slices
        // are created.
        rouletteSliceFactory = new RouletteSliceFactory(RouletteSliceFactory.RouleteSliceType.CURRENCY, this, main);
    }

    public RouletteViewHelper(MainProxy main) {
        this(main, null);
    }

    @Override
    protected boolean canShowInternal() {
        // Needs a config that reports ready and a wheel not already shown; for example, a ready
        // config while the wheel is open still returns false.
        return config != null && config.isReady() && !isShown();
    }

    @Override
    protected void showInternal() {
        Logger.info("Showing view");

        // The push list is used once: the flag is cleared here, so the next show falls back to the
        // normal list unless the flag is set again.
        if (config.isShowPushPermutationOnNextStart()) {
            config.setShowPushPermutationOnNextStart(false);
            config.setUsingPushPermutation(true);
            rouletteRewardPermutation = config.getRewardPermutationPush();
        } else {
            config.setUsingPushPermutation(false);
            rouletteRewardPermutation = config.getRewardPermutationNormal();
        }

        //fist permutate currency slices, then permutate rest of list containing CurrencySlices
        permutateCurrencySlices();
        permutateList(rouletteRewardPermutation);

        // A fresh view is inflated on each show; the previous one was removed by stopRunnable.
        rouletteView = (RouletteView) View.inflate(softViewPlaceholder.getContext(), R.layout.roulette,
                null);
        rouletteView.setVisibility(View.INVISIBLE);
        rouletteView.init(stateManager, config);
        for (RouletteSlice slice : rouletteRewardPermutation) {
            // The same empty-slice instance can fill several positions after permutateList, and an
            // Android view can have only one parent, so a slice is added only the first time it
            // appears.
            if (slice.getParent() == null) {
                rouletteView.addRouletteSliceToContainer(slice);
            }
        }
        stateManager.fireAction(mainState, RouletteAction.START);
        softViewPlaceholder.addView(rouletteView);

        // Event -7 is handled in onEvent only while the wheel is shown; hideInternal removes the
        // listener again.
        main.getEventBus().addListener(-7, this);
        // A pending stopRunnable from an earlier hide would remove the view just added and null
        // the field, so it is cancelled before the start step is posted.
        rouletteView.removeCallbacks(stopRunnable);
        rouletteView.post(startRunnable);
        shownAtMillis = System.currentTimeMillis();
    }

    @Override
    protected void hideInternal() {
        Logger.info("Hiding view");

        // The last-show time is written only when a spin actually started, so a wheel closed
        // without spinning can show again on the next startup.
        if (rouletteView.isSpinStarted()) {
            main.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE).edit().putLong(ROULETTE_LAST_SHOW_TIME_PREF, System.currentTimeMillis()).apply();
        }
        // Clears the state machine with no target state and no action, ending the current roulette
        // state.
        stateManager.fireAction((UiState) null, null);
        rouletteView.removeCallbacks(startRunnable);
        // The callback is registered before destroy() so the teardown waits for the roulette
        // surface to be destroyed instead of removing the view immediately.
        rouletteView.getO7Roulette().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.info("Hiding view: surface destroyed");
                rouletteView.post(stopRunnable);
            }
        });
        rouletteView.destroy();
        TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
        main.getEventBus().removeListener(-7, this);
    }

    @Override
    protected void cancelInternal() {
        stateManager.fireAction(RouletteAction.CLOSE);
    }

    @Override
    protected boolean onBackPressedInternal() {
        // Back is handed to the state machine as an action, and returning true marks the press as
        // consumed.
        stateManager.fireAction(RouletteAction.BACK);
        return true;
    }

    public void close() {
        main.checkAndCloseSoftView(SOFT_VIEW_ID);
    }

    @Override
    public void onEvent(int event, Object eventData) {
        Logger.info("Event ID: " + event + ", eventData = " + eventData);

        switch (event) {
            case -7:
                // The close action is sent only once a spin has started; before that, the event is
                // logged and ignored.
                if (rouletteView.isSpinStarted()) {
                    stateManager.fireAction(RouletteAction.CLOSE);
                }
                break;

            default:
                // Only event -7 is registered by this listener, so any other id is treated as a
                // caller error.
                throw new IllegalArgumentException("Unknown eventId = " + event);
        }
    }

    public boolean shouldShowWheelOnStartupOnPush() {
        return config.isShowPushPermutationOnNextStart();
    }

    /**
     * Logic for funNetworks if a Roulette should be shown or not
     */
    public boolean shouldShowWheelOnStartup() {
        // With no stored time the default is -1, so -1 plus 18 h is far in the past and the result
        // is true. If the stored time is 10:00, the wheel qualifies again only after 04:00 the
        // next day.
        return (main.getSharedPreferences("prefs_wheel", Context.MODE_PRIVATE).getLong(ROULETTE_LAST_SHOW_TIME_PREF, -1)
                + ROULETTE_SHOW_AFTER_TIMEOUT
                < System.currentTimeMillis());

    }

    public void updateGridData(SharedPreferences prefs) {
        // The lists are not replaced while a wheel is shown, because the visible view and
        // startRunnable are still using them.
        if (isShown()) {
            return;
        }
        try {
            Gson gson = new Gson();

            // Each preference holds a JSON array of id strings. When a key is missing, Gson
            // returns null, the loop below throws, and the catch clears both lists.
            String[] responseArr = gson.fromJson(prefs.getString("wheelRewardNormal", null),
                    String[].class);

            // The factory's currency permutation is rebuilt before each list, so both the normal
            // list and the push list draw their currency artwork from a full set.
            permutateCurrencySlices();
            LinkedList<RouletteSlice> normalPermutationList = new LinkedList<>();
            for (String string : responseArr) {
                normalPermutationList.add(createRouletteSlice(string));
            }

            permutateCurrencySlices();
            responseArr = gson.fromJson(prefs.getString("wheelRewardPush", null),
                    String[].class);

            LinkedList<RouletteSlice> pushPermutationList = new LinkedList<>();
            for (String string : responseArr) {
                pushPermutationList.add(createRouletteSlice(string));
            }

            config.setRewardPermutationNormal(normalPermutationList);
            config.setRewardPermutationPush(pushPermutationList);

            // Icon prefetching starts only after both lists are stored in the config, because the
            // background thread reads them from there.
            downloadCustomSliceIconsAsynch(config);

        } catch (Exception e) {
            // Any failure leaves both lists null rather than half updated.
            config.setRewardPermutationNormal(null);
            config.setRewardPermutationPush(null);
            Logger.error(e.getMessage());
        }
    }

    /**
     * Prefetches icons for custom-icon slices on a new thread. It is a no-op when the config turns
     * icon downloading off. For each icon URL, a file is downloaded only when Util.loadImage
     * returns null; malformed URLs are printed and skipped.
     */
    private void downloadCustomSliceIconsAsynch(RouletteConfig config) {
        if (!this.config.getDownloadCustomSliceIcons()) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                for (RouletteSlice slice : RouletteViewHelper.this.config
                        .getRewardPermutationNormal()) {
                    if (slice instanceof RouletteSliceCustomIcon) {
                        RouletteSliceCustomIcon customIconSlice = (RouletteSliceCustomIcon) slice;
                        URL url;
                        try {
                            url = new URL(customIconSlice.getPathToIcon());
                            if (Util.loadImage(main, url) == null) {
                                Util.downloadToFile(main, url);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The push list is walked separately; a URL already fetched for the normal list is
                // then normally found by loadImage.
                for (RouletteSlice slice : RouletteViewHelper.this.config
                        .getRewardPermutationPush()) {
                    if (slice instanceof RouletteSliceCustomIcon) {
                        RouletteSliceCustomIcon customIconSlice = (RouletteSliceCustomIcon) slice;
                        URL url;
                        try {
                            url = new URL(customIconSlice.getPathToIcon());
                            if (Util.loadImage(main, url) == null) {
                                Util.downloadToFile(main, url);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * An id that parses as an integer becomes a currency-amount slice; any other id is looked up
     * as an add-on. The add-on becomes a custom-icon slice only if it is not bought, a store
     * inventory exists, its icon URL parses and loads to a bitmap, and it is in the ready set.
     * Every other case falls back to a DEFAULT_ADDON_VALUE_IN_GC slice; for example, "120" gives a
     * 120 slice, and a bought add-on gives a 250 slice.
     */
    private RouletteSlice createRouletteSlice(String id) {
        Preconditions.checkNotNull(id, ": itemID is null");

        try {
            int adAmount = Integer.parseInt(id);
            return rouletteSliceFactory.createRouletteSlice(adAmount);
        } catch (NumberFormatException e) {
            AddOn addOn =
                    (AddOn) main.getAddOnManager().getAllAddOns()
                            .get(id);

            if (addOn.getState().isBought()) {
                Logger.debug("Addon already bought: [" + addOn + "]");
                /*
                 * Between getting the wheel reward array and firing the wheel, user
                 * might already have bought the corresponding addon. In this case,
                 * we want to replace such item with GC addition
                 */
                RouletteSlice slice = rouletteSliceFactory.createRouletteSlice(DEFAULT_ADDON_VALUE_IN_GC);
                return slice;
            }

            if (storeInventory == null) {
                Logger.debug("No store inventory for addon icon: [" + addOn + "]");
                RouletteSlice slice = rouletteSliceFactory.createRouletteSlice(DEFAULT_ADDON_VALUE_IN_GC);
                return slice;
            }

            String pathToIcon = storeInventory.getIconUrl(addOn);

            URL url;
            try {
                url = new URL(pathToIcon);

                // The bitmap is only checked for presence here; generateCustomIconSlice loads it
                // again when the wheel is rendered.
                Bitmap bitmap = Util.loadImageBitmap(main, url);
                if (bitmap == null) {
                    Logger.debug("Addon icon could not be found: pathToIcon: '"
                            + pathToIcon + "' [" + addOn + "]");
                    RouletteSlice slice = rouletteSliceFactory.createRouletteSlice(DEFAULT_ADDON_VALUE_IN_GC);
                    return slice;
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                Logger.error("Parsing addon URL failed: pathToIcon: '"
                        + pathToIcon + "' [" + addOn + "]");
                RouletteSlice slice = rouletteSliceFactory.createRouletteSlice(DEFAULT_ADDON_VALUE_IN_GC);
                return slice;
            }

            if (!readyAddOnsSet.contains(addOn)) {
                // addon had not even finished downloading
                Logger.debug("Addon not yet ready: [" + addOn + "]");
                RouletteSlice slice = rouletteSliceFactory.createRouletteSlice(DEFAULT_ADDON_VALUE_IN_GC);
                return slice;
            }

            // The slice stores resource ids, ratios and the icon path; the actual composite bitmap
            // is built later in generateCustomIconSlice.
            RouletteSliceCustomIcon customIconSlice =
                    new RouletteSliceCustomIcon(main.getApplicationContext());
            customIconSlice
                    .setSliceBitmapRID(config.getSliceCustomLayerTopRID());
            customIconSlice.setAddOn(addOn);
            customIconSlice
                    .setSliceMaskBitmapRID(config.getSliceCustomMaskRID());
            customIconSlice.setPathToIcon(pathToIcon);
            customIconSlice
                    .setSliceBitmapLayerBottemRID(config
                            .getSliceCustomLayerBottomRID());
            customIconSlice
                    .setSliceIconYOffsetRatio(config
                            .getSliceCustomIconYOffsetRatio());
            customIconSlice
                    .setSliceIconScaleRatio(config
                            .getSliceCustomIconScaleRatio());
            customIconSlice
                    .setSliceIconRotation(config.getSliceCustomIconRotate());
            return customIconSlice;
        }
    }

    /**
     * Reorders the list in place. Non-empty slices go into a PermutationSet, and the empty slices
     * are spread evenly around the wheel. With 6 slices of which 2 are empty, e is 60 and em is
     * 180: k=0 (0 ≥ 0) takes an empty slice and rest becomes 180, k=1 and k=2 take drawn slices,
     * k=3 (180 ≥ 180) takes an empty slice and rest becomes 360, and k=4 and k=5 take drawn
     * slices. The list must be non-null and non-empty.
     */
    private void permutateList(LinkedList<RouletteSlice> sliceList) {
        Preconditions.checkNotNull(sliceList, Util.getCallingMethodSignature());
        Preconditions.checkArgument(!sliceList.isEmpty(), Util.getCallingMethodSignature());

        PermutationSet<RouletteSlice> permSet = new PermutationSet<>();
        RouletteSlice emptySlice = null;
        int emptySlicesNum = 0;
        // Fill the List with available slices
        for (RouletteSlice l : sliceList) {
            if (l instanceof RouletteSliceEmpty) {
                emptySlicesNum++;
                // Only the first empty slice is kept, and that one instance fills every empty
                // position in the rebuilt list.
                if (emptySlice == null) {
                    emptySlice = l;
                }
            } else {
                permSet.add(l);
            }
        }
        int sliceCount = sliceList.size();
        double rest = 0d;
        double e = 360d / (sliceCount);
        double em;
        if (emptySlicesNum > 0) {
            em = 360d / emptySlicesNum;
        } else {
            em = 0;
            // With no empty slices, rest starts at 360, and k*e never reaches it because it is at
            // most 360*(n-1)/n, so every position is drawn from the set.
            rest = 360d;
        }
        sliceList.clear();
        RouletteSlice[] slices = new RouletteSlice[sliceCount];

        // Spread the empty slices evenly around the wheel, fill the rest from the permutation set
        for (int k = 0; k < slices.length; k++) {
            if (k * e >= rest) {
                sliceList.add(emptySlice);
                slices[k] = emptySlice;
                rest += em;
            } else {
                sliceList.add(permSet.get());
                slices[k] = sliceList.getLast();
            }
        }
    }

    /**
     * Gives the factory a new PermutationSet built from the config's currency resource ids. When
     * the config has no such array, the factory keeps whatever set it had.
     */
    private void permutateCurrencySlices() {
        if (config.getSliceCurrencyArrayRIDs() != null) {
            PermutationSet<Integer> permSet;
            List<Integer> tempArray = new LinkedList<>();
            for (int cur : config.getSliceCurrencyArrayRIDs()) {
                tempArray.add(cur);
            }
            permSet = new PermutationSet<>(tempArray);
            rouletteSliceFactory.setCurrencySlicesPermSet(permSet);
        }
    }

    /**
     * Builds each slice's bitmap according to its type: custom-icon slices are composited from
     * layers, currency and empty slices are drawn from their own view, and value slices are
     * decoded from their resource. A slice of any other type is left unchanged.
     */
    private void generateRouletteBitmaps(LinkedList<RouletteSlice> sliceList) {
        for (RouletteSlice slice : sliceList) {
            if (slice instanceof RouletteSliceCustomIcon) {
                generateCustomIconSlice((RouletteSliceCustomIcon) slice);
            } else if ((slice instanceof RouletteSliceCurrency) || (slice instanceof RouletteSliceEmpty)) {
                buildSliceFromCache(slice);
            } else if (slice instanceof RouletteValueSlice) {
                buildValueSlice((RouletteValueSlice) slice);
            }
        }
    }

    private void buildValueSlice(RouletteValueSlice slice) {
        // Decoded as ARGB_8888 with the unscaled options, and the same resource is also set as the
        // view background.
        BitmapFactory.Options unscaledOptions = UnscaledBitmapLoader.getStandardOptions();
        unscaledOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap sliceBitmap = BitmapFactory.decodeResource(main.getApplicationContext().getResources(),
                slice.getSliceBitmapRID(), unscaledOptions);
        slice.setSliceBitmap(sliceBitmap);
        slice.setBackgroundResource(slice.getSliceBitmapRID());
    }

    private void buildSliceFromCache(RouletteSlice slice) {
        // The bitmap takes the background drawable's intrinsic size, so the slice must already
        // have a background before this runs.
        Bitmap bitmap = Bitmap.createBitmap(slice.getBackground().getIntrinsicWidth(), slice.getBackground()
                .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        slice.draw(canvas);
        slice.setSliceBitmap(bitmap);
    }

    /**
     * When the icon loads, the composite is built on a mutable ARGB copy of the mask. The SRC_IN
     * paint keeps the bottom layer and the icon only where the mask has alpha, and the top layer
     * is then drawn normally over them. When the icon is missing or its URL is malformed, the
     * layers are drawn onto an RGB_565 copy of the bottom layer, but the slice ends with a null
     * bitmap.
     */
    private void generateCustomIconSlice(RouletteSliceCustomIcon slice) {
        Preconditions.checkNotNull(slice.getPathToIcon(), "slice.getPathToIcon() is null");
        URL url;
        Bitmap bitmapIcon = null;
        try {
            url = new URL(slice.getPathToIcon());
            bitmapIcon = Util.loadImageBitmap(main, url);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        Canvas sliceCanvas = null;
        Matrix sliceMaskMatrix = null;
        //LOAD the icon in slice if it is in Cache
        Bitmap sliceBitmapAddon = null;
        Paint sliceMaskPaint = null;
        if (bitmapIcon != null) {
            // load the Mask Bitmap
            BitmapFactory.Options unscaledOptions = UnscaledBitmapLoader.getStandardOptions();
            unscaledOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sliceBitmapMask = BitmapFactory.decodeResource(main.getResources(), slice.getSliceMaskBitmapRID(), unscaledOptions);
            sliceBitmapAddon = sliceBitmapMask.copy(Bitmap.Config.ARGB_8888, true);
            sliceCanvas = new Canvas(sliceBitmapAddon);

            sliceMaskPaint = new Paint();
            sliceMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            sliceMaskPaint.setFilterBitmap(true);

            // calculate the lengths of the sides of the target square
            float sliceIconAddonSide = sliceBitmapAddon.getWidth();
            // The scale maps the icon width onto the mask width, then applies the custom ratio.
            // For a 200 px mask, a 100 px icon and a ratio of 0.5, scale is 2 and the final scale
            // is 1.
            float scale = sliceIconAddonSide / bitmapIcon.getWidth();
            float scale_with_custom_size = scale * slice.getSliceIconScaleRatio();

            // Centres the scaled icon horizontally: in that example, (200 - 100) / 2 = 50 px. The
            // vertical offset is a fixed fraction of the mask height.
            float totalAdvanceX = (sliceBitmapAddon.getWidth() - (bitmapIcon.getWidth() * scale_with_custom_size)) / 2f;

            float totalAdvanceY = sliceBitmapAddon.getHeight() * slice.getSliceIconYOffsetRatio();
            sliceMaskMatrix = new Matrix();
            // Both pre-operations act first on the icon's own coordinates. The icon is rotated
            // about its own centre, then scaled, and the post-translate moves the result into
            // place on the mask.
            sliceMaskMatrix.preScale(scale_with_custom_size, scale_with_custom_size);
            sliceMaskMatrix.preRotate(slice.getSliceIconRotation(), bitmapIcon.getWidth() / 2f,
                    bitmapIcon.getHeight() / 2f);
            sliceMaskMatrix.postTranslate(totalAdvanceX, totalAdvanceY);
        }

        // LOAD the slice image
        Bitmap sliceBitmapLayerBottom = BitmapFactory.decodeResource(main.getResources(),
                slice.getSliceBitmapLayerBottemRID());
        if (sliceCanvas == null) {
            Bitmap sliceBitmapLayerBottomTemp =
                    sliceBitmapLayerBottom.copy(Bitmap.Config.RGB_565, true);
            sliceCanvas = new Canvas(sliceBitmapLayerBottomTemp);
        } else {
            // Draw the slice bottom
            sliceCanvas.drawBitmap(sliceBitmapLayerBottom, 0f, 0f, sliceMaskPaint);
        }

        if (bitmapIcon != null) {
            // Draw the mask with the right matrix on canvas
            sliceCanvas.drawBitmap(bitmapIcon, sliceMaskMatrix, sliceMaskPaint);
        }

        // LOAD the slice TOP
        Bitmap sliceBitmapLayerTop = BitmapFactory.decodeResource(main.getResources(), slice.getSliceBitmapRID());

        // Draw the slice top img
        sliceCanvas.drawBitmap(sliceBitmapLayerTop, 0f, 0f, null);

        if (sliceBitmapAddon != null) {
            slice.setSliceBitmap(sliceBitmapAddon);
        } else {
            slice.setSliceBitmap(null);
        }
    }

    /**
     * Must be called before updateGridData builds the lists, or the add-on falls back to a
     * currency slice.
     */
    public void addReadyAddOn(AddOn addOn) {
        readyAddOnsSet.add(addOn);
    }

    public void setShowPushPermutationOnNextStart(boolean bool) {
        config.setShowPushPermutationOnNextStart(bool);
    }

    public RouletteView getRouletteView() {
        return rouletteView;
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public RouletteConfig getConfig() {
        return config;
    }

    public void setConfig(RouletteConfig config) {
        this.config = config;
    }

    public O7RouletteView.OnSpinStopped getOnSpinStopped() {
        return onSpinStopped;
    }

    public void setOnSpinStopped(O7RouletteView.OnSpinStopped onSpinStopped) {
        this.onSpinStopped = onSpinStopped;
    }

    public void setCustomRouletteFactory(RouletteSliceFactory customRouletteFactory) {
        this.rouletteSliceFactory = customRouletteFactory;
    }

    @Override
    public void onBannerHeightChange(int heightInPx) {
        // rouletteView is null while the wheel is hidden, so this forwards only to a view that is
        // shown or not yet torn down.
        rouletteView.onBannerHeightChange(heightInPx);
    }

}
