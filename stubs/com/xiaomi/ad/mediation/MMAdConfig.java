/*
 * Stand-in for the Xiaomi ad mediation SDK: what an ad request asks for. The full-screen
 * interstitial needs the activity it will show in, the rewarded video its activity, and the
 * template ad the container it is drawn into.
 */
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {

    /** Values of videoOrientation. */
    public static class Orientation {
        public static final int ORIENTATION_VERTICAL = 1;
    }

    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int videoOrientation;
    /** The app's own reward for a watched rewarded video. */
    public int rewardCount;
    public String rewardName;
    public String userId;

    private Activity insertActivity;
    private Activity rewardVideoActivity;
    private ViewGroup templateContainer;

    public void setInsertActivity(Activity activity) {
        insertActivity = activity;
    }

    public Activity getInsertActivity() {
        return insertActivity;
    }

    public void setRewardVideoActivity(Activity activity) {
        rewardVideoActivity = activity;
    }

    public Activity getRewardVideoActivity() {
        return rewardVideoActivity;
    }

    public void setTemplateContainer(ViewGroup container) {
        templateContainer = container;
    }

    public ViewGroup getTemplateContainer() {
        return templateContainer;
    }
}
