/*
 * Keeps the store's orders in a local SQLite database and keeps the purchased counts in step with
 * them. updatePurchase is the only writer: it replaces the order's history row, then recounts that
 * product's PURCHASED orders into the purchased table, all in one transaction. The two query
 * methods return cursors that the caller must close. After close() shuts the helper, db may no
 * longer be used.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.funnetworks.util.Logger;

/**
 * Local record of the store's orders. Table "history" keeps one row per order (_id = order id);
 * table "purchased" keeps one row per product (_id = product id) with the number of its orders
 * in state PURCHASED.
 */
public class PurchaseDatabase {

    private static final String TAG = PurchaseDatabase.class.getName();

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;

    private static final String HISTORY_TABLE_NAME = "history";
    private static final String HISTORY_ORDER_ID_COL = "_id";
    private static final String HISTORY_STATE_COL = "state";
    private static final String HISTORY_PRODUCT_ID_COL = "productId";
    private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    /**
     * Cursors from queryAllHistoryItems have their columns in this order, not in the order of the
     * CREATE TABLE in onCreate.
     */
    private static final String[] HISTORY_COLUMNS = {HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL};

    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String PURCHASED_PRODUCT_ID_COL = "_id";
    private static final String PURCHASED_QUANTITY_COL = "quantity";
    private static final String[] PURCHASED_COLUMNS = {PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL};

    private final DatabaseHelper databaseHelper;
    private final SQLiteDatabase db;

    public PurchaseDatabase(Context context) {
        databaseHelper = new DatabaseHelper(context);
        // The database is opened writable at construction, so every method works on the same open
        // connection.
        db = databaseHelper.getWritableDatabase();
    }

    public void close() {
        databaseHelper.close();
    }

    /**
     * Every order, oldest first.
     */
    public Cursor queryAllHistoryItems() {
        return db.query(HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null,
                HISTORY_PURCHASE_TIME_COL);
    }

    /**
     * The products with at least one order in state PURCHASED.
     */
    public Cursor queryAllPurchasedItems() {
        // A product whose orders have all left PURCHASED keeps its row with quantity 0 and is
        // filtered out here.
        return db.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, PURCHASED_QUANTITY_COL + " > ?",
                new String[]{"0"}, null, null, null);
    }

    /**
     * Stores the order (replacing an earlier state of the same order) and recounts the product's
     * purchased orders, in one transaction.
     *
     * @return the order's row id
     */
    public synchronized int updatePurchase(String orderId, String productId, PurchaseState state, long purchaseTime,
                                           String developerPayload) {
        long rowId;
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(HISTORY_ORDER_ID_COL, orderId);
            values.put(HISTORY_PRODUCT_ID_COL, productId);
            // The state is stored as its enum ordinal, so reordering or inserting PurchaseState
            // constants changes the meaning of rows already written.
            values.put(HISTORY_STATE_COL, state.ordinal());
            values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
            values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
            // replace inserts or overwrites by the primary key, the order id, so each order keeps
            // one row holding its latest state; it returns -1 on error.
            rowId = db.replace(HISTORY_TABLE_NAME, null, values);

            int quantity = 0;
            // Recounts from history instead of adding or subtracting one, so repeated updates of
            // the same order can't make the count drift: with orders A and B PURCHASED and B then
            // stored in another state, the count becomes 1.
            Cursor cursor = db.query(HISTORY_TABLE_NAME, new String[]{HISTORY_ORDER_ID_COL},
                    HISTORY_PRODUCT_ID_COL + " = ? AND " + HISTORY_STATE_COL + " = ?",
                    new String[]{productId, String.valueOf(PurchaseState.PURCHASED.ordinal())}, null, null, null);
            if (cursor != null) {
                try {
                    quantity = cursor.getCount();
                } finally {
                    cursor.close();
                }
            }
            ContentValues purchased = new ContentValues();
            purchased.put(PURCHASED_PRODUCT_ID_COL, productId);
            purchased.put(PURCHASED_QUANTITY_COL, quantity);
            db.replace(PURCHASED_ITEMS_TABLE_NAME, null, purchased);

            // Without this call endTransaction rolls back, so an exception in either step leaves
            // both tables unchanged.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Logger.debug(TAG, "Order %s of %s stored as %s", orderId, productId, state);
        return (int) rowId;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + HISTORY_TABLE_NAME + " ("
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER)");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " ("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_QUANTITY_COL + " INTEGER)");
        }

        /**
         * With DATABASE_VERSION at 1 this is never called; raising the version would reach it and
         * leave both tables as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
