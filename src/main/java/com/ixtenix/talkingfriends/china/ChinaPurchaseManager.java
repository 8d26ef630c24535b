/*
 * Provides a shared base for China-market billing. Prices and names come from the JSON table that
 * IAPSample loads. buy() only records the pending sku, a timestamped order id and an in-progress
 * flag. Results are reported through purchaseStateChange(), which stores purchases in
 * PurchaseDatabase and fires event -202. onEvent() then handles that same event: it reports the
 * pay state, fires -205 with a JSON receipt, verifies on a background thread and adds the price to
 * the monthly total. Because lastTransaction_iapId, OrderID and isPayState are set by buy() and
 * read later, buy() must run before a result is reported.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.billing.AbstractPurchaseManager;
import com.ixtenix.talkingfriends.billing.BillingConfigurator;
import com.ixtenix.talkingfriends.billing.PricePair;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseInfo;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.billing.PurchaseUtil;
import com.ixtenix.talkingfriends.billing.impl.BillingPreferences;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.bradedex.LimitUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ChinaPurchaseManager extends AbstractPurchaseManager implements
        PurchaseManager, EventListener {
    private static final String TAG = ChinaPurchaseManager.class.getName();
    private String accountId = "";
    private String gameKey;
    private String channelKey;
    /**
     * Static and not final, so every instance shares one value that may be reassigned; it is
     * passed as the store label to each PayState report and returned by getStoreName().
     */
    protected static String ANALYTICS_BILLING_PARAM_KEY = "china_unnamed";
    /**
     * getPrice() appends this to the raw table price, so a price of "6" is returned as "6元".
     */
    protected static String CURRENCY = "元";
    protected String gameName = "holy_shit!"; // 游戏名称
    /**
     * checkBillingSupported() fires -200 only when this is true, and nothing in this class sets it
     * to true.
     */
    protected boolean isBillingInitialized = false; // 初始化状态，如果未执行相关的初始化，默认为false；
    private boolean doStatistcs = true;
    /**
     * Set by buy(); purchaseSuccess(), allowToCharge() and the restart timeout all read it to find
     * the pending sku.
     */
    protected String lastTransaction_iapId = ""; // 最近一次的交易ID
    /**
     * When false, buy() returns without starting a transaction.
     */
    protected boolean isPayAvailable = true; // 计费点是否可以使用；
    /**
     * Loaded once from the database in the constructor and added to by purchaseStateChange();
     * getBoughtIapIds() hands out this same set.
     */
    protected final Set<String> boughtIapIds;
    protected BillingPreferences preferences;
    protected final Activity activity;
    protected final EventBus eventBus;
    protected Map<String, Map<String, String>> priceList;
    /**
     * True from buy() until the next purchaseStateChange(); the restart handler uses it to detect
     * a payment left unfinished.
     */
    public boolean isPayState = false;// 是否正在交易;
    /**
     * Built by setOrderId() as sku, underscore and current millis, so sku "a" at millis 1234 gives
     * "a_1234".
     */
    private String OrderID = null; // 用于生成本次交易的订单信息

    public ChinaPurchaseManager(Activity activity, EventBus eventBus, BigQueryTracker tracker) {
        super(activity, eventBus, tracker);
        Logger.debug(TAG, "China Common PurchaseManager constructor");
        this.activity = activity;
        this.eventBus = eventBus;
        this.gameKey = KeyHouse.getGameKey(activity);
        this.channelKey = KeyHouse.getStoreKey();
        this.preferences = BillingConfigurator.setUpBillingPreferences(activity,
                BillingPreferences.class);
        // priceList and boughtIapIds are filled before initSdk() runs, so an overriding initSdk()
        // can already read them.
        priceList = IAPSample.getPriceList(activity);
        boughtIapIds = readPurchasedItems();
        // Init SDK ,如果游戏没有初始化接口，不需要重写此方法，
        initSdk();
        // register event listener
        this.eventBus.addListener(-10, this);
        this.eventBus.addListener(-1, this);
        this.eventBus.addListener(-2, this);
        this.eventBus.addListener(-6, this);
        this.eventBus.addListener(-202, this);
        this.eventBus.addListener(-200, this);
        this.eventBus.addListener(-3, this);
        this.eventBus.addListener(-4, this);
        this.eventBus.addListener(-12, this);
        this.eventBus.addListener(-13, this);
        this.eventBus.addListener(-9, this);
        this.eventBus.addListener(-50, this);
        // get game name
        if (activity.getApplicationInfo().nonLocalizedLabel != null) {
            gameName = activity.getApplicationInfo().nonLocalizedLabel.toString();
        } else {
            gameName = activity.getApplicationInfo().loadLabel(activity.getPackageManager())
                    .toString();
        }
        BradedexUserCenter.Init(activity);
        doStatistcs = true;
    }

    // ///////////////////////////////event 发生/////////////////////////////////////
    @Override
    public void onEvent(int eventId, Object eventData) {
        switch (eventId) {
        // handles purchase state change callback
        case -202:
            // The cast assumes -202 always carries a PurchaseStateChangeData.
            final PurchaseStateChangeData data = (PurchaseStateChangeData) eventData;
            final String itemId = data.getItemId();
            Logger.debug(TAG, "Event BILLING_PURCHASE_STATE_CHANGE handle, iap item ID is: "
                    + itemId);
            switch (data.getPurchaseState()) {
            case PURCHASED:
                // Restored purchases skip reporting, the receipt and verification, so only fresh
                // purchases reach purchaseSuccess() and the monthly total.
                if (!data.getJustRestore()) {
                    BradedexUserCenter.PayState("Success", data.getItemId(), getAmount(itemId),
                            data.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);
                    JsonObject purchaseJson = new JsonObject();
                    purchaseJson.addProperty("orderId", data.getOrderId()); // 订单ID
                    purchaseJson.addProperty("packageName", activity.getPackageName()); // 应用包名
                    purchaseJson.addProperty("productId", itemId); // 商品的
                    // ID
                    if (data.getPurchaseToken() != null) {
                        purchaseJson.addProperty("token", data.getPurchaseToken()); // 支付凭证
                    }
                    // -205 carries the sku paired with the receipt JSON string, posted to the UI
                    // thread by fireEvent().
                    fireEvent(-205, new Pair<String, String>(itemId,
                            purchaseJson.toString()));
                    // Verification runs off the UI thread; a null token is sent as an empty string
                    // so PurchaseInfo never gets null.
                    new Thread() {
                        @Override
                        public void run() {
                            String token = data.getPurchaseToken();
                            if (token == null)
                                token = "";
                            verifyIap(new PurchaseInfo(itemId, token, getPricePair(itemId),
                                    getIntroductoryPricePair(itemId), isSubscriptionBundleEnabled(),
                                    data.getOrderId(), false));
                        }
                    }.start();
                    // 设置一次成功后的状态
                    purchaseSuccess();
                }
                break;
            case CANCELED:
                BradedexUserCenter.PayState("Cancel", data.getItemId(), getAmount(itemId),
                        data.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);
                break;
            case ERROR:
                BradedexUserCenter.PayState("Fail", data.getItemId(), getAmount(itemId),
                        data.getOrderId(), ANALYTICS_BILLING_PARAM_KEY);
                break;
            default:
                break;
            }
            break;
        // Records the "iape" flag in the "prefs" file the first time -200 arrives; later events
        // leave it untouched.
        case -200:
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            boolean hasSetLastBuy = prefs.getBoolean("iape", false);
            if (!hasSetLastBuy) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("iape", true);
                editor.commit();
            }
            break;
        case -10:
            // Only packages whose name contains "TalkingGinger" call it, and here it only returns
            // false.
            if (activity.getPackageName().contains("TalkingGinger"))
                quitWithCustomAd();
            break;
        case -6:
            Logger.debug(TAG, "China Common PurchaseManager ON_DESTROY");
            BradedexUserCenter.onDestroy();
            break;
        case -3:
            Logger.debug(TAG, "China Common PurchaseManager ON_START");

            break;
        case -4:
            Logger.debug(TAG, "China Common PurchaseManager ON_STOP");
            BradedexUserCenter.onStop();
            break;
        case -2:
            Logger.debug(TAG, "China Common PurchaseManager ON_PAUSE");
            BradedexUserCenter.onPause();
            break;

        case -12:
            Logger.debug(TAG, "China Common PurchaseManager ON_RESTART");
            BradedexUserCenter.onRestart();
            // The 2 s wait runs off the UI thread, and isPayState is checked again on the UI
            // thread so that a result arriving meanwhile is not followed by a second, CANCELED
            // report.
            if (isPayState) {
                // still paying after returning: treat as canceled after a short delay
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (isPayState) {
                                        isPayState = false;
                                        purchaseStateChange(PurchaseState.CANCELED,
                                                lastTransaction_iapId);
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }

                    }
                }).start();
            }
            break;

        case -1:
            Logger.debug(TAG, "China Common PurchaseManager ON_RESUME");
            BradedexUserCenter.onResume();
            break;
        // -1200 is accepted without being registered; these ids are ignored but must stay listed
        // so the default branch does not throw.
        case -1200:
        case -50:
        case -13:
        case -9:
            break;
        default:
            throw new IllegalStateException("Unknown eventId=" + eventId);
        }

    }

    // 一次支付成功后的参数调整
    protected void purchaseSuccess() {
        /** 此处定义对于计费点的次数、总额等参数 */
        if (!TextUtils.isEmpty(lastTransaction_iapId) && priceList != null) {
            // The table price is multiplied by 100, so "6" adds 600 to the monthly total; a sku
            // missing from priceList makes get("price") throw NullPointerException.
            int price = Integer.valueOf(priceList.get(lastTransaction_iapId).get("price"));
            Log.d(TAG, "price" + price);
            LimitUtils.getInstance().updateMothTotalMoney(price * 100);
        }

    }

    // 本地方法调试使用的方法
    @Override
    public void consumeDebug() {
        // consume() only logs, so this has no effect beyond a log line.
        consume(null);
    }

    public String[] getIaps() {
        // priceList comes from a HashMap, so the order of the returned ids is unspecified.
        return priceList.keySet().toArray(new String[0]);

    }

    public void SdkLogin() {
    }

    /**
     * Returns the "name" entry, or null when the sku has no row; a null priceList is caught and
     * also gives null.
     */
    public String getName(String iap) {
        String price = null;
        try {
            if (priceList.get(iap) != null) {
                price = priceList.get(iap).get("name");
            } else {
                Logger.debug(TAG, "该计费点不存在:" + iap);
            }
        } catch (NullPointerException e) {
            Logger.debug(TAG, "getName " + iap + " null");
        }

        return price;

    }

    @Override
    public List<PurchaseStateChangeData> readAllOrders() {
        Logger.debug(TAG, "readAllOrders");
        List<PurchaseStateChangeData> retList = null;
        // Locking on PurchaseDatabase.class serialises this with purchaseStateChange() and
        // readPurchasedItems(), which lock the same class.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase DB = new PurchaseDatabase(activity);
            try {
                Cursor cursor = DB.queryAllHistoryItems();
                retList = new LinkedList<PurchaseStateChangeData>();
                if (cursor == null) {
                    // A null cursor yields an empty list; the outer finally still closes DB.
                    return retList;
                }
                try {
                    final int orderIdCol = cursor.getColumnIndexOrThrow("_id");
                    final int idCol = cursor.getColumnIndexOrThrow("productId");
                    final int stateCol = cursor.getColumnIndexOrThrow("state");
                    final int timeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                    final int payloadCol = cursor
                            .getColumnIndexOrThrow("developerPayload");
                    while (cursor.moveToNext()) {
                        final String id = cursor.getString(orderIdCol);
                        final String productId = cursor.getString(idCol);
                        // The stored int is mapped back to its enum through PurchaseState.valueOf.
                        final PurchaseState state = PurchaseState.valueOf(cursor.getInt(stateCol));
                        final long time = cursor.getLong(timeCol);
                        final String payload = cursor.getString(payloadCol);
                        retList.add(new PurchaseStateChangeData(id, state, productId, payloadCol,
                                time, payload, false));
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                DB.close();
            }
        }
        return retList;
    }

    /**
     * iap 购买及消耗相关方法
     * */

    protected boolean allowToCharge() {
        // Returns false when no sku is pending; otherwise LimitUtils decides from the price times
        // 100, e.g. "6" is checked as 600.
        if (!TextUtils.isEmpty(lastTransaction_iapId) && priceList != null) {
            int price = Integer.valueOf(priceList.get(lastTransaction_iapId).get("price"));
            return LimitUtils.getInstance().allowToCharge(price * 100);
        }
        return false;
    }

    protected void purchaseStateChange(PurchaseState state, String sku) {
        Logger.debug("kael", "ChinaPurchaseManager purchaseStateChange iap id: " + sku);
        // Clearing the flag first stops the restart timeout from also reporting CANCELED for this
        // transaction.
        isPayState = false;
        Logger.debug(TAG, "purchaseStateChange " + state.toString() + " sku " + sku);

        long time = System.currentTimeMillis();
        int purchaseId = 0;
        if (state == PurchaseState.PURCHASED) {
            // A non-consumable already in boughtIapIds returns before any event is fired, so a
            // repeat result for it is dropped.
            if (!PurchaseUtil.isConsumable(sku) && getBoughtIapIds().contains(sku)) {
                return; // Not a consumable item and already bought
            }
            synchronized (PurchaseDatabase.class) {
                final PurchaseDatabase DB = new PurchaseDatabase(activity);
                // Only PURCHASED is written, under the current order id; for other states
                // purchaseId stays 0.
                purchaseId = DB.updatePurchase(getOrderID(), sku, state, time, null);
                boughtIapIds.add(sku);
                DB.close();
            }
        }
        PurchaseStateChangeData payload = new PurchaseStateChangeData(getOrderID(), state, sku,
                purchaseId, time, null, false);

        // Fired on the calling thread, unlike fireEvent(); onEvent() in this class handles -202
        // itself.
        eventBus.fireEvent(-202, payload);
    }

    /**
     * Collects the _id column of every purchased row; a null cursor gives an empty set.
     */
    private Set<String> readPurchasedItems() {
        Logger.debug(TAG, "readPurchasedItems()");
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase DB = new PurchaseDatabase(activity);
            try {
                final Cursor c = DB.queryAllPurchasedItems();
                final Set<String> itemSet = new HashSet<String>();
                if (c == null) {
                    return itemSet;
                }
                try {
                    final int idCol = c.getColumnIndexOrThrow("_id");
                    while (c.moveToNext()) {
                        itemSet.add(c.getString(idCol));
                    }
                } finally {
                    c.close();
                }
                return itemSet;
            } finally {
                DB.close();
            }
        }
    }

    @Override
    public Set<String> getBoughtIapIds() {
        return this.boughtIapIds;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////

    // get the price of iap skus
    @Override
    public String getPrice(String iap) {
        String price = null;
        try {
            // A missing sku makes the first get() return null, so the chained get() throws and the
            // catch returns null.
            price = priceList.get(iap).get("price");
            Logger.debug(TAG, "getPrice " + iap + " -> " + price);
            price = price + CURRENCY;
        } catch (NullPointerException e) {
            Logger.debug(TAG, "getPrice " + iap + " null");
            price = null;
        }

        return price;
    }

    /**
     * Same lookup as getPrice(), but returns the bare table value without the currency suffix, or
     * null.
     */
    protected String getAmount(String iap) {
        String price = null;
        try {
            if (priceList.get(iap) != null) {
                price = priceList.get(iap).get("price");
            } else {
                Logger.debug(TAG, "该计费点不存在:" + iap);
            }
        } catch (NullPointerException e) {
            Logger.debug(TAG, "getPrice " + iap + " null");
        }

        return price;
    }

    protected void setOrderId(String iap_ID) {
        OrderID = iap_ID + "_" + System.currentTimeMillis();
    }

    protected String getOrderID() {
        // Null or empty means setOrderId() has not run, i.e. buy() has not been called yet; this
        // only logs and still returns the value.
        if ("".equals(OrderID) || OrderID == null) {
            // 订单号为空，存在作弊情况
            Log.e("LCAO", "获取订单出现异常。存在作弊情况");
        }
        return OrderID;
    }

    protected void setAccountId(String id) {
        this.accountId = id;
    }

    @Override
    public boolean buy(String sku, String devInfo) {
        Logger.debug("kael", "ChinaPurchaseManager buy method iap id: " + sku);
        // Returns true even when payments are disabled, so the return value does not say whether a
        // purchase started.
        if (!isPayAvailable) {
            return true;
        }
        lastTransaction_iapId = sku;
        isPayState = true;

        // The order id must exist before the PayState report and before purchaseStateChange(),
        // both of which read it.
        setOrderId(sku);
        // 请求支付
        BradedexUserCenter.PayState("Reques", sku, getAmount(sku), getOrderID(),
                ANALYTICS_BILLING_PARAM_KEY);
        return true;
    }

    @Override
    public void consume(String sku) {
        Logger.debug(TAG, "consume " + sku);

    }

    @Override
    public void updatePrices(List<String> iapIds) {
        // do nothing for now..
    }

    @Override
    public void checkBillingSupported(List<String> a) {

        // -200 is fired only after initialization; otherwise the call does nothing.
        if (isBillingInitialized) {
            fireEvent(-200, null);
        }
    }

    @Override
    public boolean isBillingAvailable() {
        return true;
    }

    @Override
    public String getSubscriptionBundleId() {
        return null;
    }

    @Override
    public boolean isSubscriptionBundleEnabled() {
        return false;
    }

    @Override
    public void cancelSubscriptions(List<String> skuList) {
    }

    @Override
    public List<String> getRevokedIaps() {
        return null;
    }

    @Override
    public PricePair getPricePair(String sku) {
        Logger.debug(TAG, "getPricePair " + sku);
        if (getAmount(sku) != null) {
            // Float.valueOf throws NumberFormatException for a non-numeric table price; the
            // currency code is always "rmb".
            return new PricePair(Float.valueOf(getAmount(sku)), "rmb");
        } else {
            return null;
        }
    }

    @Override
    public String getIntroductoryPrice(String sku) {
        return null;
    }

    @Override
    public PricePair getIntroductoryPricePair(String sku) {
        return null;
    }

    @Override
    public String getStoreName() {
        Logger.debug(TAG, "getStoreName " + ANALYTICS_BILLING_PARAM_KEY);
        return ANALYTICS_BILLING_PARAM_KEY;
    }

    /**
     * Posts to the UI thread; null data selects the overload of fireEvent that takes no payload.
     */
    private void fireEvent(final int eventId, final Object eventData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (eventData == null) {
                    eventBus.fireEvent(eventId);
                } else {
                    eventBus.fireEvent(eventId, eventData);
                }
            }
        });
    }

    @Override
    public boolean quitWithCustomAd() {
        return false;
    }

    /**
     * Empty hook called from the constructor; subclasses override it to start their SDK.
     */
    protected void initSdk() {
    }

    public void Compensation() {
    }

}
