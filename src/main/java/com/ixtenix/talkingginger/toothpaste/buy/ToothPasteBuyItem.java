/*
 * An immutable value describing one toothpaste purchase entry: its price, amount, pack, an
 * optional click URI, an optional payload and an optional amount text. The two shorter
 * constructors delegate down to the full one, passing null for clickUrl and then for payload.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import android.net.Uri;

import com.ixtenix.talkingginger.toothpaste.ToothPastePack;

public class ToothPasteBuyItem {

	/**
	 * May be null; ToothPasteBuyItemView then shows the free-price string in its place.
	 */
	private final String price;
	/**
	 * Nullable; when null, the view leaves its amount label unchanged.
	 */
	private final Integer amount;
	private final ToothPastePack pack;
	private final Uri clickUrl;
	private final String payload;
	/**
	 * When non-null, the view shows this text instead of the amount, with each run of digits
	 * reformatted in the locale's number format.
	 */
	private final String amountText;
	
	public ToothPasteBuyItem(
			String price, 
			Integer amount, 
			ToothPastePack pack, 
			String amountText) {
		this(price, amount, pack, null, amountText);
	}
	
	public ToothPasteBuyItem(
			String price, 
			Integer amount, 
			ToothPastePack pack, 
			Uri clickUrl, 
			String amountText) {
		this(price, amount, pack, clickUrl, null, amountText);
	}
	
	public ToothPasteBuyItem(
			String price, 
			Integer amount, 
			ToothPastePack pack, 
			Uri clickUrl, 
			String payload, 
			String amountText) {
		this.price = price;
		this.amount = amount;
		this.pack = pack;
		this.clickUrl = clickUrl;
		this.payload = payload;
		this.amountText = amountText;
	}

	public String getPrice() {
		return price;
	}

	public Integer getAmount() {
		return amount;
	}

	public ToothPastePack getPack() {
		return pack;
	}

	public Uri getClickUrl() {
		return clickUrl;
	}

	public String getPayload() {
		return payload;
	}

	public String getAmountText() {
		return amountText;
	}

	@Override
	public String toString() {
		return "ToothPasteBuyItem [price=" + price + ", amount=" + amount
				+ ", pack=" + pack + ", clickUrl=" + clickUrl + ", payload="
				+ payload + ", amountText=" + amountText + "]";
	}
	
}
