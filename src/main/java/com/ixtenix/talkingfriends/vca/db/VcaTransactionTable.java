/*
 * Stores VCA transactions, each with a VCA id, type, price, balance and timestamp, under an
 * auto-assigned row id. add validates the transaction, inserts it through insert and copies the
 * new row id back into the object. loadAll rebuilds every row into a VcaTransaction, and deleteAll
 * empties the table. createTable builds the current schema for new databases, while upgradeTable
 * brings a version 1 table up to date by adding the balance column.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.vca.VcaTransaction;

import java.util.LinkedList;
import java.util.List;

/**
 * Table helper for {@code vcatransaction} table in which VCA transactions are
 * stored.
 */
public class VcaTransactionTable {

	private static final String TAG = VcaTransactionTable.class.getName();

	private static final String TABLE_NAME = "vcatransaction";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_VCA_ID = "vcaId";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_PRICE = "price";
	private static final String COLUMN_BALANCE = "balance";
	private static final String COLUMN_TIMESTAMP = "timestamp";

	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_VCA_ID,
			COLUMN_TYPE, COLUMN_PRICE, COLUMN_BALANCE, COLUMN_TIMESTAMP };

	/**
	 * Adds a new transaction in the table.
	 */
	public void add(SQLiteDatabase database, VcaTransaction transaction) {
		Preconditions.checkNotNull(transaction,
				"transaction must not be null");
		// The row id comes from the AUTOINCREMENT column, so a transaction that already has one is
		// rejected with IllegalArgumentException.
		Preconditions.checkArgument(transaction.getId() == null,
				"transaction.id must be null");

		long id = insert(database, transaction);
		// SQLiteDatabase.insert reports failure as -1 rather than throwing; the transaction then
		// keeps a null id, which is the only sign of failure left to the caller.
		if (id == -1) {
			Logger.error(TAG, "New transaction cannot be added; " + transaction);
			return;
		}
		transaction.setId(id);

		Logger.debug(TAG, "New transaction added; " + transaction);
	}

	private long insert(SQLiteDatabase database,
			VcaTransaction transaction) {
		String vcaId = transaction.getVcaId();
		String type = transaction.getType();
		int price = transaction.getPrice();
		int balance = transaction.getBalance();
		long timestamp = transaction.getTimestamp();

		ContentValues values = new ContentValues();
		values.put(COLUMN_VCA_ID, vcaId);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_PRICE, price);
		values.put(COLUMN_BALANCE, balance);
		values.put(COLUMN_TIMESTAMP, timestamp);
		// _id is not put, so SQLite assigns the next AUTOINCREMENT value, which insert returns.
		return database.insert(TABLE_NAME, null, values);
	}

	/**
	 * Loads all transactions from the database. If there are no
	 * transactions in the table <code>null</code> is returned.
	 */
	public List<VcaTransaction> loadAll(SQLiteDatabase database) {
		Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null,
				null, null);
		if (cursor == null) {
			return null;
		}

		try {
			boolean hasItems = cursor.moveToFirst();
			if (!hasItems) {
				// An empty table yields null rather than an empty list.
				return null;
			}

			final int idColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_ID);
			final int vcaIdColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_VCA_ID);
			final int typeColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_TYPE);
			final int priceColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_PRICE);
			final int balanceColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_BALANCE);
			final int timestampColumnIndex = cursor
					.getColumnIndexOrThrow(COLUMN_TIMESTAMP);

			List<VcaTransaction> transactions = new LinkedList<VcaTransaction>();
			do {
				// Build the transaction
				long id = cursor.getLong(idColumnIndex);
				String vcaId = cursor.getString(vcaIdColumnIndex);
				String type = cursor.getString(typeColumnIndex);
				int price = cursor.getInt(priceColumnIndex);
				// Rows created before the version 2 upgrade hold NULL in balance, because
				// upgradeTable adds the column without NOT NULL. Such rows load with a null
				// balance instead of whatever getInt would give for NULL.
				Integer balance = !cursor.isNull(balanceColumnIndex) ? cursor.getInt(balanceColumnIndex) : null;
				long timestamp = cursor.getLong(timestampColumnIndex);
				VcaTransaction transaction;
				transactions.add(transaction = new VcaTransaction(id, vcaId,
						type, price, balance, timestamp));
			} while (cursor.moveToNext());

			return transactions;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes all transactions from the table.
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
				+ COLUMN_VCA_ID + " TEXT NOT NULL, " + COLUMN_TYPE
				+ " TEXT NOT NULL, " + COLUMN_PRICE + " INTEGER NOT NULL, "
				+ COLUMN_BALANCE + " INTEGER NOT NULL, "
				+ COLUMN_TIMESTAMP + " LONG NOT NULL)");
	}
	
	public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only a move from version 1 is handled; for example, onUpgrade(db, 1, 2) adds the
		// nullable balance column, while any other oldVersion leaves the table unchanged.
		if (oldVersion == 1) {
			if (newVersion > 1) {
				Logger.info(TAG, "Upgrading DB table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
				database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
						+ COLUMN_BALANCE + " INTEGER");
			}
		}
	}
}
