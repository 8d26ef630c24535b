/*
 * Immutable holder that bundles one activity result so it can travel as a single event payload.
 */
package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The three values of an onActivityResult call, handed to listeners of events -8 and -9.
 */
public class ActivityResult {
    private final int requestCode;
    private final int resultCode;
    /**
     * onActivityResult may deliver a null Intent, and it is stored as given.
     */
    private final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ActivityResult [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]";
    }
}
