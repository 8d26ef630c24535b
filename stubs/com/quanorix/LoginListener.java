/*
 * Stand-in for the quanorix SDK: receives the outcome of the login dialog (showLogin).
 */
package com.quanorix;

public interface LoginListener {
    void onLoginSuccess(String phoneNo, String openID, int userType, String reserveOpenID, String inviteCode);

    void onLogoutSuccess();

    void onError(int errorCode, String errorMessage);
}
