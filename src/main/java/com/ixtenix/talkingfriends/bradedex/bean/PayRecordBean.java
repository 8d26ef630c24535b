package com.ixtenix.talkingfriends.bradedex.bean;

/**
 * One payment from the server's pay record list.
 */
public class PayRecordBean {

    /**
     * Seconds since the epoch.
     */
    public long payTime;

    /**
     * Fen.
     */
    public int amount;

    /**
     * payTime is in seconds. Multiply it by 1000 before building a java.util.Date.
     */
    public PayRecordBean(long payTime, int amount) {
        this.payTime = payTime;
        this.amount = amount;
    }
}
