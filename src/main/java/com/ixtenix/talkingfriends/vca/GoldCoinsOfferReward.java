/*
 * Immutable value for a gold-coin reward from an offer provider: provider id, coin amount, an
 * optional app icon and whether a reward bubble is shown.
 */
package com.ixtenix.talkingfriends.vca;

import android.graphics.Bitmap;

public class GoldCoinsOfferReward {

	private final String offerProviderId;
	private final int amount;
	private final Bitmap appIcon;
	private final boolean showRewardBubble;

	public GoldCoinsOfferReward(String offerProviderId, int amount) {
		// Delegates with no icon, so the bubble flag ends up true.
		this(offerProviderId, amount, null);
	}

	public GoldCoinsOfferReward(String offerProviderId, int amount,
			Bitmap appIcon) {
		this(offerProviderId, amount, appIcon, true);
	}

	public GoldCoinsOfferReward(String offerProviderId, int amount,
			boolean showRewardBubble) {
		// Lets callers set the bubble flag without supplying an icon.
		this(offerProviderId, amount, null, showRewardBubble);
	}

	public GoldCoinsOfferReward(String offerProviderId, int amount,
			Bitmap appIcon, boolean showRewardBubble) {
		this.offerProviderId = offerProviderId;
		this.amount = amount;
		this.appIcon = appIcon;
		this.showRewardBubble = showRewardBubble;

	}

	public String getOfferProviderId() {
		return offerProviderId;
	}

	public int getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		// Leaves out the icon and the bubble flag.
		return "GoldCoinsOfferReward [offerProviderId=" + offerProviderId
				+ ", amount=" + amount + "]";
	}

	public Bitmap getAppIcon() {
		return appIcon;
	}

	public boolean isShowRewardBubble() {
		return showRewardBubble;
	}

}
