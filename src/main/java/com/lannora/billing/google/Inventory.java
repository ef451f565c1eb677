package com.lannora.billing.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Represents an in-app billing inventory, which is a map from SKU to
// Purchase.
class Inventory {
    /**
     * Keyed by SKU, so adding a second purchase with the same SKU replaces the first.
     */
    Map purchaseMap = new HashMap();

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    @SuppressWarnings("unchecked")
    List getSkus() {
        // Returns a new list, so changing it does not affect the map.
        return new ArrayList(purchaseMap.keySet());
    }
}
