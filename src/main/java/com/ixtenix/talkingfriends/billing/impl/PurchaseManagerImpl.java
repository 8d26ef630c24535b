package com.ixtenix.talkingfriends.billing.impl;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.bradedex.LimitUtils;
import com.ixtenix.talkingfriends.china.ChinaPurchaseManager;
import com.ixtenix.talkingfriends.china.KeyHouse;
import com.ixtenix.talkingfriends.event.EventBus;
import com.storepay.StorePay;

/**
 * Purchase manager of this build: the China purchase flow paid through the store's payment
 * sheet. Every payment is first put to the minors' spending check, and the play-time limits are
 * started and paused with the game.
 */
public class PurchaseManagerImpl extends ChinaPurchaseManager {

    private static final String TAG = PurchaseManagerImpl.class.getName();

    /**
     * The once-a-minute limit check runs once per process, however many managers are made.
     */
    private static boolean limitScheduleStarted;

    /**
     * Set when the player opens the shop on the vivo channel; this build's store reports every
     * payment's state itself, so the flag is only kept.
     */
    private boolean billingFlowStarted;

    public PurchaseManagerImpl(MainProxy main, EventBus eventBus, BigQueryTracker tracker) {
        super(main, eventBus, tracker);
        // The store's payment needs no set-up of its own.
        isBillingInitialized = true;
    }

    /**
     * Runs from the ChinaPurchaseManager constructor, before the user-centre login, so the limits
     * are set up when the login's real-name answer arrives.
     */
    @Override
    protected void initSdk() {
        LimitUtils limitUtils = LimitUtils.getInstance();
        // This must come before getSP() below, which reads the store set up by init.
        limitUtils.init(activity, KeyHouse.getStoreKey());
        // Until the real-name server has answered once, verification and limits count as on, so
        // no payment passes for want of an answer; the server's answer replaces this.
        if (!limitUtils.getSP().contains("verificationOpen")) {
            limitUtils.setIsVerificationOpen(true, true);
        }
        // The play-time, curfew and trial checks, once a minute.
        if (!limitScheduleStarted) {
            limitScheduleStarted = true;
            // The flag is static, so a second manager in the same process does not start a second
            // schedule.
            limitUtils.scheduleTimeStart();
        }
    }

    public void setIsBililing(boolean isBilling) {
        billingFlowStarted = isBilling;
        Logger.debug(TAG, "Billing flow started: %s", billingFlowStarted);
    }

    @Override
    public void onEvent(int eventId, Object eventData) {
        switch (eventId) {
            case -1:
                // the game is in front again: play time counts
                LimitUtils.getInstance().onResume();
                break;
            case -2:
                // the game left the screen: the play time so far is recorded
                LimitUtils.getInstance().onPause();
                break;
            default:
                break;
        }
        // The limits are updated before the base class handles the same event.
        super.onEvent(eventId, eventData);
    }

    @Override
    public boolean buy(String sku) {
        // The payment has no developer info.
        return buy(sku, null);
    }

    /**
     * Fires -201 with whether the payment was started. A product missing from the price list, or
     * a payment the spending limits refuse (LimitUtils shows why), is not started.
     */
    @Override
    public boolean buy(String sku, String devInfo) {
        String price = getAmount(sku);
        if (price == null) {
            Logger.warning(TAG, "No price for %s, not buying", sku);
            eventBus.fireEvent(-201, false);
            return false;
        }
        // allowToCharge prices the product of the last transaction.
        lastTransaction_iapId = sku;
        if (!allowToCharge()) {
            Logger.debug(TAG, "Payment of %s refused by the spending limits", sku);
            eventBus.fireEvent(-201, false);
            return false;
        }

        // The order id is read after super.buy. The callback checks against getOrderID() again, so
        // a later buy makes this payment's answer stale.
        super.buy(sku, devInfo);
        final String orderId = getOrderID();
        // The price string times 100, rounded: "6.00" gives 600 and "0.29" gives 29, not 28. A
        // non-numeric price throws NumberFormatException here, after super.buy and before -201.
        int amountFen = Math.round(Float.parseFloat(price) * 100);
        // true only means the payment sheet was opened. The outcome comes later through
        // purchaseStateChange.
        eventBus.fireEvent(-201, true);

        StorePay.pay(activity, orderId, sku, amountFen, new StorePay.PayCallback() {
            @Override
            public void onPayResult(String payOrderId, String productId, int result) {
                // An answer for an order that is no longer the current one is stale.
                if (!payOrderId.equals(getOrderID())) {
                    Logger.warning(TAG, "Payment answer for old order %s ignored", payOrderId);
                    return;
                }
                switch (result) {
                    case StorePay.RESULT_PAID:
                        purchaseStateChange(PurchaseState.PURCHASED, productId);
                        break;
                    case StorePay.RESULT_CANCELED:
                        purchaseStateChange(PurchaseState.CANCELED, productId);
                        break;
                    // Any other result code, including an unknown one, is recorded as ERROR.
                    default:
                        purchaseStateChange(PurchaseState.ERROR, productId);
                        break;
                }
            }
        });
        // Started, not paid.
        return true;
    }
}
