/*
 * Stores VCA receipts as text rows with auto-assigned ids. add writes a receipt and copies the new
 * row id back into the receipt object, loadAll rebuilds receipts from every row, and deleteAll
 * clears the table.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.vca.VcaReceipt;

import java.util.LinkedList;
import java.util.List;

/**
 * Table helper for {@code receipt} table in which VCA receipts are stored.
 */
public class VcaReceiptTable {
	
	private static final String TAG = VcaReceiptTable.class.getName();

	private static final String TABLE_NAME = "receipt";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_RECEIPT_DATA = "receiptData";
	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_RECEIPT_DATA };
	
	/**
	 * Adds a new receipt in the table.
	 */
	public void add(SQLiteDatabase database, VcaReceipt receipt) {
		Preconditions.checkNotNull(receipt, "receipt must not be null");
		// The row id is assigned by the AUTOINCREMENT column on insert, so a receipt that already
		// has an id is rejected with IllegalArgumentException.
		Preconditions.checkArgument(receipt.getId() == null, "receipt.id must be null");
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_RECEIPT_DATA, receipt.getReceiptData());
		
		long id = database.insert(TABLE_NAME, null, values);
		// insert reports failure as -1 instead of throwing; the receipt then keeps a null id and
		// the failure is only logged, so callers can detect it only by getId() still being null.
		if (id == -1) {
			Logger.error(TAG, "New receipt cannot be added; " + receipt);
			return;
		}
		receipt.setId(id);
		
		Logger.debug(TAG, "New receipt added; " + receipt);
	}
	
	/**
	 * Loads all receipts from the database. If there are no receipts
	 * in the table <code>null</code> is returned.
	 */
	public List<VcaReceipt> loadAll(SQLiteDatabase database) {
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null,
				null, null, null);
		if (cursor == null) {
			return null;
		}
		
		try {
			boolean notEmpty = cursor.moveToFirst();
			// An empty table yields null, not an empty list, so callers must null-check the
			// result.
			if (!notEmpty) {
				return null;
			}
			
			final int idColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_ID);
			final int receiptDataColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_RECEIPT_DATA);
			
			// Rows are added in the order the query returns them, since the query gives no ORDER
			// BY.
			List<VcaReceipt> receipts = new LinkedList<VcaReceipt>();
			do {
				// Build the receipt
				long id = cursor.getLong(idColumnIndex);
				String receiptData = cursor.getString(receiptDataColumnIndex);
				receipts.add(new VcaReceipt(id, receiptData));
			} while (cursor.moveToNext());
			
			return receipts;
		} finally {
			// The finally block closes the cursor on every path, including the early null return
			// for an empty table.
			cursor.close();
		}
	}
	
	/**
	 * Deletes all receipts from the table.
	 */
	public void deleteAll(SQLiteDatabase database) {
		database.delete(TABLE_NAME, null, null);
	}

	
	/*
	 * Table schema handling.
	 */
	
	public void createTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_RECEIPT_DATA + " TEXT NOT NULL)");
	}

}
