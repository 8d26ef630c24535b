package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Event queue table: rows are keyed by an autoincrement seqnum, so insertion order matches seqnum
 * order.
 */
public class BigQueryEventTable {

    private static final String TAG = BigQueryEventTable.class.getSimpleName();

    private static final String TABLE_NAME = "event";

    private static final String COLUMN_SEQ_NUM = "seqnum";

    private static final String COLUMN_EVENT_DATA = "data";

    private static final String[] COLUMNS = {COLUMN_SEQ_NUM, COLUMN_EVENT_DATA};

    private static int MAX_LOAD_EVENTS = 500;

    /**
     * Adds data to database from BigQueryEvent.
     *
     * @throws android.database.SQLException
     *             if an error occurs
     * @throws NullPointerException
     *             if event is null
     * @throws IllegalArgumentException
     *             if event.sequenceNumber is not null
     */
    public void add(SQLiteDatabase db, BigQueryEvent event) {
        Preconditions.checkNotNull(event, "event must not be null");
        // The row id assigned by insert becomes the sequence number, so an event that already has
        // one is refused rather than stored twice.
        Preconditions.checkArgument(event.sequenceNumber == null, "event.sequenceNumber must be null");

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_EVENT_DATA, event.data);

        long rowId = db.insert(TABLE_NAME, null, cv);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing; the event then keeps a
        // null sequenceNumber.
        if (rowId == -1L) {
            Logger.error(TAG, "New event cannot be added; %s", event);
        } else {
            event.sequenceNumber = rowId;
            Logger.verbose(TAG, "New event added; %s", event);
        }
    }

    /**
     * Loads max {@link BigQueryEventTable#MAX_LOAD_EVENTS} event starting from the first event.
     *
     * @throws android.database.SQLException
     *             if an error occurs
     */
    public List<BigQueryEvent> load(SQLiteDatabase db) {
        return load(MAX_LOAD_EVENTS, db);
    }

    /**
     * Loads max <code>count</code> events from database, sorted by seqnum ascending. The first event is 'oldest'.
     *
     * @param count
     *            max number of event to load
     * @return a list of events, or NULL if there are no events in database
     * @throws android.database.SQLException
     *             if an error occurs
     */
    public List<BigQueryEvent> load(int count, SQLiteDatabase db) {
        // The limit is passed as a string because query takes LIMIT as text; 500 yields "500".
        Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null, "seqnum ASC", "" + count);
        if (c == null) {
            return null;
        }

        try {
            // An empty table gives null, not an empty list, so callers must check for null.
            if (!c.moveToFirst()) {
                return null;
            }

            int seqnumIdx = c.getColumnIndexOrThrow(COLUMN_SEQ_NUM);
            int eventDataIdx = c.getColumnIndexOrThrow(COLUMN_EVENT_DATA);

            // The cursor is always closed in finally, also when getColumnIndexOrThrow throws.
            List<BigQueryEvent> events = new LinkedList<>();
            do {
                long sequenceNumber = c.getLong(seqnumIdx);
                String data = c.getString(eventDataIdx);
                BigQueryEvent event = new BigQueryEvent(sequenceNumber, data);
                events.add(event);
            } while (c.moveToNext());

            return events;
        } finally {
            c.close();
        }
    }

    /**
     * Deletes all given events from database.
     *
     * @throws android.database.SQLException
     *             if an error occurs
     */
    public void delete(List<BigQueryEvent> events, SQLiteDatabase db) {
        Logger.debug(TAG, "Deleting events: count = %s", events.size());
        int deletedEventsCount = 0;
        for (BigQueryEvent event : events) {
            // One DELETE per event; each returns 0 or 1 rows. An event with a null sequenceNumber
            // builds "seqnum = null", which matches no row.
            deletedEventsCount += db.delete(TABLE_NAME, COLUMN_SEQ_NUM + " = " + event.sequenceNumber, null);
        }
        // Example: 10 events given, 8 rows removed, so 2 is logged.
        Logger.debug(TAG, "Events deleted: not deleted events count = %s", events.size() - deletedEventsCount);
    }

    /**
     * Creates this table in database.
     */
    public void createTable(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so a deleted seqnum never comes
        // back for a newer event.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + COLUMN_SEQ_NUM + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_EVENT_DATA + " TEXT NOT NULL" + ")");
    }

    /**
     * Returns number of all events in database.
     * 
     * @throws android.database.SQLException
     *             if an error occurs
     */
    public long countAll(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }

}
