package com.ixtenix.funnetworks;

/**
 * Why the grid is downloaded again before its time; the value goes into the grid URL ("gRT").
 */
public enum GridRefreshReason {
    /**
     * The strings, not the constant names, are what reach the URL; renaming a constant keeps them.
     */
    NONE("none"),
    PUSH_RECEIVED("push"),
    IAP_MADE("iap"),
    AGE_GATE_CHANGE("ageGate"),
    COUNTRY_CHANGE("country"),
    GENDER_CHANGE("gender");

    private final String value;

    GridRefreshReason(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
