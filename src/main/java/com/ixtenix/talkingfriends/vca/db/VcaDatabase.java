/*
 * Groups the four VCA table helpers behind one database file, creating all four tables when the
 * database is first created and passing version upgrades to the transaction table only. Callers
 * get a helper from its getter and hand it a SQLiteDatabase for each read or write; the helpers do
 * not keep a database of their own.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.db.DatabaseSupport;

/**
 * The database for VCA.
 * 
 * See {@link VcaTransactionTable}, {@link VcaReceiptTable}, {@link VcaStateTable} and
 * {@link VcaProcessedPurchaseTable} for table schema.
 */
public class VcaDatabase extends DatabaseSupport {
	
	private static final String TAG = VcaDatabase.class.getName();
	
	private static final String DATABASE_NAME = "vca.db";
	/**
	 * Moving from version 1 to 2 adds the balance column to the transaction table, so a schema
	 * change made here needs a matching step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private final VcaTransactionTable transactionTable;
	private final VcaReceiptTable receiptTable;
	private final VcaStateTable stateTable;
	private final VcaProcessedPurchaseTable processedPurchaseTable;
	
	public VcaDatabase(Context context, String secret) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
		
		// Create table helpers
		transactionTable = new VcaTransactionTable();
		receiptTable = new VcaReceiptTable();
		// Only the state table receives the secret, which it hands on to its key-value base class.
		stateTable = new VcaStateTable(secret);
		processedPurchaseTable = new VcaProcessedPurchaseTable();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Logger.debug(TAG, "Creating database version=" + DATABASE_VERSION);
		
		transactionTable.createTable(database);
		receiptTable.createTable(database);
		stateTable.createTable(database);
		processedPurchaseTable.createTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		transactionTable.upgradeTable(database, oldVersion, newVersion);
	}
	
	public VcaTransactionTable getTransactionTable() {
		return transactionTable;
	}

	public VcaReceiptTable getReceiptTable() {
		return receiptTable;
	}
	
	public VcaStateTable getStateTable() {
		return stateTable;
	}
	
	public VcaProcessedPurchaseTable getProcessedPurchaseTable() {
		return processedPurchaseTable;
	}
}
