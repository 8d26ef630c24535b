package com.ixtenix.talkingfriends.bradedex.listener;

/**
 * Told when a charge goes over a limit: the amount still allowed, the period and its limit, and
 * what was paid in it (amounts in fen).
 */
public interface CanCahrgeMoneyCallback {
    /**
     * code names the limit that was hit. All other values are fen except periodDay, which is in
     * days.
     */
    void canCahrgeMoney(int code, int singleAmount, int periodDay, int periodTotalLimit, int totalPay);
}
