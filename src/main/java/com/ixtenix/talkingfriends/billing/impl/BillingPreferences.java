/*
 * Builds the order-history screen in code rather than from XML. It reads every history row of the
 * purchase database and adds one non-selectable preference per row. Each row shows the product and
 * its state as the title, and the order id and a formatted time as the summary. The cursor and the
 * database are closed in nested finally blocks, so they are released even when a read throws.
 */
package com.ixtenix.talkingfriends.billing.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseState;

import java.text.DateFormat;
import java.util.Date;

/**
 * Billing settings screen: shows the store's orders as recorded in the purchase database
 * (product, state, time), newest last. Read-only.
 */
public class BillingPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        // Locking the PurchaseDatabase class object keeps this read from overlapping any other
        // block that locks the same object.
        synchronized (PurchaseDatabase.class) {
            PurchaseDatabase db = new PurchaseDatabase(this);
            try {
                Cursor cursor = db.queryAllHistoryItems();
                if (cursor != null) {
                    try {
                        // getColumnIndexOrThrow throws IllegalArgumentException if a column is
                        // missing; the finally blocks still close the cursor and the database.
                        int orderIdCol = cursor.getColumnIndexOrThrow("_id");
                        int productIdCol = cursor.getColumnIndexOrThrow("productId");
                        int stateCol = cursor.getColumnIndexOrThrow("state");
                        int timeCol = cursor.getColumnIndexOrThrow("purchaseTime");
                        while (cursor.moveToNext()) {
                            Preference order = new Preference(this);
                            // valueOf(int) turns an ordinal with no matching state into ERROR, so
                            // a stored 7 is shown as "ERROR".
                            order.setTitle(cursor.getString(productIdCol) + ": "
                                    + PurchaseState.valueOf(cursor.getInt(stateCol)));
                            // purchaseTime is read as milliseconds since the epoch, which is what
                            // the Date constructor takes, and is formatted in the device locale.
                            order.setSummary(cursor.getString(orderIdCol) + ", "
                                    + DateFormat.getDateTimeInstance().format(new Date(cursor.getLong(timeCol))));
                            order.setSelectable(false);
                            screen.addPreference(order);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                db.close();
            }
        }
    }
}
