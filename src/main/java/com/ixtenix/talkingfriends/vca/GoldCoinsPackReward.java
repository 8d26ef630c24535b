package com.ixtenix.talkingfriends.vca;

import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;

/**
 * A gold coins pack to credit, with the store receipt and order of a paid pack (both null for a
 * free reward) and the id of a bonus variant of the pack (null for the pack itself).
 */
public class GoldCoinsPackReward {

	/**
	 * The pack to credit; the same pack with a bonusId stands for its bonus variant.
	 */
	private final GoldCoinsPack goldCoinsPack;
	private final String receiptData;
	private final PurchaseStateChangeData purchaseData;
	private final String bonusId;

	public GoldCoinsPackReward(GoldCoinsPack goldCoinsPack, String receiptData,
			PurchaseStateChangeData purchaseData) {
		// Without a bonus id the reward is the pack itself.
		this(goldCoinsPack, receiptData, purchaseData, null);
	}

	public GoldCoinsPackReward(GoldCoinsPack goldCoinsPack, String receiptData,
			PurchaseStateChangeData purchaseData, String bonusId) {
		this.goldCoinsPack = goldCoinsPack;
		this.receiptData = receiptData;
		this.purchaseData = purchaseData;
		this.bonusId = bonusId;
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

	public String getBonusId() {
		return bonusId;
	}

	@Override
	public String toString() {
		// The receipt is not part of the text, so logging a reward leaves it out.
		return "GoldCoinsPackReward [goldCoinsPack=" + goldCoinsPack + ", bonusId=" + bonusId
				+ ", purchaseData=" + purchaseData + "]";
	}
}
