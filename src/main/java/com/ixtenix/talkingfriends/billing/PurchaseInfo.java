/*
 * Immutable record of one purchase to verify, read and written by Jackson through the annotated
 * constructor and the getters. equals and hashCode both cover all seven fields and handle nulls,
 * so two copies read back from JSON count as the same set member.
 */
package com.ixtenix.talkingfriends.billing;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What the receipt server needs to verify one purchase. Stored as JSON (Jackson) in the pending
 * verification list and handed to the retry worker, and kept in sets, so it has value equality.
 */
public class PurchaseInfo {

    private final String itemId;
    private final String purchaseToken;
    private final PricePair pricePair;
    private final PricePair introductoryPricePair;
    private final boolean subscriptionBundleEnabled;
    private final String orderId;
    private final boolean subscriptionRefresh;

    @JsonCreator
    public PurchaseInfo(@JsonProperty("itemId") String itemId,
                        @JsonProperty("purchaseToken") String purchaseToken,
                        @JsonProperty("pricePair") PricePair pricePair,
                        @JsonProperty("introductoryPricePair") PricePair introductoryPricePair,
                        @JsonProperty("subscriptionBundleEnabled") boolean subscriptionBundleEnabled,
                        @JsonProperty("orderId") String orderId,
                        @JsonProperty("subscriptionRefresh") boolean subscriptionRefresh) {
        this.itemId = itemId;
        this.purchaseToken = purchaseToken;
        this.pricePair = pricePair;
        this.introductoryPricePair = introductoryPricePair;
        this.subscriptionBundleEnabled = subscriptionBundleEnabled;
        this.orderId = orderId;
        this.subscriptionRefresh = subscriptionRefresh;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public PricePair getPricePair() {
        return pricePair;
    }

    public PricePair getIntroductoryPricePair() {
        return introductoryPricePair;
    }

    public boolean isSubscriptionBundleEnabled() {
        return subscriptionBundleEnabled;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isSubscriptionRefresh() {
        return subscriptionRefresh;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PurchaseInfo)) {
            return false;
        }
        PurchaseInfo other = (PurchaseInfo) o;
        // A boolean mismatch ends the check before any object field is compared. The object fields
        // go through same, which treats two nulls as equal and otherwise calls equals, so the
        // PricePair fields compare by amount and currency.
        return subscriptionBundleEnabled == other.subscriptionBundleEnabled
                && subscriptionRefresh == other.subscriptionRefresh
                && same(itemId, other.itemId)
                && same(purchaseToken, other.purchaseToken)
                && same(pricePair, other.pricePair)
                && same(introductoryPricePair, other.introductoryPricePair)
                && same(orderId, other.orderId);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields as equals with the multiplier 31, so equal objects hash
        // alike, as HashSet and HashMap require; int overflow simply wraps. With every field null
        // or false, each step gives 31 times 0 plus 0, so the hash is 0.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + (purchaseToken != null ? purchaseToken.hashCode() : 0);
        result = 31 * result + (pricePair != null ? pricePair.hashCode() : 0);
        result = 31 * result + (introductoryPricePair != null ? introductoryPricePair.hashCode() : 0);
        result = 31 * result + (subscriptionBundleEnabled ? 1 : 0);
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (subscriptionRefresh ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists six of the seven fields; purchaseToken is left out.
        return "PurchaseInfo [itemId=" + itemId + ", orderId=" + orderId + ", pricePair=" + pricePair
                + ", introductoryPricePair=" + introductoryPricePair + ", subscriptionBundleEnabled="
                + subscriptionBundleEnabled + ", subscriptionRefresh=" + subscriptionRefresh + "]";
    }
}
