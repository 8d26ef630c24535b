package com.ixtenix.funnetworks.signature;

/**
 * The backend calls that are signed; each has its own magic in assets/signature.json.
 */
public enum SignatureType {
    /**
     * These strings are the keys in signature.json; renaming one loses that call's magic.
     */
    PLAYER_ID("playerId"),
    EVENT("event"),
    IAP("iap");

    private final String key;

    SignatureType(String key) {
        this.key = key;
    }

    /** @return the key of this type's magic in signature.json */
    public String getKey() {
        return key;
    }
}
