package com.ixtenix.talkingfriends.bradedex.bean;

/**
 * One limit rule: a total allowed within a period of days (seconds of play, or fen of payment).
 */
public class ServerLimitData {

    /**
     * The unit of totalLimit depends on the rule. For example, period 30 with limit 40000 on a
     * payment rule means 400 yuan in 30 days.
     */
    private int statPeriodDay;
    private int totalLimit;

    public int getStatPeriodDay() {
        return statPeriodDay;
    }

    public void setStatPeriodDay(int statPeriodDay) {
        this.statPeriodDay = statPeriodDay;
    }

    public int getTotalLimit() {
        return totalLimit;
    }

    public void setTotalLimit(int totalLimit) {
        this.totalLimit = totalLimit;
    }

    @Override
    public String toString() {
        return "ServerLimitData{statPeriodDay=" + statPeriodDay + ", totalLimit=" + totalLimit + "}";
    }
}
