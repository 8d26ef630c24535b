/*
 * Stand-in for the offerwall service (rewarded third-party offers). There is no offerwall on this
 * host: the provider has no offers, so loading answers an empty list and nothing is ever rewarded.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.util.Log;

import java.util.Collections;

public class Offers {
    private static final String TAG = "Offers";

    /** The offerwall in use. */
    public static OfferProvider provider = new OfferProvider() {
        @Override
        public String getProviderID() {
            return "none";
        }

        @Override
        public void startOffer(Offer offer) {
            Log.i(TAG, "no offerwall on this host; offer not started");
        }

        @Override
        public boolean shouldCloseOffers() {
            return false;
        }
    };

    public static void init(Context context) {
        Log.d(TAG, "init: no offerwall on this host");
    }

    public static void onResume() {
        // No offerwall session to resume.
    }

    /** Marks the next offer as one that rewards gold coins; no offer ever completes here. */
    public static void setCurrActionIsGC() {
    }

    /** Loads the offers of a placement; answers on the calling thread. */
    public static void loadOffers(String placement, OfferProvider.OfferListener listener) {
        listener.startOffersLoading();
        listener.offersLoaded(Collections.<OfferProvider.Offer>emptyList());
    }
}
