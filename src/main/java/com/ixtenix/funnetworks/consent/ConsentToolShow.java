package com.ixtenix.funnetworks.consent;

import java.util.EnumSet;

/**
 * Why the consent dialog is to be shown: it is due at all, it was never answered, or the partner list
 * changed since the last answer.
 */
public enum ConsentToolShow {
    SHOW, FIRST_TIME, NEW_CONSENT;

    /**
     * The reasons combine in one set; each check tests its own member and ignores the others.
     */
    public static boolean isShow(EnumSet<ConsentToolShow> show) {
        return show.contains(SHOW);
    }

    public static boolean isFirstTime(EnumSet<ConsentToolShow> show) {
        return show.contains(FIRST_TIME);
    }

    public static boolean isNewConsent(EnumSet<ConsentToolShow> show) {
        return show.contains(NEW_CONSENT);
    }
}
