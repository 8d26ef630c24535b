package com.ixtenix.talkingfriends.billing;

/**
 * State of one order. The databases store ordinal(), so the order of the constants must stay.
 */
public enum PurchaseState {

    PURCHASED,

    CANCELED,

    ERROR;

    /**
     * Turns a stored ordinal back into the state; a number no state has is read as ERROR.
     */
    public static PurchaseState valueOf(int index) {
        // An unknown stored number reads as ERROR, for example -1 or 3.
        PurchaseState[] values = values();
        if (index < 0 || index >= values.length) {
            return ERROR;
        }
        return values[index];
    }
}
