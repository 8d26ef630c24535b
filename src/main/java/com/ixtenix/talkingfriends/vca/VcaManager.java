/*
 * Keeps the in-memory gold-coin account and add-on stock, loads them once through the save-state
 * helper, and applies purchases, sales, seizures, grants and refunds to them. When the helper
 * returns nothing, the JSON string under the "balanceAndStock" preference key is parsed instead.
 * The mutating methods share one order: capture the old balance, change the account and stock,
 * build a transaction record, hand account, stock and record to saveStateHelper, then fire a
 * balance-change event. afterPropertiesSet must run before setup, and setup must have succeeded
 * (isReady true) before any mutating method, since those dereference account and addOnStock
 * without checks.
 */
package com.ixtenix.talkingfriends.vca;

import android.content.Context;
import android.util.Pair;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.context.InitializingBean;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class VcaManager implements InitializingBean {

    private static final String TAG = VcaManager.class.getName();

    /**
     * Fixed receipt payloads saved by reportHashFailure: the first when a loaded account or stock
     * fails its hash check, the second through reportGridHashFailure.
     */
    private static final String HASH_FAIL_RECEIPT_ADDONS = "UkVDRUlQVEhBU0gyMDI=";
    private static final String HASH_FAIL_RECEIPT_GRID = "UkVDRUlQVEhBU0gyMDM=";

    private final Context context;

    private EventBus eventBus;
    private StoreInventory storeInventory;

    private VcaSaveStateHelper saveStateHelper;

    private VcaAccount account;
    private AddOnStock addOnStock;

    /**
     * Set to true by setup only when no saved account exists and a new one is created; setNewState
     * is the only way it changes otherwise.
     */
    private boolean newState;


    public VcaManager(Context context) {
        super();
        this.context = context;
    }

    /**
     * Creates the save-state helper here rather than in the constructor and checks that both
     * injected collaborators were set, so it must run after setEventBus and setStoreInventory and
     * before setup, which loads through the helper.
     */
    public void afterPropertiesSet() {
        saveStateHelper = new VcaSaveStateHelper(context);
        Preconditions.checkNotNull(eventBus, "eventBus must not be null");
        Preconditions.checkNotNull(storeInventory, "storeInventory must not be null");
    }

    /**
     * Loads state at most once: it does nothing until the store inventory reports ready, and
     * nothing once account and stock are both held. A missing saved account yields a new one and
     * marks newState; a missing stock yields a default-constructed one. If only one of the two is
     * still null on a later call, both are reloaded.
     */
    public void setup() {
        if (!storeInventory.isReady()) {
            return;
        }
        if (account != null && addOnStock != null) {
            return;
        }
        account = loadAccount();
        if (account == null) {
            // new balance
            account = new VcaAccount();
            newState = true;
        }
        addOnStock = loadAddOnStock();
        if (addOnStock == null) {
            // new stock
            addOnStock = new AddOnStock();
        }
    }

    /**
     * Returns false before setup has loaded an account, so it can be called at any time.
     */
    public boolean hasBoughtGoldCoins() {
        return account != null && account.getTotalPurchased() > 0;
    }

    /**
     * Debits the price without adding the id to the stock, so the add-on is used up rather than
     * owned.
     */
    public void buyConsumableAddOnAtFullPrice(AddOn addOn) {

        int oldBalance = account.getBalance();

        int price = addOn.getPrice();
        account.debit(price);

        // The amount is recorded negative for a debit, e.g. a price of 50 gives -50, beside the
        // balance left after the debit.
        VcaTransaction transaction = new VcaTransaction(addOn.getId(), "addon-p", -price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent(EventTrackerCommonEvents.eventAddonP,
                                                                               "p2",
                                                                               addOn.getId(),
                                                                               "p3",
                                                                               "" + (-price),
                                                                               "p4",
                                                                               "" + account.getBalance());

        // The two trailing nulls mean no receipt and no purchase-state change data go with this
        // save.
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        // The balance captured before the debit lets the event carry both the old and the new
        // value.
        fireBalanceChangeEvent(oldBalance);

    }

    /**
     * Same flow as the consumable purchase, plus adding the id to the owned stock.
     */
    public void buyAddOnAtFullPrice(AddOn addOn) {

        int oldBalance = account.getBalance();

        int price = addOn.getPrice();
        account.debit(price);
        addOnStock.add(addOn.getId());

        VcaTransaction transaction = new VcaTransaction(addOn.getId(), "addon-p", -price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent(EventTrackerCommonEvents.eventAddonP,
                                                                               "p2",
                                                                               addOn.getId(),
                                                                               "p3",
                                                                               "" + (-price),
                                                                               "p4",
                                                                               "" + account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Reverses a purchase at the add-on's return price rather than its full price: credits that
     * amount, removes the id from stock and records a positive amount under type addon-r.
     */
    public void sellAddOnAtDiscountPrice(AddOn addOn) {

        int oldBalance = account.getBalance();

        int price = addOn.calculateReturnPrice();
        account.credit(price);
        addOnStock.remove(addOn.getId());

        VcaTransaction transaction = new VcaTransaction(addOn.getId(), "addon-r", price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent(EventTrackerCommonEvents.eventAddonR,
                                                                               "p2",
                                                                               addOn.getId(),
                                                                               "p3",
                                                                               "" + price,
                                                                               "p4",
                                                                               "" + account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Credits the full price of each add-on and removes it from stock, logging one event and
     * building one transaction per item; the batch is then saved in a single call and one
     * balance-change event spans the whole run, from the balance before the first item to the
     * balance after the last. An empty collection returns before the balance is read, so no save
     * or event happens.
     */
    public void seizeAddOnsAtFullPrice(Collection<AddOn> addOns) {
        if (addOns.isEmpty()) {
            return;
        }

        int oldBalance = account.getBalance();

        List<VcaTransaction> transactions = new ArrayList<VcaTransaction>(addOns.size());

        for (AddOn addOn : addOns) {
            int price = addOn.getPrice();
            account.credit(price);
            addOnStock.remove(addOn.getId());

            VcaTransaction transaction = new VcaTransaction(addOn.getId(), "addon-lf", price, account.getBalance());
            TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent(EventTrackerCommonEvents.eventAddonLF,
                                                                                   "p2",
                                                                                   addOn.getId(),
                                                                                   "p3",
                                                                                   "" + price,
                                                                                   "p4",
                                                                                   "" + account.getBalance());

            transactions.add(transaction);
        }

        saveStateHelper.postSaveStateChange(account, addOnStock, transactions, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Single-item form of seizeAddOnsAtFullPrice, with the same full-price credit and addon-lf
     * type.
     */
    public void withdrawAddOnAtFullPrice(AddOn addOn) {
        int oldBalance = account.getBalance();

        int price = addOn.getPrice();
        account.credit(price);
        addOnStock.remove(addOn.getId());

        VcaTransaction transaction = new VcaTransaction(addOn.getId(), "addon-lf", price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent(EventTrackerCommonEvents.eventAddonLF,
                                                                               "p2",
                                                                               addOn.getId(),
                                                                               "p3",
                                                                               "" + price,
                                                                               "p4",
                                                                               "" + account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Throws IllegalArgumentException when gcId is null, empty or blank. Credits the coins and
     * also adds them to the purchased total that hasBoughtGoldCoins reads; a receipt is attached
     * only when receiptData has text, and changeData goes along with the save.
     */
    public void purchasedGoldCoins(String gcId, String receiptData, PurchaseStateChangeData changeData, int goldCoins) {
        Preconditions.checkArgument(StringUtils.hasText(gcId), "gcId must not be empty");

        int oldBalance = account.getBalance();

        account.credit(goldCoins);
        account.purchased(goldCoins);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", goldCoins, account.getBalance());
        VcaReceipt receipt = null;
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, changeData);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Like purchasedGoldCoins but leaves the purchased total untouched and sends no purchase-state
     * data.
     */
    public void gotFreeGoldCoins(String gcId, String receiptData, int goldCoins) {
        Preconditions.checkArgument(StringUtils.hasText(gcId), "gcId must not be empty");

        int oldBalance = account.getBalance();

        account.credit(goldCoins);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", goldCoins, account.getBalance());
        VcaReceipt receipt = null;
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Records the amount as given under type gc, with no receipt and no change data.
     */
    public void adjustGoldCoins(String gcId, int goldCoins) {

        Preconditions.checkArgument(StringUtils.hasText(gcId), "gcId must not be empty");

        int oldBalance = account.getBalance();

        account.credit(goldCoins);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", goldCoins, account.getBalance());
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Mirror of purchasedGoldCoins: debits the coins, records the refund on the account and stores
     * the transaction with a negated amount, e.g. 100 coins gives -100.
     */
    public void refundedGoldCoins(String gcId, String receiptData, PurchaseStateChangeData changeData, int goldCoins) {
        Preconditions.checkArgument(StringUtils.hasText(gcId), "gcId must not be empty");

        int oldBalance = account.getBalance();

        account.debit(goldCoins);
        account.refunded(goldCoins);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", -goldCoins, account.getBalance());
        VcaReceipt receipt = null;
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, changeData);

        fireBalanceChangeEvent(oldBalance);
    }

    public void takeAwayFreeGoldCoins(String gcId, int goldCoins) {
        // inverse of gotFreeGoldCoins

        Preconditions.checkArgument(StringUtils.hasText(gcId), "gcId must not be empty");

        int oldBalance = account.getBalance();

        account.debit(goldCoins);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", -goldCoins, account.getBalance());
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChangeEvent(oldBalance);
    }

    /**
     * Builds the event from the current balance and the balance captured before the change, and
     * fires it on the bus under code -400.
     */
    private void fireBalanceChangeEvent(int oldBalance) {
        VcaBalanceChangeEvent balanceChangeEvent = new VcaBalanceChangeEvent(account.getBalance(), oldBalance);
        eventBus.fireEvent(-400, balanceChangeEvent);
    }

    /**
     * Delegates the affordability check to the account using the add-on's full price; account must
     * already be loaded.
     */
    public boolean hasEnoughGoldCoinsToBuy(AddOn addOn) {
        return account.canDebit(addOn.getPrice());
    }

    /**
     * Prefers the helper's saved account; the Boolean in the pair reports whether its stored hash
     * matched, and a mismatch is logged and saved as a hash-failure receipt while the account is
     * still used. When the helper returns null, the preference JSON is parsed instead. Returns
     * null when neither source yields an account.
     */
    private VcaAccount loadAccount() {
        Pair<VcaAccount, Boolean> pair = saveStateHelper.loadAccount(true);
        VcaAccount vca;
        if (pair == null) {
            // nothing saved, so try the old format kept in preferences

            Logger.debug(TAG, "Parsing VCA account from GRID");
            // Both loaders read this same preference string, which holds balance and stock
            // together.
            String oldBalance = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("balanceAndStock", null);
            if (oldBalance == null) {
                Logger.debug(TAG, "No VCA account in GRID");
                return null;
            }

            try {
                JSONObject jsonObject = new JSONObject(oldBalance);
                int gcBalance = jsonObject.getInt("gcBalance");
                int gcTotalPurchased = jsonObject.getInt("gcTotalPurchased");
                boolean fbLikeRewarded = jsonObject.getBoolean("fbLikeRewarded");
                boolean newsletterRewarded = jsonObject.getBoolean("newsletterRewarded");
                boolean pushRewarded = jsonObject.getBoolean("pushRewarded");
                // These two keys are optional and read as false when absent, unlike the earlier
                // keys, whose absence makes getInt or getBoolean throw and ends in the catch.
                boolean twitterFollowRewarded = jsonObject.has("twitterFollowRewarded") && jsonObject.getBoolean("twitterFollowRewarded");
                boolean youtubeSubscribeRewarded = jsonObject.has("youtubeSubscribeRewarded") && jsonObject.getBoolean("youtubeSubscribeRewarded");

                vca = new VcaAccount(gcBalance, gcTotalPurchased, fbLikeRewarded, newsletterRewarded, pushRewarded, twitterFollowRewarded,
                                     youtubeSubscribeRewarded);
            } catch (Exception e) {
                // Any parse failure is logged with the raw string and treated like no saved
                // account, so setup creates a new one.
                Logger.error(TAG, "Cannot unmarshall balance " + oldBalance, e);
                return null;
            }

        } else {
            vca = pair.first;

            boolean hashValid = pair.second;
            if (!hashValid) {
                Logger.error(TAG, "VCA account hash mismatch");
                reportAddOnsHashFailure();
            }
        }
        // vca is non-null here, since each path that leaves it unset has already returned.
        if (TalkingFriendsApplication.isInDebugMode()) {
            Logger.debug(TAG, vca.toString());
        }

        return vca;
    }

    /**
     * Same two-source order as loadAccount, for the owned add-on ids; a mismatch here also saves
     * the add-ons failure receipt, so a load where both parts mismatch saves two such receipts.
     */
    private AddOnStock loadAddOnStock() {
        Pair<AddOnStock, Boolean> stockPair = saveStateHelper.loadAddOnStock(true);
        AddOnStock stock;

        if (stockPair == null) {
            // nothing saved, so try the old format kept in preferences

            Logger.debug(TAG, "Parsing add-on stock from GRID");
            String oldBalance = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("balanceAndStock", null);
            if (oldBalance == null) {
                Logger.debug(TAG, "No add-on stock in GRID");
                return null;
            }

            try {
                JSONObject json = new JSONObject(oldBalance);
                String[] addOnStockArray = RESTClient.JSONArrayOrStringToStringArray(json, "addOnStock", false);
                stock = new AddOnStock(addOnStockArray);

            } catch (Exception e) {
                // Returning null makes setup substitute a default-constructed stock.
                Logger.error(TAG, "Cannot unmarshall add-on stock " + oldBalance, e);
                return null;
            }

        } else {
            stock = stockPair.first;

            boolean hashValid = stockPair.second;
            if (!hashValid) {
                Logger.error(TAG, "Add-on stock hash mismatch");
                reportAddOnsHashFailure();
            }
        }
        if (TalkingFriendsApplication.isInDebugMode()) {
            Logger.debug(TAG, stock.toString());
        }

        return stock;
    }

    /**
     * Leaves the sending to the helper without saving anything first, unlike
     * sendAdjustedStateToBackend.
     */
    public void sendStateToBackend() {
        saveStateHelper.postSendUpdateState();
    }

    /**
     * Saves the current account and stock first, then asks the helper to send the adjusted state,
     * passing taskFeedback through.
     */
    public void sendAdjustedStateToBackend(TaskFeedback<Void> taskFeedback) {
        saveStateHelper.postSaveState(account, addOnStock);
        saveStateHelper.postSendAdjustedState(taskFeedback);
    }

    /**
     * Public entry for outside callers; the add-ons variant is triggered only from the two
     * loaders.
     */
    public void reportGridHashFailure() {
        reportHashFailure(HASH_FAIL_RECEIPT_GRID);
    }

    private void reportAddOnsHashFailure() {
        reportHashFailure(HASH_FAIL_RECEIPT_ADDONS);
    }

    /**
     * A failure is stored as a receipt with a null id holding the fixed payload, through the same
     * helper that stores purchase receipts.
     */
    private void reportHashFailure(String receiptData) {
        VcaReceipt receipt = new VcaReceipt(receiptData);
        saveStateHelper.postSaveReceipt(receipt);
    }

    /**
     * Needs afterPropertiesSet to have created the helper, but not setup.
     */
    public Map<String, PurchaseState> getAllProcessedPurchases() {
        return saveStateHelper.loadAllProcessedPurchases();
    }

    /**
     * True only after setup has loaded or created both parts.
     */
    public boolean isReady() {
        return account != null && addOnStock != null;
    }

    // GETTERS and SETTERS

    public VcaAccount getAccount() {
        return account;
    }

    public void setNewState(boolean newState) {
        this.newState = newState;
    }

    public boolean isNewState() {
        return newState;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public StoreInventory getStoreInventory() {
        return storeInventory;
    }

    public void setStoreInventory(StoreInventory storeInventory) {
        this.storeInventory = storeInventory;
    }

    public AddOnStock getAddOnStock() {
        return addOnStock;
    }

}
