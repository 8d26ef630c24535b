/*
 * Stand-in for the push notification service client: the push prompts of the main activity.
 * It tells which app start this is (from the main activity's start count), which decides when the
 * game asks for a rating or offers push. There is no push service on this host to subscribe to,
 * so the subscribe dialog is never shown (null: nothing opened).
 */
package com.ixtenix.funnetworks.push;

import android.app.Dialog;
import android.util.Log;

import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.talkingfriends.MainProxy;

public class PushNotifications {
    private static final String TAG = "PushNotifications";

    private final MainProxy main;
    private int rewardIconRID;
    private Integer rewardAmount;

    public PushNotifications(MainProxy main) {
        this.main = main;
    }

    /** Icon shown with the reward for subscribing. */
    public void setRewardIconRID(int rewardIconRID) {
        this.rewardIconRID = rewardIconRID;
    }

    /** Reward for subscribing; null when there is none. */
    public void setRewardAmount(Integer rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public boolean isSecondAppStart() {
        return main.getAppStartedCount() == 2;
    }

    public boolean isFourthAppStart() {
        return main.getAppStartedCount() == 4;
    }

    public Dialog checkSubscribeToPushNotifications(YesNoDialogCallback callback) {
        return checkSubscribeToPushNotifications(callback, true);
    }

    /**
     * @param onlyIfNotAsked false to ask even if the player was asked before
     * @return the dialog shown, or null when none is
     */
    public Dialog checkSubscribeToPushNotifications(YesNoDialogCallback callback, boolean onlyIfNotAsked) {
        Log.i(TAG, "no push service on this device; not asking to subscribe (reward " + rewardAmount
                + ", icon " + rewardIconRID + ")");
        return null;
    }
}
