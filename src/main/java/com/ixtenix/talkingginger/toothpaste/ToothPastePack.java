package com.ixtenix.talkingginger.toothpaste;

/**
 * The toothpaste packs of the shop, by the id the grid's IAP pack list and the store use. The
 * free flag is true for reward packs and false for the packs that are paid for.
 */
public enum ToothPastePack {

	/**
	 * The id is matched exactly by valueFromId. Ids must stay unique, or the first constant in
	 * declaration order wins.
	 */
	SUBSCRIBE_TO_PUSH("pushRegister", true),

	SUBSCRIBE_TO_NEWSLETTER("newsletter", true),

	FACEBOOK_LIKE("fbLike", true),

	YOUTUBE_SUBSCRIBE("youtubeSubscribe", true),

	OFFERWALL("freetoothpaste", true),

	DAILY_REMINDER("dailyReminder", true),

	OFFER("_offer", true),

	CLIP("_clip", true),

	SMALL("toothpaste.small", false),

	MEDIUM("toothpaste.medium", false),

	BIG("toothpaste.big", false),

	/**
	 * Unlocks all puzzles; bought once (the id holds "unlock", so the store treats it as
	 * non-consumable).
	 */
	UNLOCK("puzzles.unlock", false),

	/**
	 * Toothpaste without end; bought once ("infinite" marks it non-consumable).
	 */
	INFINITY("toothpaste.infinite", false);

	private final String id;
	private final boolean free;

	private ToothPastePack(String id, boolean free) {
		this.id = id;
		this.free = free;
	}

	public String getId() {
		return id;
	}

	public boolean isFree() {
		return free;
	}

	/**
	 * Returns null when no pack has this id.
	 */
	public static ToothPastePack valueFromId(String id) {
		// This is a linear, case-sensitive search over all constants. A null id matches none and
		// gives null.
		for (ToothPastePack pack : values()) {
			if (pack.id.equals(id)) {
				return pack;
			}
		}
		return null;
	}
}
