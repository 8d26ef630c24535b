package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.settings.BaseSettings;

/**
 * The values of one start that MainProxy hands to {@link TalkingFriendsApplication#init}: the game's
 * settings, the debug flag and the sampling rate of recordings.
 */
public class TalkingFriendsApplicationSettings {
    private final BaseSettings settings;
    private boolean inDebugMode;
    private int effectiveSamplingRate;

    public TalkingFriendsApplicationSettings(BaseSettings settings) {
        this.settings = settings;
    }

    public BaseSettings getSettings() {
        return settings;
    }

    public boolean isInDebugMode() {
        return inDebugMode;
    }

    /**
     * Both start unset (false and 0) until their setters are called; only the settings are fixed
     * when this is built.
     */
    public void setInDebugMode(boolean inDebugMode) {
        this.inDebugMode = inDebugMode;
    }

    public int getEffectiveSamplingRate() {
        return effectiveSamplingRate;
    }

    public void setEffectiveSamplingRate(int effectiveSamplingRate) {
        this.effectiveSamplingRate = effectiveSamplingRate;
    }
}
