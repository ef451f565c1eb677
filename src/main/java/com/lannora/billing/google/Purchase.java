package com.lannora.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

// Represents an in-app purchase: the purchase data (JSON) the billing service returned with it.
class Purchase {
    final String itemType;
    /**
     * 0 is purchased; other states (such as cancelled or refunded) are not owned.
     */
    final int purchaseState;
    private final String sku;
    private final String token;
    private final String originalJson;

    /**
     * Throws JSONException when the purchase data is not a JSON object.
     */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.has("productId") ? o.getString("productId") : null;
        this.purchaseState = o.optInt("purchaseState");
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    String getSku() {
        return sku;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
