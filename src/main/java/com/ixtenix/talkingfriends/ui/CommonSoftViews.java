/*
 * Holds negative int codes naming kinds of soft views; the class only has constants, and each code
 * is distinct, so callers can switch on them.
 */
package com.ixtenix.talkingfriends.ui;

public final class CommonSoftViews {

    public static final int INFO = -1;
    public static final int GRID = -3;
    public static final int PURCHASE = -5;
    public static final int PURCHASE_NOADS_ONLY = -6;
    public static final int PUSH = -7;
    public static final int SHOP = -11;
    public static final int O7_INTERSTITIAL = -12;
    public static final int NEW_GRID = -13;
    public static final int NEW_NEWS = -14;

}
