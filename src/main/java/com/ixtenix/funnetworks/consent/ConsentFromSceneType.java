package com.ixtenix.funnetworks.consent;

/**
 * Where the consent dialog was opened: at start by the game, or from the settings.
 */
public enum ConsentFromSceneType {
    /**
     * onReceiveNewGrid reads the current partner list passing MAIN.
     */
    MAIN, SETTINGS
}
