package com.bradedex.demand;

/**
 * State the user centre hands to the game after login (implemented by BradedexRealize, which is
 * loaded by name).
 */
public interface BradedexInterface {

    void AppId(String AppId);

    /**
     * The user's open id, handed over after login.
     */
    void OpenId(String openid);

    void InitComplete(boolean isInitComplete);

    /**
     * Notch data of the device as the SDK reports it (JSON).
     */
    void PhoneBang(String Bangdata);
}
