/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the parameter slots of a logged event.
 */
package com.ixtenix.ads.events.enums;

public enum O7EventParamType {
    P1,
    P2,
    P3,
    P4,
    P5
}
