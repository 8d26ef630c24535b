/*
 * Reports the consent screen's steps under event id "197", and its unsent events are kept under
 * the storage key "Agreement". Each step writes a step_id into the shared jsonEvent and hands it
 * to report. Each method locks jsonEvent so that two threads cannot overwrite step_id between the
 * put and the report.
 */
package com.bradedex.demand.agreement.event;

import android.content.Context;

import com.bradedex.demand.agreement.util.Logger;

import org.json.JSONException;

public class AgreementReportEventImp extends ReportEvent {

    /**
     * Id is the event id sent to Initialization; Key names the SharedPreferences entry for queued
     * events.
     */
    public static final String Id = "197";
    public static final String Key = "Agreement";

    protected AgreementReportEventImp(Context context, String key) {
        super(context, key);
    }

    public AgreementReportEventImp(Context context) {
        this(context, Key);
    }

    public void gameOver() {
        // Saves any unsent steps so they can be loaded again at the next construction.
        gameOver(Key);
    }

    public void showAgreementView() {
        synchronized (jsonEvent) {
            try {
                // Step ids are 0 for shown, 1 for agreed and 2 for refused. report serializes the
                // object at once, so each queued step keeps its own value even though the same
                // object is reused.
                jsonEvent.put("step_id", "0");
                Logger.e(TAG, "showAgreementView");
                report(Id, Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void agreeAgreement() {
        synchronized (jsonEvent) {
            try {
                jsonEvent.put("step_id", "1");
                Logger.e(TAG, "agreeAgreement");
                report(Id, Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void refusedToAgreement() {
        synchronized (jsonEvent) {
            try {
                jsonEvent.put("step_id", "2");

                Logger.e(TAG, "refusedToAgreement");
                report(Id, Key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
