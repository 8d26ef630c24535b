/*
 * Stand-in for the Xiaomi ad mediation SDK: the reward of a watched rewarded video.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    MMAdReward() {
    }
}
