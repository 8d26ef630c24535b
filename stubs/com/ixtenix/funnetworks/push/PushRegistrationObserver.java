/*
 * Stand-in for the push notification service client: is told when this device registers with
 * or leaves the push service. There is no push service on this host, so nothing registers.
 */
package com.ixtenix.funnetworks.push;

public interface PushRegistrationObserver {
    void onRegistered(String registrationId);

    void onUnregistered();

    void onError(String errorId);
}
