/*
 * Keeps one row per order id in a SQLite table, holding the purchase state as an integer.
 * addOrUpdate writes a row with a replace, so a later call for the same order id overwrites the
 * earlier state. loadAll reads every row back into a map from order id to PurchaseState.
 * createTable defines the schema that both of them rely on.
 */
package com.ixtenix.talkingginger.toothpaste.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.billing.PurchaseState;

import java.util.HashMap;
import java.util.Map;

public class ToothPasteProcessedPurchaseTable {

	private static final String TAG = ToothPasteProcessedPurchaseTable.class
			.getName();

	private static final String TABLE_NAME = "processedpurchase";

	private static final String COLUMN_ORDER_ID = "orderId";

	private static final String COLUMN_PURCHASE_STATE = "purchaseState";

	private static final String COLUMNS[] = { COLUMN_ORDER_ID,
			COLUMN_PURCHASE_STATE };

	public void addOrUpdate(SQLiteDatabase db, String orderId,
			PurchaseState purchaseState) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ORDER_ID, orderId);
		// The enum ordinal is stored, so reordering PurchaseState constants would change what
		// existing rows mean when loadAll converts them back.
		cv.put(COLUMN_PURCHASE_STATE, purchaseState.ordinal());

		// Because orderId is the primary key, replace deletes any existing row for that order
		// before inserting, and failures throw instead of returning -1.
		db.replaceOrThrow(TABLE_NAME, null, cv);
		Logger.debug(TAG, "Purchase added/updated; %s", orderId);
	}

	public Map<String, PurchaseState> loadAll(SQLiteDatabase db) {
		final Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null,
				null);
		if (c == null) {
			return null;
		}

		try {
			// An empty table yields null rather than an empty map, so callers must handle null.
			if (!c.moveToFirst()) {
				return null;
			}

			int colIdxOrderId = c.getColumnIndexOrThrow(COLUMN_ORDER_ID);
			int colIdxPurchaseState = c
					.getColumnIndexOrThrow(COLUMN_PURCHASE_STATE);
			Map<String, PurchaseState> map = new HashMap<String, PurchaseState>();
			do {
				String orderId = c.getString(colIdxOrderId);
				// Converts the stored ordinal back through PurchaseState.valueOf(int), which is
				// the reverse of what addOrUpdate stores.
				PurchaseState purchaseState = PurchaseState.valueOf(c
						.getInt(colIdxPurchaseState));
				map.put(orderId, purchaseState);
			} while (c.moveToNext());

			return map;
		} finally {
			c.close();
		}
	}

	/**
	 * Package-private, so the database class in this package creates the table; orderId is TEXT
	 * PRIMARY KEY and purchaseState cannot be null.
	 */
	void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
				+ COLUMN_PURCHASE_STATE + " INTEGER NOT NULL)");
	}

}
