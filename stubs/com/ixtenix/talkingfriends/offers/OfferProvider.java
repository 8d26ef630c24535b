/*
 * Stand-in for the offerwall service (rewarded third-party offers): a provider of offers.
 */
package com.ixtenix.talkingfriends.offers;

import java.util.List;

public interface OfferProvider {

    /** One offer of the offerwall. */
    class Offer {
    }

    /** Told when offers start loading and what was loaded. */
    interface OfferListener {
        void startOffersLoading();

        void offersLoaded(List<Offer> offers);
    }

    /** Backend id of the provider; the shop lists an offers item only for packs with this id. */
    String getProviderID();

    void startOffer(Offer offer);

    /** Whether the offers screen closes once an offer was started. */
    boolean shouldCloseOffers();
}
