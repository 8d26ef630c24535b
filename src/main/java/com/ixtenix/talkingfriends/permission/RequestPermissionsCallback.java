package com.ixtenix.talkingfriends.permission;

/**
 * Started when the player confirms the explanation dialog: asks the system for the permission.
 */
interface RequestPermissionsCallback {

    /**
     * Runs after the player confirms, and makes the system permission request.
     */
    void requestPermissions();

}
