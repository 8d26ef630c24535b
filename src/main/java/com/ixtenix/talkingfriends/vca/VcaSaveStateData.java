package com.ixtenix.talkingfriends.vca;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Collection;

/**
 * Body of the VCA save-state request (Gson): the bought add-ons and the transactions and
 * receipts made since the last send. The balance and flags travel in the URL.
 */
public class VcaSaveStateData implements NonObfuscatable {

	/**
	 * UPDATE sends what changed; ADJUSTED confirms a balance adjustment made by the backend.
	 */
	public enum SaveMode {
		/**
		 * The mode is not part of this body.
		 */
		UPDATE, ADJUSTED
	}

	/**
	 * Gson writes the field names as JSON keys, so renaming a field changes the request body.
	 */
	private final Collection<String> addOns;

	private final Collection<VcaTransaction> transactions;

	private final Collection<String> receipts;

	public VcaSaveStateData(Collection<String> addOns, Collection<VcaTransaction> transactions,
			Collection<String> receipts) {
		this.addOns = addOns;
		this.transactions = transactions;
		this.receipts = receipts;
	}
}
