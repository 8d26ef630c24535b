/*
 * Reports one period with its total, history and real-time figures.
 */
package com.ixtenix.talkingfriends.bradedex.listener;

public interface PeriodTimeCallback {
    /**
     * Times in seconds.
     */
    void periodTime(int period, int periodTotalTime, int historyTime, int realTimePeriodTime);
}
