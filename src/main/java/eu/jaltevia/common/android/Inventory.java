/*
 * Collects what one inventory query found: owned purchases in the order Play listed them, and
 * product details keyed by sku. Only code in this package can add to it.
 */
package eu.jaltevia.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that an inventory query found.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    /** Returns the details of sku, or null when the query found none. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers can change the list without changing the inventory.
        return new ArrayList<Purchase>(purchases);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.sku, details);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }
}
