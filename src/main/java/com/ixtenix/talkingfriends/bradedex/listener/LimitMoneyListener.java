package com.ixtenix.talkingfriends.bradedex.listener;

public interface LimitMoneyListener {
    /**
     * json holds "code" (the limit type) and "canChargeMoney".
     */
    void limitMoney(int code, String json);
}
