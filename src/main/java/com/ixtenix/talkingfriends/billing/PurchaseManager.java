package com.ixtenix.talkingfriends.billing;

import java.util.List;
import java.util.Set;

/**
 * Purchase manager is responsible for communcation with the store and the server.
 * <p>
 * Responsibilities:
 * - Communication with the store ( connecting to the store service )
 * - Purchasing: initiation and processing of the purchase
 * - Checking billing support
 * - Listing bought IAPs and subscriptions
 * - Getting price for given in-app item id
 * - Handling results of verify IAP and verify Subscription
 */

public interface PurchaseManager {

    /**
     * Name of the store backend this manager talks to.
     */
    String getStoreName();

    boolean isBillingAvailable();

    /**
     * extras is passed along with the purchase request; the boolean reports whether the purchase
     * flow could be started.
     */
    boolean buy(final String productId, final String extras);

    boolean buy(final String productId);

    void checkBillingSupported(final List<String> allItemIds);

    /**
     * Marks a bought consumable item as used so it can be bought again.
     */
    void consume(String itemId);

    Set<String> getBoughtIapIds();

    List<String> getRevokedIaps();

    String getSubscriptionBundleId();

    boolean isSubscriptionBundleEnabled();

    void cancelSubscriptions(List<String> subscriptionIds);

    void updatePrices(List<String> items);

    /**
     * Returns the recorded purchase state changes for all orders.
     */
    List<PurchaseStateChangeData> readAllOrders();

    String getPrice(String itemId);

    PricePair getPricePair(String itemId);

    String getIntroductoryPrice(String itemId);

    PricePair getIntroductoryPricePair(String itemId);

    void consumeDebug();

    boolean quitWithCustomAd();
}
