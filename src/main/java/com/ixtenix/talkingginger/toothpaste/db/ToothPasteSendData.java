/*
 * Holds receipt data strings and transactions for Gson serialisation. Transactions appear under
 * the JSON key "tlogs" and receipts under their field name.
 */
package com.ixtenix.talkingginger.toothpaste.db;

import com.google.gson.annotations.SerializedName;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.vca.VcaTransaction;

import java.util.Collection;

public class ToothPasteSendData implements NonObfuscatable {

	private final Collection<String> receipts;

	@SerializedName("tlogs")
	private final Collection<VcaTransaction> transactions;

	/**
	 * Both collections are stored as passed, without copying or null checks.
	 */
	public ToothPasteSendData(final Collection<String> receipts,
			final Collection<VcaTransaction> transactions) {
		this.receipts = receipts;
		this.transactions = transactions;
	}

	public Collection<String> getReceipts() {
		return receipts;
	}

	public Collection<VcaTransaction> getTransactions() {
		return transactions;
	}

	@Override
	public String toString() {
		return "ToothPasteSendData [receipts=" + receipts + ", transactions="
				+ transactions + "]";
	}

}
