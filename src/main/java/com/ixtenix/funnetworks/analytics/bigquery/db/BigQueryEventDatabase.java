/*
 * Opens a SQLite database and, when it is first created, builds the event table through the one
 * BigQueryEventTable it owns. Callers take that table object to add, load and delete events in
 * this database.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.db.DatabaseSupport;

public class BigQueryEventDatabase extends DatabaseSupport {

    private static final String TAG = BigQueryEventDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "bqevent.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * The table object only holds SQL helpers and no state, so callers pass this database's
     * SQLiteDatabase into each of its methods.
     */
    private final BigQueryEventTable bigQueryEventTable = new BigQueryEventTable();

    public BigQueryEventDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "Creating database version = %s", DATABASE_VERSION);
        bigQueryEventTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public BigQueryEventTable getBigQueryEventTable() {
        return bigQueryEventTable;
    }

}
