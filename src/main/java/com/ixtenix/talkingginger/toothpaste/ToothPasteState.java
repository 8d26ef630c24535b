/*
 * Holds the toothpaste tube count, the running total bought and two one-time reward flags, all as
 * primitive fields. Only code in the same package can change them, through add, purchased and the
 * two setters. Other code reads the values through the getters or works on a snapshot made with
 * the copy constructor.
 */
package com.ixtenix.talkingginger.toothpaste;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * The player's toothpaste: how many tubes are left, how many were bought, and which one-time
 * rewards were given. Stored as JSON (Gson) by ToothPasteStateTable.
 */
public class ToothPasteState implements NonObfuscatable {

	/**
	 * Current tube count, changed only by add.
	 */
	private int number;

	private int totalPurchased;

	private boolean pushRewarded;

	private boolean facebookLikeRewarded;

	public ToothPasteState() {
	}

	/**
	 * Copies all four primitive fields, so later changes to either object never reach the other.
	 */
	public ToothPasteState(ToothPasteState other) {
		this.number = other.number;
		this.totalPurchased = other.totalPurchased;
		this.pushRewarded = other.pushRewarded;
		this.facebookLikeRewarded = other.facebookLikeRewarded;
	}

	/* package */void add(int amount) {
		// The amount is applied as given, so a negative amount lowers the count; for example,
		// add(-2) on 5 leaves 3.
		number += amount;
	}

	/* package */void purchased(int amount) {
		// Only the running total changes. purchased(5) leaves number as it was, so a purchase
		// needs a separate add to credit the tubes.
		totalPurchased += amount;
	}

	public int getNumber() {
		return number;
	}

	public int getTotalPurchased() {
		return totalPurchased;
	}

	public boolean isPushRewarded() {
		return pushRewarded;
	}

	/* package */void setPushRewarded(boolean pushRewarded) {
		this.pushRewarded = pushRewarded;
	}

	public boolean isFacebookLikeRewarded() {
		return facebookLikeRewarded;
	}

	/* package */void setFacebookLikeRewarded(boolean facebookLikeRewarded) {
		this.facebookLikeRewarded = facebookLikeRewarded;
	}

	@Override
	public String toString() {
		return "ToothPasteState [number=" + number + ", totalPurchased=" + totalPurchased + ", pushRewarded="
				+ pushRewarded + ", facebookLikeRewarded=" + facebookLikeRewarded + "]";
	}
}
