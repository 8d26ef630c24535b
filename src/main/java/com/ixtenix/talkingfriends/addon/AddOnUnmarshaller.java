/*
 * Rebuilds the store catalogue from stored JSON: categories and the withdrawn id list come from
 * shared preferences, and add-ons from data read through Util.retrieveData. Categories must be
 * loaded first, because each add-on's category ids are resolved against that map. Each public
 * method logs any failure and turns it into null. Inside the parsers, a bad array element is
 * logged and skipped so the rest of the list still loads.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnUnmarshaller {

	private static final String TAG = AddOnUnmarshaller.class.getName();

	/**
	 * Null means either no stored category list or a failure while parsing it; an empty stored
	 * array gives an empty map instead.
	 */
	public static LinkedHashMap<String, AddOnCategory> unmarshallCategories(Context context) {
		LinkedHashMap<String, AddOnCategory> list;
		try {
			list = unmarshallCategoriesInternal(context);
		} catch (Exception e) {
			Logger.error(TAG, "Cannot unmarshall categories", e);
			list = null;
		}
		return list;
	}

	/**
	 * Returns null when categories are null, when no add-on data is stored or readable, or when
	 * the array cannot be parsed; a caller cannot tell these cases apart.
	 */
	public static LinkedHashMap<String, AddOn> unmarshallAddOns(Context context, Map<String, AddOnCategory> categorySet) {
		// Without categories there are no add-ons to unmarshall
		if (categorySet == null) {
			return null;
		}
		LinkedHashMap<String, AddOn> list = null;
		try {
			list = unmarshallAddOnsInternal(context, categorySet);
		} catch (Exception e) {
			Logger.error(TAG, "Cannot unmarshall add-ons", e);
		}
		return list;
	}

	public static LinkedHashSet<String> unmarshallWithdrawns(Context context) {
		LinkedHashSet<String> list;
		try {
			list = unmarshallWithdrawnsInternal(context);
		} catch (Exception e) {
			Logger.error(TAG, "Cannot unmarshall withdrawns", e);
			list = null;
		}
		return list;
	}

	private static LinkedHashMap<String, AddOnCategory> unmarshallCategoriesInternal(Context context) throws Exception {
		// A missing preference is not an error and makes the public method return null without
		// logging.
		String json = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("grid.addOnCategoryList", null);
		if (json == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray(json);
		LinkedHashMap<String, AddOnCategory> categoryMap = new LinkedHashMap<String, AddOnCategory>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String id = jsonObject.getString("categoryId");
				String folder = jsonObject.getString("categoryFolder");
				String description = jsonObject.getString("description");
				boolean hidden = jsonObject.getBoolean("hidden");
				String iconUrl = jsonObject.getString("iconUrl");
				int position = jsonObject.getInt("position");
				boolean showIndexList = jsonObject.getBoolean("showIndexList");
				AddOnCategory category = new AddOnCategory(id, folder, description, hidden, iconUrl, position, showIndexList);
				// On a repeated id the later entry replaces the earlier one. Because LinkedHashMap
				// keeps insertion order on re-put, it stays at the first entry's position.
				AddOnCategory existingCategory = categoryMap.put(id, category);
				if (existingCategory != null) {
					Logger.warning(TAG, "Overriding existing category " + existingCategory + " with " + category);
				}
			} catch (Exception e) {
				// A missing or mistyped field in one entry drops only that entry, and the loop
				// continues with the next index.
				Logger.error(TAG, "Cannot unmarshall category #" + i, e);
			}
		}
		return categoryMap;
	}

	private static LinkedHashMap<String, AddOn> unmarshallAddOnsInternal(Context context, Map<String, AddOnCategory> categorySet) throws Exception {
		String json;
		try {
			// A read failure is handled the same as absent data, so the method returns null rather
			// than throwing.
			json = Util.retrieveData(context, "grid.addOnList");
		} catch (IOException e) {
			json = null;
		}
		if (json == null) {
			return null;
		}
		JSONArray jsonArray = new JSONArray(json);
		LinkedHashMap<String, AddOn> addOnMap = new LinkedHashMap<String, AddOn>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String addOnId = jsonObject.getString("addOnId");
				String animationFolder = jsonObject.getString("animationFolder");
				// Only the first animation URL is kept; an empty array throws, which drops the
				// whole add-on through the per-entry catch.
				String animationUrls = jsonObject.getJSONArray("animationUrls").get(0).toString();
				int buyAgainDiscount = jsonObject.getInt("buyAgainDiscount");

				String[] categories = RESTClient.JSONArrayOrStringToStringArray(jsonObject, "categories", false);
				LinkedHashMap<String, AddOnCategory> finalAddOnCategories = new LinkedHashMap<String, AddOnCategory>(categories.length);
				for (String categoryId : categories) {
					AddOnCategory category = categorySet.get(categoryId);
					// Unknown category ids are logged and left out rather than failing the add-on;
					// the map keeps the listed order.
					if (category == null) {
						Logger.warning(TAG, "Category " + categoryId + " does not exist");
					} else {
						finalAddOnCategories.put(categoryId, category);
					}
				}
				// An add-on with no known category is still created and stored, with an empty
				// category map.
				if (finalAddOnCategories.isEmpty()) {
					Logger.warning(TAG, "Add-on '" + addOnId + "' does not have a category");
				}

				String[] conflictClassNames = RESTClient.JSONArrayOrStringToStringArray(jsonObject, "conflictClasses", false);
				// Repeated conflict class names collapse into one entry while the first-seen order
				// is kept.
				LinkedHashSet<String> conflictClasses = new LinkedHashSet<String>(Arrays.asList(conflictClassNames));

				String description = jsonObject.getString("description");
				String iconFolder = jsonObject.getString("iconFolder");
				String iconUrl = jsonObject.getString("iconUrl");
				String onClickUrl = jsonObject.getString("onClickUrl");
				int position = jsonObject.getInt("position");
				String previewFolder = jsonObject.getString("previewFolder");
				String previewOffUrl = jsonObject.getString("previewOffUrl");
				String previewOnUrl = jsonObject.getString("previewOnUrl");
				String thumbnailUrl = jsonObject.getString("thumbnailUrl");
				int price = jsonObject.getInt("price");
				int returnDiscount = jsonObject.getInt("returnDiscount");
				int z = jsonObject.getInt("z");
				// These fields are optional and become null when the key is absent; the earlier
				// fields use getString or getInt, which throw when a key is missing.
				String backgrounds = jsonObject.has("backgrounds") ? jsonObject.getString("backgrounds") : null;
				String compatibleCharacters = jsonObject.has("compatibleCharacters") ? jsonObject.getString("compatibleCharacters") : null;
				String vopt = jsonObject.has("vopt") ? jsonObject.getString("vopt") : null;
				String iapId = jsonObject.has("iapId") ? jsonObject.getString("iapId") : null;
				String iapPrice = jsonObject.has("iapPrice") ? jsonObject.getString("iapPrice") : null;
				String onClickDialogTitle = jsonObject.has("onClickDialogTitle")? jsonObject.getString("onClickDialogTitle") : null;
				String onClickDialogText  = jsonObject.has("onClickDialogText")? jsonObject.getString("onClickDialogText") : null;
				String onClickDialogIcon  = jsonObject.has("onClickDialogIcon")? jsonObject.getString("onClickDialogIcon") : null;

				AddOn addOn = new AddOn(addOnId, animationFolder, animationUrls, buyAgainDiscount, finalAddOnCategories, conflictClasses, description,
						iconFolder, iconUrl, onClickUrl, onClickDialogTitle, onClickDialogText,onClickDialogIcon, position, previewFolder, previewOffUrl, previewOnUrl, thumbnailUrl, price,
						returnDiscount, z, backgrounds, compatibleCharacters, vopt, iapId, iapPrice);
				// As with categories, a duplicate add-on id overwrites the earlier object and is
				// logged.
				AddOn existingAddOn = addOnMap.put(addOnId, addOn);
				if (existingAddOn != null) {
					Logger.warning(TAG, "Overriding existing add-on " + existingAddOn + " with " + addOn);
				}
			} catch (Exception e) {
				Logger.error(TAG, "Cannot unmarshall add-on #" + i, e);
			}
		}
		return addOnMap;
	}

	private static LinkedHashSet<String> unmarshallWithdrawnsInternal(Context context) throws Exception {
		// The withdrawn list is a JSON array of strings kept in the same preferences file as the
		// categories; a missing key again yields null.
		String json = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("addonWithdrawnList", null);
		if (json == null) {
			return null;
		}
		LinkedHashSet<String> withdrawns = new LinkedHashSet<String>();
		JSONArray jsonArray = new JSONArray(json);
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				withdrawns.add(jsonArray.getString(i));
			} catch (Exception e) {
				Logger.error(TAG, "Cannot unmarshall withdrawn #" + i, e);
			}
		}
		return withdrawns;
	}
}
