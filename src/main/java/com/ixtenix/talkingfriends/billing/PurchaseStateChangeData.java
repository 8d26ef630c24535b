package com.ixtenix.talkingfriends.billing;

/**
 * Carried by event -202: one order's new state.
 */
public class PurchaseStateChangeData {

    private final String orderId;
    private final PurchaseState purchaseState;
    private final String productId;
    private final int purchaseId;
    private final long purchaseTime;
    private final String developerPayload;
    private final boolean justRestore;

    /**
     * @param purchaseId  row of the order in the purchase database, 0 when it was not stored
     * @param justRestore true when an earlier order is replayed, not a new payment
     */
    public PurchaseStateChangeData(String orderId, PurchaseState purchaseState, String productId, int purchaseId,
                                   long purchaseTime, String developerPayload, boolean justRestore) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.purchaseId = purchaseId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.justRestore = justRestore;
    }

    public String getOrderId() {
        return orderId;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    /**
     * productId is returned under the item-id name used by PurchaseInfo.
     */
    public String getItemId() {
        return productId;
    }

    /**
     * The China stores give no token of their own: the order id is what identifies the payment
     * at the receipt server.
     */
    public String getPurchaseToken() {
        // This is the same value as getOrderId(). Two changes with one order id share a token, and
        // a null order id gives a null token.
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean getJustRestore() {
        return justRestore;
    }

    @Override
    public String toString() {
        // developerPayload is printed as it is.
        return "PurchaseStateChangeData [orderId=" + orderId + ", purchaseState=" + purchaseState + ", productId="
                + productId + ", purchaseId=" + purchaseId + ", purchaseTime=" + purchaseTime
                + ", developerPayload=" + developerPayload + ", justRestore=" + justRestore + "]";
    }
}
