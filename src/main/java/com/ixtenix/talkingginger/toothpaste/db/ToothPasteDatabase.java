/*
 * Opens the SQLite file toothpaste.db at schema version 1 and owns one helper object for each of
 * its four tables. The constructor builds the helpers once, and the getters always hand out those
 * same instances. The device secret goes only to the state table. onCreate creates all four tables
 * on the database it is given, and onUpgrade does nothing.
 */
package com.ixtenix.talkingginger.toothpaste.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.db.DatabaseSupport;
import com.ixtenix.talkingfriends.vca.db.VcaReceiptTable;
import com.ixtenix.talkingfriends.vca.db.VcaTransactionTable;

/**
 * The database of the toothpaste state: the state itself (hash-checked with the device secret),
 * the transactions and receipts not yet sent, and the orders already credited.
 */
public class ToothPasteDatabase extends DatabaseSupport {

	private static final String TAG = ToothPasteDatabase.class.getName();

	private static final String DATABASE_NAME = "toothpaste.db";
	/**
	 * Raising this makes an existing database go through onUpgrade, which is empty, so any schema
	 * change also needs code there.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Created once in the constructor and shared through the getter for the object's whole life.
	 */
	private final VcaTransactionTable transactionTable;
	private final VcaReceiptTable receiptTable;
	private final ToothPasteStateTable stateTable;
	private final ToothPasteProcessedPurchaseTable processedPurchaseTable;

	public ToothPasteDatabase(Context context, String secret) {
		super(context, DATABASE_NAME, DATABASE_VERSION);

		transactionTable = new VcaTransactionTable();
		receiptTable = new VcaReceiptTable();
		// Only the state table gets the secret; the other three tables are built without it.
		stateTable = new ToothPasteStateTable(secret);
		processedPurchaseTable = new ToothPasteProcessedPurchaseTable();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.debug(TAG, "Creating database version=" + DATABASE_VERSION);

		// All four tables are created in the same onCreate call, so a new database starts with the
		// full schema.
		transactionTable.createTable(database);
		receiptTable.createTable(database);
		stateTable.createTable(database);
		processedPurchaseTable.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public VcaTransactionTable getTransactionTable() {
		return transactionTable;
	}

	public VcaReceiptTable getReceiptTable() {
		return receiptTable;
	}

	public ToothPasteStateTable getStateTable() {
		return stateTable;
	}

	public ToothPasteProcessedPurchaseTable getProcessedPurchaseTable() {
		return processedPurchaseTable;
	}
}
