/*
 * Persists the VCA account and the add-on stock as two string entries in a key-value table, under
 * the keys "account" and "stock". The account is stored as Gson JSON and the stock as a
 * comma-joined list of add-on ids. The load methods reverse these encodings and return the decoded
 * value paired with the Boolean that the base class get returns for that key.
 */
package com.ixtenix.talkingfriends.vca.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.db.KeyValueHashTable;
import com.ixtenix.talkingfriends.vca.AddOnStock;
import com.ixtenix.talkingfriends.vca.VcaAccount;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

/**
 * Table helper for {@code state} table of VCA. It stores the VCA account and
 * the add-on stock as key-value entries.
 */
public class VcaStateTable extends KeyValueHashTable {

	private static final String TAG = VcaStateTable.class.getName();

	private static final String TABLE_NAME = "state";

	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_ADD_ONS_STOCK = "stock";

	public VcaStateTable(String secret) {
		super(TABLE_NAME, secret);
	}

	public void putAccount(SQLiteDatabase database, VcaAccount account) {
		String accountJson = new Gson().toJson(account);
		Preconditions.checkArgument(StringUtils.hasText(accountJson));

		put(database, KEY_ACCOUNT, accountJson);
		Logger.debug(TAG, "VCA account saved; " + account);
	}

	public void putStock(SQLiteDatabase database, AddOnStock stock) {
		put(database, KEY_ADD_ONS_STOCK,
				StringUtils.collectionToCommaDelimitedString(stock));
		Logger.debug(TAG, "Add-on stock saved; " + stock);
	}

	public Pair<VcaAccount, Boolean> loadAccount(SQLiteDatabase database,
			boolean useCache) {
		Pair<String, Boolean> account = get(database, KEY_ACCOUNT, useCache);
		if (account == null) {
			return null;
		}

		// Map accounts stored with obfuscated keys to the plain field names
		String accountJson = account.first;
		try {
			JSONObject json = new JSONObject(accountJson);
			// Stored JSON with the short keys "a" to "e" is given the field names Gson expects,
			// and the short keys stay in place; for example, {"a":5,...} gains "balance":5.
			if (json.has("a")) {
				json.put("balance", json.getInt("a"));
				json.put("totalPurchased", json.getInt("b"));
				json.put("facebookLikeRewarded", json.getBoolean("c"));
				json.put("newsletterRewarded", json.getBoolean("d"));
				json.put("pushRewarded", json.getBoolean("e"));
				accountJson = json.toString();
			}
		} catch (JSONException e) {
			// If any of "b" to "e" is missing or has the wrong type, accountJson stays as it was
			// loaded, because it is reassigned only after all five puts succeed, and Gson then
			// parses the original text.
			Logger.error(TAG, "Obfuscated VCA account is not parsable", e);
		}

		try {
			VcaAccount vcaAccount = new Gson().fromJson(accountJson,
					VcaAccount.class);
			return new Pair<VcaAccount, Boolean>(vcaAccount, account.second);
		} catch (JsonSyntaxException e) {
			Logger.error(TAG, "VCA account is not parsable", e);
			return null;
		}
	}

	public Pair<AddOnStock, Boolean> loadStock(SQLiteDatabase database,
			boolean useCache) {
		Pair<String, Boolean> stock = get(database, KEY_ADD_ONS_STOCK, useCache);
		if (stock == null) {
			return null;
		}

		String[] addOnIds = StringUtils.commaDelimitedListToStringArray(stock.first);
		AddOnStock addOnStock = new AddOnStock(addOnIds);
		return new Pair<AddOnStock, Boolean>(addOnStock, stock.second);
	}

}
