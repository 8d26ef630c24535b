package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.billing.PurchaseState;

import java.util.HashMap;
import java.util.Map;

/**
 * Table helper for {@code processedpurchase} table in which order IDs of the 
 * processed purchases and their respective {@link PurchaseState}s are remembered.
 * <p/>
 * There is a primary key constraint on {@code orderId} column.
 */
public class VcaProcessedPurchaseTable {

	private static final String TAG = VcaProcessedPurchaseTable.class.getName();

	private static final String TABLE_NAME = "processedpurchase";

	private static final String COLUMN_ORDER_ID = "orderId";
	private static final String COLUMN_PURCHASE_STATE = "purchaseState";

	private static final String[] COLUMNS = { COLUMN_ORDER_ID, COLUMN_PURCHASE_STATE };
	
	/**
	 * Adds or updates a purchase in the table. The primary key constraint on
	 * <code>orderId</code> column ensures that <code>orderId</code> values are 
	 * unique, so an existing row with the same order ID is replaced.
	 */
	public void addOrUpdate(SQLiteDatabase database, String orderId, PurchaseState purchaseState) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ORDER_ID, orderId);
		// The state is stored by ordinal, so reordering or inserting PurchaseState constants
		// changes the meaning of stored rows.
		values.put(COLUMN_PURCHASE_STATE, purchaseState.ordinal());
		// Replace deletes any row with the same orderId and inserts the new one; it throws on
		// failure instead of returning -1.
		database.replaceOrThrow(TABLE_NAME, null, values);
		Logger.debug(TAG, "Purchase added/updated; " + orderId);
	}
	
	/**
	 * Loads all purchases from the database. If there are no purchases
	 * in the table <code>null</code> is returned.
	 */
	public Map<String, PurchaseState> loadAll(SQLiteDatabase database) {
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		
		try {
			// An empty table yields null rather than an empty map, so callers must check for null.
			boolean notEmpty = cursor.moveToFirst();
			if (!notEmpty) {
				return null;
			}
			
			final int orderIdColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_ORDER_ID);
			final int purchaseStateColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_PURCHASE_STATE);
			
			Map<String, PurchaseState> processedPurchases = new HashMap<String, PurchaseState>();
			do {
				// Read the purchase
				String orderId = cursor.getString(orderIdColumnIndex);
				// Converts the stored ordinal back through PurchaseState.valueOf(int), which must
				// stay consistent with ordinal() used when writing.
				PurchaseState state = PurchaseState.valueOf(cursor.getInt(purchaseStateColumnIndex));
				// The primary key keeps orderId unique, so put never overwrites an entry here.
				processedPurchases.put(orderId, state);
			} while (cursor.moveToNext());
			
			return processedPurchases;
		} finally {
			cursor.close();
		}
	}

	
	/*
	 * Table schema handling.
	 */

	void createTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
				+ COLUMN_PURCHASE_STATE + " INTEGER NOT NULL)");
	}
}
