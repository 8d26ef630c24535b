/*
 * Holds the event id that AgreementUtils.requestEvent attaches to every step event it sends.
 */
package com.bradedex.demand.agreement;

public class Constant {
    public static int EVENT_ID=197;
}
