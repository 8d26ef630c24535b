package com.ixtenix.talkingfriends.vca;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.google.gson.Gson;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.db.DatabaseExecuteCallback;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.talkingfriends.vca.db.VcaDatabase;
import com.ixtenix.talkingfriends.vca.db.VcaStateTable;
import com.ixtenix.util.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Saves VCA state in a database, and asynchronously syncs pending changes to the backend.
 * <p>
 * Currently all communication with the backend is performed on a separate worker thread.
 * <p>
 * Sending of data to the backend is implemented in this class.
 */
public class VcaSaveStateHelper {
	/**
	 * Tag for Logger; the fully qualified class name.
	 */
	private static final String TAG = VcaSaveStateHelper.class.getName();

	private static final String HANDLER_NAME = VcaSaveStateHelper.class.getSimpleName();
	private static final String VCA_STATE_URL = "https://api.example/rest/talkingFriends/v1/vca/save-state-v2/";
	/**
	 * 30 000 ms, i.e. 30 s, passed to RESTClient as the timeout of the save-state POST.
	 */
	private static final int SEND_TIMEOUT_MS = 30000;

	// Appended to the signed content.
	private static final String SIGNATURE_MAGIC = "SIGNATURE_MAGIC_PLACEHOLDER";

	/**
	 * Every save and send task is posted here, so they run one at a time, in posting order, on a
	 * single background thread.
	 */
	private final Handler handler;
	private final Context context;
	private final VcaDatabase database;
	private final Runnable dbCloser;
	/**
	 * Holds the most recently posted update-send task, so a later postSendUpdateState call can
	 * drop it if it has not run yet.
	 */
	private Runnable sender;

	/**
	 * Create an instance and start the worker thread.
	 *
	 * @param context
	 * 		Context, must not be {@code null}.
	 */
	public VcaSaveStateHelper(Context context) {
		this.context = context;
		Preconditions.checkNotNull(context, "context must not be null");

		// The thread must be started before getLooper is called, because the thread's looper only
		// exists once the thread is running.
		HandlerThread handlerThread = new HandlerThread(HANDLER_NAME, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		handler = new Handler(looper);

		database = new VcaDatabase(context, Util.getUDID(context, false));

		// Closes the database once no task has been posted for DATABASE_CLOSE_AFTER_MS. Every post
		// method removes it, and every task posts it again when it ends.
		dbCloser = new Runnable() {
			@Override
			public void run() {
				getDatabase().close();
			}
		};
	}

	/**
	 * Post a runnable to save {@code account} and {@code stock} to the database. Will store all
	 * changes, but it won't store any new transactions or receipts.
	 *
	 * @param account
	 * 		Account, must not be {@code null}.
	 * @param stock
	 * 		AddOnStock, must not be {@code null}.
	 */
	public void postSaveState(VcaAccount account, AddOnStock stock) {
		// The cast picks the Collection overload over the single-transaction one. A null
		// collection means no transactions are saved.
		postSaveStateChange(account, stock, (Collection<VcaTransaction>) null, null, null);
	}

	/**
	 * Post a runnable to save {@code account}, {@code stock}, {@code newTransaction},
	 * {@code newReceipt} and {@code purchaseData} to the database.
	 *
	 * @param account
	 * 		Account, must not be {@code null}.
	 * @param stock
	 * 		AddOnStock, must not be {@code null}.
	 * @param newTransaction
	 * 		VcaTransaction, must not be {@code null}.
	 * @param newReceipt
	 * 		VcaReceipt, can be {@code null}.
	 * @param purchaseData
	 * 		PurchaseStateChangeData, can be {@code null}.
	 */
	public void postSaveStateChange(VcaAccount account, AddOnStock stock, VcaTransaction newTransaction, VcaReceipt newReceipt, PurchaseStateChangeData purchaseData) {
		// Without this check, the singleton list would carry a null element into the transaction
		// table.
		Preconditions.checkNotNull(newTransaction, "newTransaction must not be null");
		postSaveStateChange(account, stock, Collections.singletonList(newTransaction), newReceipt, purchaseData);
	}

	/**
	 * Post a runnable to save {@code account}, {@code stock}, {@code newTransactions},
	 * {@code newReceipt} and {@code purchaseData} to the database.
	 *
	 * @param account
	 * 		Account, must not be {@code null}.
	 * @param stock
	 * 		AddOnStock, must not be {@code null}.
	 * @param newTransactions
	 * 		VcaTransaction list, can be {@code null}, in which case no transactions are saved.
	 * @param newReceipt
	 * 		VcaReceipt,can be {@code null}.
	 * @param purchaseData
	 * 		PurchaseStateChangeData,can be {@code null}.
	 */
	public void postSaveStateChange(VcaAccount account, AddOnStock stock, final Collection<VcaTransaction> newTransactions, final VcaReceipt newReceipt, final PurchaseStateChangeData purchaseData) {
		// Drops a pending close so the database is not closed just before the new task opens it.
		handler.removeCallbacks(dbCloser);

		// Use a defensive copy, so later changes by the caller don't affect the saved state.
		final VcaAccount accountCopy = new VcaAccount(account);
		// Only the account and stock are copied. The transactions, receipt and purchase data are
		// used as passed, so the caller must not change them after posting.
		final AddOnStock stockCopy = new AddOnStock(stock);
		Runnable saveTask = new Runnable() {
			@Override
			public void run() {
				saveStateChange(accountCopy, stockCopy, newTransactions, newReceipt, purchaseData);
				// Restarts the idle timer, so the database closes one minute after the last task.
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}
		};
		handler.post(saveTask);
	}

	private void saveStateChange(final VcaAccount account, final AddOnStock stock, final Collection<VcaTransaction> newTransactions, final VcaReceipt newReceipt, final PurchaseStateChangeData purchaseData) {

		// All rows are written in one executeInTransaction call, so they are committed together
		// with the account and stock.
		getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {
			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				getDatabase().getStateTable().putAccount(db, account);
				getDatabase().getStateTable().putStock(db, stock);
				if (newTransactions != null) {
					for (VcaTransaction trn : newTransactions) {
						getDatabase().getTransactionTable().add(db, trn);
					}
				}
				if (newReceipt != null) {
					getDatabase().getReceiptTable().add(db, newReceipt);
				}
				if (purchaseData != null) {
					// Records the order id with its purchase state. Callers can read all such
					// entries back through loadAllProcessedPurchases.
					getDatabase().getProcessedPurchaseTable().addOrUpdate(db, purchaseData.getOrderId(), purchaseData.getPurchaseState());
				}

				return null;
			}
		});
	}

	/**
	 * Post a runnable to save {@code receipt} to the database. Will not store any other changes.
	 *
	 * @param newReceipt
	 * 		VcaReceipt to save.
	 */
	public void postSaveReceipt(final VcaReceipt newReceipt) {
		handler.removeCallbacks(dbCloser);
		Runnable saveTask = new Runnable() {
			@Override
			public void run() {
				saveReceipt(newReceipt);
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}
		};
		handler.post(saveTask);
	}

	private void saveReceipt(final VcaReceipt newReceipt) {
		getDatabase().executeInTransaction(new DatabaseExecuteCallback<Void>() {
			@Override
			public Void doInDatabase(SQLiteDatabase db) {
				getDatabase().getReceiptTable().add(db, newReceipt);
				return null;
			}
		});
	}

	/**
	 * Restore the saved VCA account from the database.
	 *
	 * @param checkHash
	 * 		passed on to the state table when loading the account
	 * @return A pair where {@code first} is the VCA account saved in the database, as returned by
	 *         the state table.
	 */
	public Pair<VcaAccount, Boolean> loadAccount(final boolean checkHash) {
		// Runs synchronously on the calling thread, not on the handler thread.
		return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Pair<VcaAccount, Boolean>>() {
			@Override
			public Pair<VcaAccount, Boolean> doInDatabase(SQLiteDatabase db) {
				return getDatabase().getStateTable().loadAccount(db, checkHash);
			}
		});
	}

	/**
	 * Restore the saved add-on stock from the database.
	 *
	 * @param checkHash
	 * 		passed on to the state table when loading the stock
	 * @return A pair where {@code first} is the add-on stock saved in the database, as returned by
	 *         the state table.
	 */
	public Pair<AddOnStock, Boolean> loadAddOnStock(final boolean checkHash) {
		return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Pair<AddOnStock, Boolean>>() {
			@Override
			public Pair<AddOnStock, Boolean> doInDatabase(SQLiteDatabase db) {
				return getDatabase().getStateTable().loadStock(db, checkHash);
			}
		});
	}

    /**
     * Give the map of processed purchases 'orderId' -> 'state'
     *
     * @return Return all processed purchases
     */
    public Map<String, PurchaseState> loadAllProcessedPurchases() {
        return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Map<String, PurchaseState>>() {
            @Override
            public Map<String, PurchaseState> doInDatabase(SQLiteDatabase db) {
                return getDatabase().getProcessedPurchaseTable().loadAll(db);
            }
        });
    }



	/**
	 * Send all saved changes to the backend, then remove them from the database.
	 * <p>
	 * Errors while sending the data to the backend are reported through {@code feedback}.
	 *
	 * @param feedback
	 * 		a TaskFeedback object to notify about the result of the send.
	 */
	public void postSendAdjustedState(TaskFeedback<Void> feedback) {
		final TaskFeedback<Void> handlerFeedback = new HandlerTaskFeedbackWrapper<>(feedback);
		handler.removeCallbacks(dbCloser);
		Runnable saveTask = new Runnable() {
			@Override
			public void run() {
				// onStart is always called first. Then onFinish, onCancel or onError follows,
				// unless an exception other than VcaSaveStateSendException leaves sendState.
				handlerFeedback.onStart();
				try {
					// With onlyIfChanged false, false comes back only when there is no saved
					// account, and that is reported as a cancel.
					if (sendState(false, VcaSaveStateData.SaveMode.ADJUSTED)) {
						handlerFeedback.onFinish(null);
					} else {
						handlerFeedback.onCancel();
					}
				} catch (VcaSaveStateSendException e) {
					handlerFeedback.onError(e);
				}
				// Not reached if an exception other than VcaSaveStateSendException escapes, so in
				// that case the close is not re-armed.
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}
		};
		handler.post(saveTask);
	}

	/**
	 * Send all saved changes to the backend, then remove them from the database.
	 * <p>
	 * Unlike {@link #postSendAdjustedState(TaskFeedback)}, nothing is sent if there are no new
	 * transactions or receipts.
	 * <p>
	 * Errors while sending the data to the backend are ignored.
	 */
	public void postSendUpdateState() {
		handler.removeCallbacks(dbCloser);
		// Several calls made before the send runs collapse into one send.
		if (sender != null) {
			handler.removeCallbacks(sender);
		}
		sender = new Runnable() {
			@Override
			public void run() {
				try {
					sendState(true, VcaSaveStateData.SaveMode.UPDATE);
				} catch (VcaSaveStateSendException e) {
					// Already logged in sendState
				}
				handler.postDelayed(dbCloser, DATABASE_CLOSE_AFTER_MS);
			}
		};
		handler.post(sender);
	}

	/**
	 * Returns false when nothing was sent, and true after an HTTP 200. A send failure throws
	 * VcaSaveStateSendException.
	 */
	private boolean sendState(final boolean onlyIfChanged, final VcaSaveStateData.SaveMode saveMode) throws VcaSaveStateSendException {
		return getDatabase().executeInTransaction(new DatabaseExecuteCallback<Boolean>() {
			@Override
			public Boolean doInDatabase(SQLiteDatabase db) {

				Pair<VcaAccount, Boolean> p1 = getDatabase().getStateTable().loadAccount(db, false);
				if (p1 == null) {
					return false;
				}
				VcaAccount account = p1.first;
				Pair<AddOnStock, Boolean> p2 = getDatabase().getStateTable().loadStock(db, false);
				// A missing stock is sent as null and is not treated as an error.
				AddOnStock stock = p2 != null ? p2.first : null;

				List<VcaTransaction> transactions = getDatabase().getTransactionTable().loadAll(db);
				List<VcaReceipt> receipts = getDatabase().getReceiptTable().loadAll(db);

				int gcBalance = account.getBalance();
				int gcTotalPurchased = account.getTotalPurchased();
				boolean pushRewarded = account.isPushRewarded();
				boolean newsletterRewarded = account.isNewsletterRewarded();
				boolean fbLikeRewarded = account.isFacebookLikeRewarded();
				boolean twitterFollowRewarded = account.isTwitterFollowRewarded();
				boolean youtubeSubscribeRewarded = account.isYouTubeSubscribeRewarded();

				Logger.debug(TAG, "Sending VCA state to backend...");
				Logger.debug(TAG, "* Got " + (transactions != null ? transactions.size() : 0) + " new transactions");
				Logger.debug(TAG, "* Got " + (receipts != null ? receipts.size() : 0) + " new receipts");

				if (TalkingFriendsApplication.isInDebugMode()) {
					if (transactions != null) {
						for (VcaTransaction trn : transactions) {
							Logger.debug(TAG, "* " + trn.toString());
						}
					}
					if (receipts != null) {
						for (VcaReceipt rcp : receipts) {
							Logger.debug(TAG, "* " + rcp.toString());
						}
					}
					Logger.debug(TAG, "* Got " + (stock != null ? stock.size() : 0) + " bought add-ons");
					if (stock != null) {
						Logger.debug(TAG, "* " + stock.toString());
					}
					Logger.debug(TAG, "* VCA balance:                " + gcBalance);
					Logger.debug(TAG, "* VCA total purchased:        " + gcTotalPurchased);
					Logger.debug(TAG, "* VCA Facebook like rewarded: " + fbLikeRewarded);
					Logger.debug(TAG, "* VCA newsletter rewarded:    " + newsletterRewarded);
					Logger.debug(TAG, "* VCA push rewarded:          " + pushRewarded);
					Logger.debug(TAG, "* VCA Twitter follow rewarded:" + twitterFollowRewarded);
					Logger.debug(TAG, "* VCA YouTube subscribe rewa.:" + youtubeSubscribeRewarded);
				}

				// Only null lists count as "no changes". An empty list still triggers a send.
				if (onlyIfChanged && transactions == null && receipts == null) {
					Logger.debug(TAG, "Not sending VCA state; no new transactions or receipts");
					return false;
				}

				Collection<String> rawReceipts = null;

				// The rows are deleted before the send, inside the same transaction. Whether they
				// stay deleted after a failed send depends on how executeInTransaction ends the
				// transaction when doInDatabase throws.
				if (transactions != null) {
					getDatabase().getTransactionTable().deleteAll(db);
					Logger.debug(TAG, "* New transactions deleted");
				}
				if (receipts != null) {
					rawReceipts = new ArrayList<String>(receipts.size());
					for (VcaReceipt receipt : receipts) {
						// Only the raw receipt data string of each receipt is sent.
						rawReceipts.add(receipt.getReceiptData());
					}
					getDatabase().getReceiptTable().deleteAll(db);
					Logger.debug(TAG, "* New receipts deleted");
				}

				try {
					// stock is passed as the rawAddOns collection.
					sendToGae(context, gcBalance, gcTotalPurchased, pushRewarded, newsletterRewarded, fbLikeRewarded, twitterFollowRewarded, youtubeSubscribeRewarded, transactions, stock, rawReceipts, saveMode);
				} catch (Exception e) {
					Logger.error(TAG, "Cannot send VCA state to backend", e);
					// Wrapped in an unchecked exception so it can leave doInDatabase, which
					// declares no checked exceptions.
					throw new VcaSaveStateSendException(e);
				}
				Logger.debug(TAG, "VCA state sent successfully");

				return true;
			}
		});
	}

	/**
	 * The account fields go in the query string and the add-ons, transactions and receipts go in
	 * the JSON body. Both are covered by the sig parameter.
	 */
	private void sendToGae(Context context, int gcBalance, int gcTotalPurchased, boolean pushRewarded, boolean newsletterRewarded, boolean fbLikeRewarded, boolean twitterFollowRewarded, boolean youtubeSubscribeRewarded, Collection<VcaTransaction> transactions, Collection<String> rawAddOns, Collection<String> rawReceipts, VcaSaveStateData.SaveMode saveMode) throws Exception {
		String platformPath = FunNetworks.getPlatformUrlPath();
		String invokerAppId = context.getPackageName();
		String uid = Util.getUDID(context);
		// The same ts value must go into both the signed content and the URL.
		long ts = System.currentTimeMillis();

		VcaSaveStateData saveStateData = new VcaSaveStateData(rawAddOns, transactions, rawReceipts);
		Gson gson = new Gson();
		String postData = gson.toJson(saveStateData);

		// The fields are concatenated with no separators, in a fixed order. Changing the order or
		// the set of fields changes the signature the backend receives.
		String contentForSig = platformPath +
				invokerAppId +
				uid +
				ts +
				gcBalance +
				gcTotalPurchased +
				pushRewarded +
				newsletterRewarded +
				twitterFollowRewarded +
				youtubeSubscribeRewarded +
				saveMode +
				postData +
				SIGNATURE_MAGIC;
		// SHA-1 of the content string, sent as the sig query parameter.
		String sig = com.ixtenix.funnetworks.util.Util.SHA1(contentForSig);

		String theUrl = FunNetworks.replaceApps2Maybe(VCA_STATE_URL, FunNetworks.getBaseUrl(context), context) +
				platformPath +
				"/" +
				invokerAppId +
				"/?uid=" + uid +
				"&timestamp=" + ts +
				"&gcBalance=" + gcBalance +
				"&gcTotalPurchased=" + gcTotalPurchased +
				"&pushRewarded=" + pushRewarded +
				"&newsletterRewarded=" + newsletterRewarded +
				"&fbLikeRewarded=" + fbLikeRewarded +
				"&twitterFollowRewarded=" + twitterFollowRewarded +
				"&youtubeSubscribeRewarded=" + youtubeSubscribeRewarded +
				"&saveMode=" + saveMode.name() +
				"&sig=" + sig;
		if (TalkingFriendsApplication.isInDebugMode()) {
			Logger.debug(TAG, "REST post " + theUrl + " with body " + postData);
		}

		MyHttpResponse response = RESTClient.getResponse(theUrl,
				postData,
				RESTClient.RequestType.POST,
				FunNetworks.getUserAgent(),
				new StringBuilder(),
				SEND_TIMEOUT_MS,
				null);
		int responseStatus = response.getResponseCode();
		response.closeConnection();
		if (TalkingFriendsApplication.isInDebugMode()) {
			Logger.debug(TAG, "REST response code " + responseStatus + " with reason " + response.getResponseMessage());
		}
		// Only HTTP 200 counts as success. Any other code, including other 2xx codes, throws.
		if (responseStatus != HttpURLConnection.HTTP_OK) {
			throw new Exception("Error in response: code=" + responseStatus + ", msg=" + response.getResponseMessage());
		}
	}

	/**
	 * Returns the VCA database. It is closed automatically after a period of not performing any
	 * operations on it.
	 */
	public VcaDatabase getDatabase() {
		return database;
	}

	/**
	 * 1 × 60 × 1000 = 60 000 ms, one minute.
	 */
	private static final long DATABASE_CLOSE_AFTER_MS = 1 * 60 * 1000;

}
