/*
 * Persists game state, transactions, receipts and processed purchases in ToothPasteDatabase on a
 * dedicated background HandlerThread. Each post method cancels the pending dbCloser and queues a
 * task that writes through executeInTransaction. The task then schedules dbCloser again, so the
 * database is closed only after a minute with no new work. loadState and loadAllProcessedPurchases
 * instead run on the caller's thread. postSendChanges queues a task that reads the pending
 * transactions and receipts, deletes them and passes them to sendToGae, all inside one transaction
 * callback.
 */
package com.ixtenix.talkingginger.toothpaste.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.db.DatabaseExecuteCallback;
import com.ixtenix.talkingfriends.vca.VcaReceipt;
import com.ixtenix.talkingfriends.vca.VcaTransaction;
import com.ixtenix.talkingginger.toothpaste.ToothPasteState;
import com.ixtenix.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * 
 * @see ToothPasteDatabase
 * 
 */
public class ToothPasteSaveStateHelper {

	private static final String TAG = ToothPasteSaveStateHelper.class.getName();
	private static final String HANDLER_NAME = "ToothPasteSaveStateHelper";
	private static final String STATE_URL = "https://api.example/rest/talkingFriends/v1/vca/report-transactions/";

	private static final String SIGNATURE_MAGIC = "SIGNATURE_SECRET_PLACEHOLDER";
	private static final int SEND_TIMEOUT_MS = 30000;
	/**
	 * 1 * 60 * 1000 = 60000 ms, the idle delay before dbCloser runs.
	 */
	private static final long DATABASE_CLOSE_AFTER_MS = 1 * 60 * 1000;

	private final Handler handler;
	private final ToothPasteDatabase database;
	private final Context context;
	private final Runnable dbCloser;
	/**
	 * The most recently posted send task, kept so that the next postSendChanges can remove it if
	 * it is still queued.
	 */
	private Runnable sender;

	public ToothPasteSaveStateHelper(Context context) {
		this.context = context;

		Assert.notNull(context, "context must not be null");

		// One looper thread runs all posted tasks in the order they were posted, so the queued
		// writes never overlap each other.
		final HandlerThread handlerThread = new HandlerThread(HANDLER_NAME,
				Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();

		final Looper looper = handlerThread.getLooper();
		handler = new Handler(looper);

		// Note that database will NOT be open/closed here, we just create db
		// reference
		database = new ToothPasteDatabase(context, Util.getUDID(context, false));

		// Posted with a delay after each task finishes and removed at the start of each post, so
		// it only runs after DATABASE_CLOSE_AFTER_MS with no newer work.
		dbCloser = new Runnable() {

			@Override
			public void run() {
				getDatabase().close();
			}

		};
	}

	public void postSaveStateChange(final ToothPasteState state,
			final VcaTransaction newTransaction, final VcaReceipt newReceipt,
			final PurchaseStateChangeData purchaseStateChangeData) {
		Assert.notNull(newTransaction, "newTransaction must not be null");
		// Wraps the single transaction in a one-element list and delegates to the collection
		// overload.
		postSaveStateChange(state,
				Collections.singletonList(newTransaction), newReceipt,
				purchaseStateChangeData);
	}

	public void postSaveStateChange(final ToothPasteState state,
			final Collection<VcaTransaction> newTransactions,
			final VcaReceipt newReceipt,
			final PurchaseStateChangeData purchaseStateChangeData) {
		// Cancels the scheduled close, because the queued task reschedules it once the write
		// finishes.
		handler.removeCallbacks(dbCloser);

		// The task writes a new ToothPasteState built from state at post time rather than the
		// caller's object. The collection, receipt and change data are captured as passed.
		final ToothPasteState stateCopy = new ToothPasteState(state);
		final Runnable task = new Runnable() {

			@Override
			public void run() {
				saveStateChange(stateCopy, newTransactions, newReceipt,
						purchaseStateChangeData);

				// Post database closing task so it isn't left open all the time
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}

		};
		handler.post(task);
	}

	private void saveStateChange(final ToothPasteState state,
			final Collection<VcaTransaction> newTransactions,
			final VcaReceipt newReceipt,
			final PurchaseStateChangeData purchaseStateChangeData) {
		// State, transactions, receipt and processed purchase are all written within one
		// executeInTransaction call.
		getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {

			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				// Save state
				getDatabase().getStateTable().putState(db, state);

				// Save transactions
				if (newTransactions != null) {
					for (VcaTransaction t : newTransactions) {
						getDatabase().getTransactionTable().add(db, t);
					}
				}

				// Save receipt
				if (newReceipt != null) {
					getDatabase().getReceiptTable().add(db, newReceipt);
				}

				// Optional; when null, no processed-purchase row is written.
				if (purchaseStateChangeData != null) {
					// Save processed order id with its purchase state
					getDatabase().getProcessedPurchaseTable().addOrUpdate(db,
						purchaseStateChangeData.getOrderId(),
						purchaseStateChangeData.getPurchaseState());
				}

				return null;
			}

		});
	}

	public void postSaveReceipt(final VcaReceipt newReceipt) {
		handler.removeCallbacks(dbCloser);

		final Runnable task = new Runnable() {

			@Override
			public void run() {
				saveReceipt(newReceipt);

				// Post database closing task so it isn't left open all the time
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}

		};
		handler.post(task);
	}

	private void saveReceipt(final VcaReceipt newReceipt) {
		getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {

			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				// Save receipt
				getDatabase().getReceiptTable().add(db, newReceipt);

				return null;
			}

		});
	}

	/**
	 * Runs on the caller's thread and neither cancels nor reschedules dbCloser. checkHash is
	 * passed straight through to the state table.
	 */
	public Pair<ToothPasteState, Boolean> loadState(final boolean checkHash) {
		return getDatabase().executeInTransaction(
				new DatabaseExecuteCallback<Pair<ToothPasteState, Boolean>>() {

					@Override
					public Pair<ToothPasteState, Boolean> doInDatabase(
							SQLiteDatabase db) {
						return getDatabase().getStateTable().loadState(db,
								checkHash);
					}

				});
	}

	public Map<String, PurchaseState> loadAllProcessedPurchases() {
		// Runs on the caller's thread; the close is cancelled here and scheduled again from inside
		// the callback.
		handler.removeCallbacks(dbCloser);

		return getDatabase().executeInTransaction(
				new DatabaseExecuteCallback<Map<String, PurchaseState>>() {

					@Override
					public Map<String, PurchaseState> doInDatabase(
							SQLiteDatabase db) {
						// Null when the processed-purchase table is empty.
						final Map<String, PurchaseState> map = getDatabase()
								.getProcessedPurchaseTable().loadAll(db);

						// Post database closing task so it isn't left open all the time
						handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);

						return map;
					}

				});
	}

	public void postSendChanges() {
		handler.removeCallbacks(dbCloser);
		// Removing the previous sender leaves at most one queued send from this helper at a time.
		if (sender != null) {
			handler.removeCallbacks(sender);
		}

		sender = new Runnable() {

			@Override
			public void run() {
				// A failed send is swallowed here, and the closer is still scheduled afterwards.
				try {
					sendChanges();
				} catch (ToothPasteSendException e) {
				}

				// Post database closing task so it isn't left open all the time
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}

		};
		handler.post(sender);
	}

	private boolean sendChanges() throws ToothPasteSendException {
		return getDatabase().executeInTransaction(
				new DatabaseExecuteCallback<Boolean>() {

					@Override
					public Boolean doInDatabase(SQLiteDatabase db) {
						final List<VcaTransaction> transactions = getDatabase()
								.getTransactionTable().loadAll(db);
						final List<VcaReceipt> receipts = getDatabase()
								.getReceiptTable().loadAll(db);

						// When both loads return null there is nothing to send, so it returns
						// false without deleting or sending anything.
						if (transactions == null && receipts == null) {
							Logger.debug(TAG,
									"No new transactions or receipts");
							return false;
						}

						Logger.debug(TAG,
								"Sending new transactions and receipts to backend...");
						if (Logger.isDebugEnabled()) {
							Logger.debug(TAG, "* Got %s new transactions",
									(transactions == null ? 0 : transactions
											.size()));
							Logger.debug(TAG, "* Got %s new receipts",
									(receipts == null ? 0 : receipts.size()));
						}
						if (TalkingFriendsApplication.isInDebugMode()) {
							if (transactions != null) {
								for (VcaTransaction t : transactions) {
									Logger.debug(TAG, "* %s", t);
								}
							}
							if (receipts != null) {
								for (VcaReceipt receipt : receipts) {
									Logger.debug(TAG, "* %s", receipt);
								}
							}
						}

						// Delete old rows
						if (transactions != null) {
							// Pending rows are deleted before sending, in the same transaction
							// callback as the send.
							getDatabase().getTransactionTable().deleteAll(db);
							Logger.debug(TAG, "* New transactions deleted");
						}

						Collection<String> receiptDatas = null;
						if (receipts != null) {
							// Only each receipt's getReceiptData string is passed on, not the
							// VcaReceipt objects.
							receiptDatas = new ArrayList<String>(
									receipts.size());
							for (VcaReceipt receipt : receipts) {
								receiptDatas.add(receipt.getReceiptData());
							}

							getDatabase().getReceiptTable().deleteAll(db);
							Logger.debug(TAG, "* New receipts deleted");
						}

						// Send all changes
						try {
							sendToGae(context,
									transactions, receiptDatas);
						} catch (Exception e) {
							Logger.error(TAG,
									"Cannot send new transactions and receipts to backend",
									e);
							// Any exception from sending is wrapped, logged and rethrown out of
							// the transaction callback.
							throw new ToothPasteSendException(e);
						}

						Logger.debug(TAG,
								"New transactions and receipts sent successfully");
						return true;
					}
				});
	}

	/**
	 * Returns the shared instance that all tables are reached through; the constructor created it
	 * without opening it.
	 */
	public ToothPasteDatabase getDatabase() {
		return database;
	}

	private void sendToGae(final Context context,
			final Collection<VcaTransaction> transactions,
			final Collection<String> receiptDatas) {
	}
}
