package com.ixtenix.talkingfriends.vca;

import com.google.gson.annotations.SerializedName;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Represents a transaction that causes a change in VCA balance.
 */
public class VcaTransaction implements NonObfuscatable {

	/**
	 * Gold coins got in the climber.
	 */
	public static final String TYPE_CLIMBER_GOT_GOLD_COINS = "climberGotCoins";
	
	/**
	 * User purchases an add-on at full price.
	 */
	public static final String TYPE_PURCHASE_ADDON_AT_FULL_PRICE = "addon-p";

	/**
	 * User purchases an add-on with a discount.
	 */
	public static final String TYPE_PURCHASE_ADDON_WITH_DISCOUNT = "addon-d";

	/**
	 * Add-on recycled at full price.
	 */
	public static final String TYPE_RECYCLE_ADDON_AT_FULL_PRICE = "addon-rf";

	/**
	 * Add-on recycled at the recycled price.
	 */
	public static final String TYPE_RECYCLE_ADDON_AT_RECYCLED_PRICE = "addon-r";

	/**
	 * Add-on locked at full price.
	 */
	public static final String TYPE_LOCKED_ADDON_AT_FULL_PRICE = "addon-lf";

	/**
	 * Add-on locked at the recycled price.
	 */
	public static final String TYPE_LOCKED_ADDON_AT_RECYCLED_PRICE = "addon-l";

	/**
	 * Gold coins got in taptap.
	 */
	public static final String TYPE_TAPTAP_GOT_GOLD_COINS = "taptapGotCoins";

	/**
	 * Gold coins purchased.
	 */
	public static final String TYPE_PURCHASE_GOLD_COINS = "gc";

	/**
	 * Local row id only. Gson skips transient fields, so it is never part of the JSON.
	 */
	private transient Long id;
	/**
	 * In JSON, "id" carries vcaId, not the row id.
	 */
	@SerializedName("id")
	private String vcaId;
	private String type;
	private int price;
	/**
	 * May be null. Gson omits null fields by default.
	 */
	private Integer balance;
	/**
	 * Milliseconds since the epoch.
	 */
	@SerializedName("ts")
	private long timestamp;

	public VcaTransaction() {
	}

	public VcaTransaction(String vcaId, String type, int priceInVca, Integer balance) {
		// There is no row id until the transaction is stored, and the timestamp is set when the
		// object is created.
		this(null, vcaId, type, priceInVca, balance, System.currentTimeMillis());
	}

	public VcaTransaction(Long id, String vcaId, String type, int priceInVca, Integer balance, long timestamp) {
		this.id = id;
		this.vcaId = vcaId;
		this.type = type;
		this.price = priceInVca;
		this.balance = balance;
		this.timestamp = timestamp;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVcaId() {
		return vcaId;
	}

	public void setVcaId(String vcaId) {
		this.vcaId = vcaId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getBalance() {
		return balance;
	}

	public void setBalance(Integer balance) {
		this.balance = balance;
	}

	@Override
	public String toString() {
		return "VcaTransaction [vcaId=" + vcaId + ", type=" + type + ", price=" + price + ", balance=" + balance + ", timestamp=" + timestamp + "]";
	}
}
