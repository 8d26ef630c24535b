package com.ixtenix.talkingfriends.settings;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.billing.PurchaseManager;

public abstract class BaseSettings {

    private Activity activity;

    private String linkToBackgroundActivity = "com.ixtenix.talkingtom.BackgroundActivity";
    private String linkToAnimationPlayer = "com.ixtenix.talkingtom.AnimationPlayer";

    public BaseSettings() {
        // default constructor for derived classes
    }

    /**
     * Replaces the default class names returned by the two link getters below.
     */
    public BaseSettings(String linkToBackgroundActivity, String linkToAnimationPlayer) {
        this.linkToBackgroundActivity = linkToBackgroundActivity;
        this.linkToAnimationPlayer = linkToAnimationPlayer;
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount counts as unusable.
     */
    public static boolean checkSdCard() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
        }

        return false;
    }

    /**
     * Needs a live activity both for the string lookup and to host the toast.
     */
    public static void showSdCardNeededMessage(Activity activity) {
        Toast.makeText(activity, activity.getString(R.string.sd_card_missing), Toast.LENGTH_LONG).show();

    }

    public abstract PurchaseManager getPurchaseManager(MainProxy oActivity);

    public abstract GameCenter getGameCenter(MainProxy oActivity);

    public void onCreate(Activity activity) {
        // default implementation does nothing
    }

    public void onDestroy() {
        // default implementation does nothing
    }

    public String getLinkToBackgroundActivity() {
        return linkToBackgroundActivity;
    }

    public String getLinkToAnimationPlayer() {
        return linkToAnimationPlayer;
    }

    /**
     * Nothing in this class assigns the field, so this returns null unless a subclass sets it
     * another way.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Market-specific strings default to empty; subclasses override them for their store.
     */
    public String getMarketSpecificUserAgentString() {
        return "";
    }

    public String getMarketSpecificNewsString() {
        return "";
    }

    /**
     * Takes an activity because the text is read from its string resources.
     */
    public String getRateThisAppString(Activity activity) {
        return activity.getString(R.string.rate_can_you_also_rate_it);
    }

    public boolean allowPush() {
        return false;
    }

    public boolean allowWardrobe() {
        return true;
    }

    public boolean useOffers() {
        return true;
    }

    public boolean showEula() {
        return false;
    }

    public boolean isChina() {
        return false;
    }

}
