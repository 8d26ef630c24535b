/*
 * Lists gold-coin packs, each with an id and a free flag. The five paid packs have ids starting
 * with a dot, which getFullId prefixes with the app package name, and valueFromId maps a full id
 * back to its pack.
 */
package com.ixtenix.talkingfriends.vca;

import android.content.Context;

public enum GoldCoinsPack {

	FIRST_INSTALL("firstInstallPack", true),

	DAILY("daily", true),

	PUSH("push", true),

	DAILY_REMINDER("dailyReminder", true),

	FACEBOOK_LIKE("fbLike", true),

	TWITTER_FOLLOW("twitterFollow", true),

	YOUTUBE_SUBSCRIBE("youtubeSubscribe", true),

	SUBSCRIBE_TO_NEWSLETTER("newsletter", true),

	SUBSCRIBE_TO_PUSH("pushRegister", true),

	OFFER("_offer", true),

	CLIP("_clip", true),

	OFFERWALL("freegoldcoins", true),

	WHEEL_OF_FORTUNE("wheelOfFortune", true),

	STACK(".goldcoins.stack", false),

	POUCH(".goldcoins.pouch", false),

	BAG(".goldcoins.bag", false),

	CHEST(".goldcoins.chest", false),

	VAULT(".goldcoins.vault", false);

	private final String id;
	private final boolean free;

	private GoldCoinsPack(String id, boolean free) {
		this.id = id;
		this.free = free;
	}

	public String getFullId(Context appContext) {
		// Only the paid packs get the prefix; e.g. in package com.example.app, BAG gives
		// com.example.app.goldcoins.bag, while DAILY stays daily.
		switch (this) {
		case STACK:
			return appContext.getPackageName() + id;

		case POUCH:
			return appContext.getPackageName() + id;

		case BAG:
			return appContext.getPackageName() + id;

		case CHEST:
			return appContext.getPackageName() + id;

		case VAULT:
			return appContext.getPackageName() + id;

		default:
			return id;
		}
	}

	public String getId() {
		return id;
	}

	public boolean isFree() {
		return free;
	}

	/**
	 * Compares full ids one pack at a time, so a paid id only matches under the same package name;
	 * unknown ids and null return null.
	 */
	public static GoldCoinsPack valueFromId(Context appContext, String id) {
		for (GoldCoinsPack pack : values()) {
			if (pack.getFullId(appContext).equals(id)) {
				return pack;
			}
		}
		return null;
	}
}
