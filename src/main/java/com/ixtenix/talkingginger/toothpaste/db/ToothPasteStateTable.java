/*
 * Stores one ToothPasteState as Gson JSON under the key "state" in a KeyValueHashTable named
 * "state", constructed with the device udid. putState serialises the state and writes it.
 * loadState reads the JSON with an optional hash check and parses it, returning the parsed state
 * together with the Boolean that the key-value get returned.
 */
package com.ixtenix.talkingginger.toothpaste.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.db.KeyValueHashTable;
import com.ixtenix.talkingginger.toothpaste.ToothPasteState;

import org.springframework.util.Assert;

public class ToothPasteStateTable extends KeyValueHashTable {

	private static final String TAG = ToothPasteStateTable.class.getName();

	private static final String TABLE_NAME = "state";

	private static final String KEY_STATE = "state";

	public ToothPasteStateTable(final String udid) {
		super(TABLE_NAME, udid);
	}

	public void putState(final SQLiteDatabase db, final ToothPasteState state) {
		final Gson gson = new Gson();
		final String s = gson.toJson(state);
		// Assert.hasText throws IllegalArgumentException when the JSON is empty, so an empty
		// string is never stored.
		Assert.hasText(s);
		put(db, KEY_STATE, s);

		Logger.debug(TAG, "State saved; %s", state);
	}

	public Pair<ToothPasteState, Boolean> loadState(final SQLiteDatabase db,
			final boolean checkHash) {
		final Pair<String, Boolean> p = get(db, KEY_STATE, checkHash);
		// A missing row yields null.
		if (p == null) {
			return null;
		}

		final Gson gson = new Gson();
		ToothPasteState state;
		try {
			state = gson.fromJson(p.first, ToothPasteState.class);
		} catch (JsonSyntaxException e) {
			Logger.error(TAG, "State is not parsable", e);
			return null;
		}

		// The Boolean from get is passed through unchanged alongside the parsed state.
		return new Pair<ToothPasteState, Boolean>(state, p.second);
	}

}
