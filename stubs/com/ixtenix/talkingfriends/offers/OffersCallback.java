/*
 * Stand-in for the offerwall service: what the offerwall asks of the host activity.
 */
package com.ixtenix.talkingfriends.offers;

public interface OffersCallback {
    boolean useOffers();
}
