package com.ixtenix.talkingginger.toothpaste;

import android.content.Context;
import android.util.Pair;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.vca.VcaReceipt;
import com.ixtenix.talkingfriends.vca.VcaTransaction;
import com.ixtenix.talkingginger.toothpaste.db.ToothPasteSaveStateHelper;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Holds the player's toothpaste in memory and hands every change to ToothPasteSaveStateHelper.
 * Every change is published as event 1 with a ToothPasteNumberChangeEvent. The saved state is
 * loaded when the manager is made (see isReady()).
 */
public class ToothPasteManager {

	private static final String TAG = ToothPasteManager.class.getName();

	/**
	 * Receipt saved when the stored state fails its hash check.
	 */
	private static final String HASH_FAIL_RECEIPT = "toothPasteStateHashFailure";

	private static final String TRANSACTION_TYPE_CONSUMED = "tp-c";
	private static final String TRANSACTION_TYPE_GOT = "tp";
	private static final String CONSUMED_ID = "toothpaste";

	private final EventBus eventBus;
	private final ToothPasteSaveStateHelper saveStateHelper;

	private ToothPasteState state;

	public ToothPasteManager(Context context) {
		// A null context fails here, before the save helper is made.
		Assert.notNull(context, "context must not be null");
		this.eventBus = EventBus.getInstance();
		this.saveStateHelper = new ToothPasteSaveStateHelper(context);
		// load() always leaves state set, so once the constructor returns, isReady() is true.
		load();
	}

	/**
	 * Loads the saved state, or starts an empty one. Reads the database on the calling thread.
	 */
	private void load() {
		Pair<ToothPasteState, Boolean> pair = saveStateHelper.loadState(true);
		// With nothing saved, a fresh state is used and no hash receipt is written.
		if (pair == null || pair.first == null) {
			state = new ToothPasteState();
			Logger.debug(TAG, "New toothpaste state");
			return;
		}
		state = pair.first;
		// As with the gold coins, a state that fails its hash check is still used and the
		// failure is saved as a receipt for the backend.
		if (!pair.second) {
			Logger.error(TAG, "Toothpaste state hash mismatch");
			saveStateHelper.postSaveReceipt(new VcaReceipt(HASH_FAIL_RECEIPT));
		}
		Logger.debug(TAG, "Toothpaste state loaded: %s", state);
	}

	public boolean isReady() {
		return state != null;
	}

	/**
	 * 0 while not loaded.
	 */
	public int getNumber() {
		return state != null ? state.getNumber() : 0;
	}

	public boolean isPushRewarded() {
		return state != null && state.isPushRewarded();
	}

	public boolean isFacebookLikeRewarded() {
		return state != null && state.isFacebookLikeRewarded();
	}

	/**
	 * Changes the number by {@code number} (negative: tubes used, e.g. -1 for one brushing or the
	 * price of a puzzle unlock).
	 *
	 * @param sendChanges
	 * 		also send the new transactions to the backend now
	 */
	public void consumedToothPaste(int number, boolean sendChanges) {
		Assert.state(isReady(), "Not ready");
		// Read before the change so the event can carry both the old and new counts.
		int oldNumber = state.getNumber();
		state.add(number);

		// The transaction records both the change and the resulting total.
		VcaTransaction transaction = new VcaTransaction(CONSUMED_ID, TRANSACTION_TYPE_CONSUMED, number,
				state.getNumber());
		saveStateHelper.postSaveStateChange(state, transaction, null, null);
		// Sending is optional here, whereas a purchase always sends at once.
		if (sendChanges) {
			saveStateHelper.postSendChanges();
		}
		fireNumberChangeEvent(oldNumber);
	}

	/**
	 * A paid pack: adds the tubes, counts them as bought and records the order as processed.
	 */
	public void purchasedToothPaste(String packId, String receiptData, PurchaseStateChangeData changeData,
			int number) {
		Assert.state(isReady(), "Not ready");
		// A null, empty or whitespace-only packId throws IllegalArgumentException. A not-ready
		// manager throws IllegalStateException.
		Assert.hasText(packId, "packId must not be empty");
		int oldNumber = state.getNumber();
		state.add(number);
		state.purchased(number);

		VcaTransaction transaction = new VcaTransaction(packId, TRANSACTION_TYPE_GOT, number, state.getNumber());
		// With null or blank receipt data, no receipt is saved.
		VcaReceipt receipt = StringUtils.hasText(receiptData) ? new VcaReceipt(receiptData) : null;
		saveStateHelper.postSaveStateChange(state, transaction, receipt, changeData);
		saveStateHelper.postSendChanges();
		fireNumberChangeEvent(oldNumber);
	}

	/**
	 * A free reward: adds the tubes without counting them as bought.
	 */
	public void gotFreeToothPaste(String packId, String receiptData, int number) {
		Assert.state(isReady(), "Not ready");
		Assert.hasText(packId, "packId must not be empty");
		int oldNumber = state.getNumber();
		state.add(number);

		VcaTransaction transaction = new VcaTransaction(packId, TRANSACTION_TYPE_GOT, number, state.getNumber());
		VcaReceipt receipt = StringUtils.hasText(receiptData) ? new VcaReceipt(receiptData) : null;
		// Free rewards pass no change data and are not sent now.
		saveStateHelper.postSaveStateChange(state, transaction, receipt, null);
		fireNumberChangeEvent(oldNumber);
	}

	/* package */void setPushRewarded(boolean pushRewarded) {
		// This changes only the in-memory state: nothing is posted to the helper and no event
		// fires.
		state.setPushRewarded(pushRewarded);
	}

	/* package */void setFacebookLikeRewarded(boolean facebookLikeRewarded) {
		state.setFacebookLikeRewarded(facebookLikeRewarded);
	}

	private void fireNumberChangeEvent(int oldNumber) {
		// The event carries the new number first, then the old one.
		eventBus.fireEvent(1, new ToothPasteNumberChangeEvent(state.getNumber(), oldNumber));
	}
}
