package com.bradedex.demand.agreement.util;

/**
 * Options the application hands to JkPrivacyAgreementSDK.registerInit.
 */
public class PrivacyAgreementBuild {

    private boolean debug;
    /**
     * The array is kept as given, not copied, so later changes to it show through.
     */
    private String[] permissions;
    /**
     * Left null to keep the kit's own toast text: registerInit copies only a non-null value.
     */
    private String toastText;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Runtime permissions FirstActivity asks for on the first run.
     */
    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setToastText(String toastText) {
        this.toastText = toastText;
    }

    public String getToastText() {
        return toastText;
    }
}
