/*
 * Stand-in for the push notification service client: the level of notifications the player
 * turned off, stored by the grid as pref "dNs".
 */
package com.ixtenix.funnetworks.push;

public enum DisabledNotifications {
    NONE
}
