package com.ixtenix.talkingfriends.iap;

import java.util.Map;

/**
 * One pack of the grid's IAP pack list: its items by name, the configured price and, for free
 * packs, where a click leads and what it carries.
 */
public class IapPack {

    private final String id;
    /**
     * Item names are the keys. The map is stored as given, not copied.
     */
    private final Map<String, IapPackItem> itemMap;
    private final String price;
    private final String clickUrl;
    private final String payload;

    public IapPack(String id, Map<String, IapPackItem> itemMap, String price, String clickUrl, String payload) {
        this.id = id;
        this.itemMap = itemMap;
        this.price = price;
        this.clickUrl = clickUrl;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public Map<String, IapPackItem> getItemMap() {
        return itemMap;
    }

    public String getPrice() {
        return price;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // clickUrl and payload are left out of this text.
        return "IapPack [id=" + id + ", price=" + price + ", items=" + itemMap + "]";
    }
}
