package com.ixtenix.talkingfriends.vca;

import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;

/**
 * A gold coins pack to take back (a refunded purchase or a withdrawn reward), with the store
 * receipt and order when there is one.
 */
public class GoldCoinsPackSeizure {

	private final GoldCoinsPack goldCoinsPack;
	private final String receiptData;
	/**
	 * Like the receipt, only present when a store order lies behind the seizure.
	 */
	private final PurchaseStateChangeData purchaseData;

	public GoldCoinsPackSeizure(GoldCoinsPack goldCoinsPack, String receiptData,
			PurchaseStateChangeData purchaseData) {
		this.goldCoinsPack = goldCoinsPack;
		this.receiptData = receiptData;
		this.purchaseData = purchaseData;
	}

	public GoldCoinsPack getGoldCoinsPack() {
		return goldCoinsPack;
	}

	public String getReceiptData() {
		return receiptData;
	}

	public PurchaseStateChangeData getPurchaseData() {
		return purchaseData;
	}

	@Override
	public String toString() {
		// The receipt is not part of the text, so logging a seizure leaves it out.
		return "GoldCoinsPackSeizure [goldCoinsPack=" + goldCoinsPack + ", purchaseData=" + purchaseData + "]";
	}
}
