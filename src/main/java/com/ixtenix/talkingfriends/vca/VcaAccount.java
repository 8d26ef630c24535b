/*
 * Holds an account's coin balance, a running total of purchased coins and one-time reward flags
 * for Facebook like, newsletter, push, Twitter follow and YouTube subscribe. Readers are public
 * while every mutator is package-private, so only classes in this package can change an account.
 * Balance and purchase total move independently: credit and debit touch only the balance,
 * purchased and refunded only the total.
 */
package com.ixtenix.talkingfriends.vca;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * VCA account information.
 * 
 */
public class VcaAccount implements NonObfuscatable {

	/**
	 * Spendable coins; raised by credit and lowered by debit, with no lower bound kept here.
	 */
	private int balance;
	
	/**
	 * Coins bought over time, kept apart from balance so refunds and purchases can be tracked
	 * without touching spendable coins.
	 */
	private int totalPurchased;

	private boolean facebookLikeRewarded;

	private boolean newsletterRewarded;

	private boolean pushRewarded;
	
	private boolean twitterFollowRewarded;
	
	private boolean youtubeSubscribeRewarded;
	
	public VcaAccount() {
	}
	
	/**
	 * Copies every field through the getters; all fields are primitives, so the copy shares no
	 * state with the source.
	 */
	public VcaAccount(VcaAccount other) {
		this(other.getBalance(), other.getTotalPurchased(), other.isFacebookLikeRewarded(),
				other.isNewsletterRewarded(), other.isPushRewarded(), other.isTwitterFollowRewarded(),
				other.isYouTubeSubscribeRewarded());
	}
	
	public VcaAccount(int balance, int totalPurchased, boolean facebookLikeRewarded, boolean newsletterRewarded,
			boolean pushRewarded, boolean twitterFollowRewarded, boolean youTubeSubscribeRewarded) {
		this.balance = balance;
		this.totalPurchased = totalPurchased;
		this.facebookLikeRewarded = facebookLikeRewarded;
		this.newsletterRewarded = newsletterRewarded;
		this.pushRewarded = pushRewarded;
		this.twitterFollowRewarded = twitterFollowRewarded;
		this.youtubeSubscribeRewarded = youTubeSubscribeRewarded;
	}

	/* package */void credit(int amount) {
		balance += amount;
	}
	
	/* package */void purchased(int amount) {
		totalPurchased += amount;
	}
	
	/* package */void debit(int amount) {
		// Does not call canDebit, so debiting more than the balance goes negative, e.g. balance 10
		// minus 15 gives -5.
		balance -= amount;
	}
	
	/* package */void refunded(int amount) {
		totalPurchased -= amount;
	}
	
	/**
	 * Throws IllegalArgumentException for a negative amount; otherwise compares without changing
	 * anything, e.g. balance 50 allows 50 but not 51.
	 */
	public boolean canDebit(int amount) {
		Preconditions.checkArgument(amount >= 0, "amount must be >= 0");
		return amount <= balance;
	}

	public int getBalance() {
		return balance;
	}
	
	public int getTotalPurchased() {
		return totalPurchased;
	}

	// FACEBOOK LIKE
	public boolean isFacebookLikeRewarded() {
		return facebookLikeRewarded;
	}
	/* package */void setFacebookLikeRewarded(boolean facebookLikeRewarded) {
		this.facebookLikeRewarded = facebookLikeRewarded;
	}

	public boolean isNewsletterRewarded() {
		return newsletterRewarded;
	}

	/* package */void setNewsletterRewarded(boolean newsletterRewarded) {
		this.newsletterRewarded = newsletterRewarded;
	}

	// PUSH
	public boolean isPushRewarded() {
		return pushRewarded;
	}
	/* package */void setPushRewarded(boolean pushRewarded) {
		this.pushRewarded = pushRewarded;
	}

	// TWITTER FOLLOW
	public boolean isTwitterFollowRewarded() {
		return twitterFollowRewarded;
	}
	/* package */void setTwitterFollowRewarded(boolean twitterFollowRewarded) {
		this.twitterFollowRewarded = twitterFollowRewarded;
	}

	// YOUTUBE SUBSCRIBE
	public boolean isYouTubeSubscribeRewarded() {
		return youtubeSubscribeRewarded;
	}
	/* package */void setYouTubeSubscribeRewarded(boolean youTubeSubscribeRewarded) {
		this.youtubeSubscribeRewarded = youTubeSubscribeRewarded;
	}

	
	@Override
	public String toString() {
		return "VcaAccount [balance=" + balance + ", totalPurchased=" + totalPurchased + ", facebookLikeRewarded="
				+ facebookLikeRewarded + ", newsletterRewarded="
				+ newsletterRewarded + ", pushRewarded="
				+ pushRewarded + ", twitterFollowRewarded="
				+ twitterFollowRewarded + ", youtubeSubscribeRewarded=" 
				+ youtubeSubscribeRewarded + "]";
	}

	
}
