package com.bradedex.demand.agreement;

/**
 * Callbacks of the privacy-agreement kit.
 */
public class JkPrivacyAgreement {

    /**
     * Registered by the application; called once per process, after the user has accepted the
     * agreement (at once on later launches, when the answer is already stored).
     */
    public interface ApplicationListener {
        void agreementAccept();
    }

    /**
     * Given by the launch activity; called when the agreement screen is done and the game may open.
     */
    public interface JkPrivacyAgreementListener {
        /**
         * PrivacyAgreement.show also calls this at once when the agreement was accepted on an
         * earlier launch.
         */
        void close();
    }
}
