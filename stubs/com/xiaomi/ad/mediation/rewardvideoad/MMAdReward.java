/*
 * Stand-in for the Xiaomi ad mediation SDK: the reward of a watched rewarded video, as the
 * request named it (MMAdConfig.rewardName, rewardCount).
 */
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public final String rewardName;
    public final int rewardCount;

    MMAdReward(String rewardName, int rewardCount) {
        this.rewardName = rewardName;
        this.rewardCount = rewardCount;
    }
}
