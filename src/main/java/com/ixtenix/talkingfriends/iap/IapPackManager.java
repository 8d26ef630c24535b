/*
 * Parses the IAP pack list, a JSON array read from GridManager, into a map from pack id to pack,
 * and answers price, link, payload and item-amount lookups against it. setup must run first: until
 * it produces a non-empty map, isReady is false and each lookup fails its checkState with
 * IllegalStateException. Parsing skips any pack or item that throws and drops packs left with no
 * items, so one bad entry does not discard the rest.
 */
package com.ixtenix.talkingfriends.iap;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.MainProxy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IapPackManager {
    private static final String TAG = IapPackManager.class.getName();
    private final MainProxy context;

    private Map<String, IapPack> iapPackMap;

    public IapPackManager(MainProxy context) {
        this.context = context;

        Preconditions.checkNotNull(context, "context must not be null");
    }

    public void setup() {
        try {
            // Any failure, including a malformed top-level array, is logged and leaves the map as
            // it was, which is null on the first setup.
            iapPackMap = unmarshallIapPacks();
        } catch (Exception e) {
            Logger.error(TAG, "Cannot unmarshall IAP packs", e);
        }
    }

    private Map<String, IapPack> unmarshallIapPacks() throws Exception {
        String iapuPacks = GridManager.getIapuPacks(context);
        if (iapuPacks == null) return null;

        JSONArray packArray = new JSONArray(iapuPacks);
        // Insertion order follows the JSON array; a repeated id replaces the earlier pack's value
        // but keeps its original position.
        Map<String, IapPack> packMap = new LinkedHashMap<>();

        for (int i = 0; i < packArray.length(); ++i) {
            try {
                JSONObject object = packArray.getJSONObject(i);
                String id = object.getString("id");
                // Price falls back to "0"; when priceUSD is present it wins over price.
                String price = object.optString("price", "0");
                if (object.has("priceUSD")) {
                    price = object.getString("priceUSD");
                }
                String clickUrl = object.optString("clickUrl", null);
                String payload = object.optString("payload", null);

                JSONArray itemArray = RESTClient.JSONArrayOrJSONObjectToJSONArray(object, "items");
                Map<String, IapPackItem> itemMap = new LinkedHashMap<>(itemArray.length());
                for (int j = 0; j < itemArray.length(); ++j) {
                    try {
                        JSONObject itemObject = itemArray.getJSONObject(j);
                        String name = itemObject.getString("name");
                        int amount = itemObject.getInt("amount");
                        String amountText = itemObject.has("amountText") ? itemObject.getString("amountText") : null;
                        itemMap.put(name, new IapPackItem(name, amount, amountText));
                    } catch (Exception e) {
                        Logger.error(TAG, "Cannot unmarshall IAP pack " + id + " item #" + j, e);
                    }
                }
                // Items that failed to parse are already skipped, so a pack whose items all failed
                // is dropped here too.
                if (itemMap.isEmpty()) {
                    Logger.warning(TAG, "IAP pack " + id + " has no items");
                    continue;
                }

                packMap.put(id, new IapPack(id, itemMap, price, clickUrl, payload));
            } catch (Exception e) {
                Logger.error(TAG, "Cannot unmarshall IAP pack #" + i, e);
            }
        }

        // Returning null rather than an empty map keeps isReady false when nothing usable was
        // found.
        if (packMap.isEmpty()) {
            Logger.warning(TAG, "No valid IAP packs found");
            return null;
        }

        return packMap;
    }

    public String getPrice(String packId) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPack pack = iapPackMap.get(packId);
        if (pack == null) return null;
        // A price reported by the purchase manager for this id is preferred over the price from
        // the pack data; unknown ids return null either way.
        if (context.getPurchaseManager() != null && context.getPurchaseManager().getPrice(packId) != null) {
            return context.getPurchaseManager().getPrice(packId);
        }
        return pack.getPrice();
    }

    public String getClickUrl(String packId) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPack pack = iapPackMap.get(packId);
        if (pack == null) return null;
        return pack.getClickUrl();
    }

    public String getPayload(String packId) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPack pack = iapPackMap.get(packId);
        if (pack == null) return null;
        return pack.getPayload();
    }

    public Integer getAmount(String packId, String itemName) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPack pack = iapPackMap.get(packId);
        if (pack == null) return null;
        return getAmount(pack, itemName);
    }

    /**
     * The pack must not be null; an unknown item name returns null rather than throwing.
     */
    public Integer getAmount(IapPack pack, String itemName) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPackItem item = pack.getItemMap().get(itemName);
        if (item == null) return null;
        return item.getAmount();
    }

    public String getAmountText(String packId, String itemName) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPack pack = iapPackMap.get(packId);
        if (pack == null) return null;
        return getAmountText(pack, itemName);
    }

    public String getAmountText(IapPack pack, String itemName) {
        Preconditions.checkState(isReady(), "Not ready");

        IapPackItem item = pack.getItemMap().get(itemName);
        if (item == null) return null;
        return item.getAmountText();
    }

    public boolean isReady() {
        return iapPackMap != null;
    }

    /**
     * Returns a read-only view over the live map, or null before a successful setup.
     */
    public Map<String, IapPack> getIapPackMap() {
        if (iapPackMap == null) return null;
        return Collections.unmodifiableMap(iapPackMap);
    }
}
