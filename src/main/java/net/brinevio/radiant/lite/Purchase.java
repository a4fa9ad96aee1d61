/*
 * Parses one purchase from JSON, keeping product id, order id, purchase time and token; other
 * fields are read and dropped.
 */
package net.brinevio.radiant.lite;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private String productId;
    private String orderId;
    private String token;
    private long purchaseTime;

    public Purchase(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        productId = json.optString("productId");
        orderId = json.optString("orderId");
        json.optString("packageName");
        purchaseTime = json.optLong("purchaseTime");
        json.optInt("purchaseState");
        json.optString("developerPayload");
        // Missing strings become empty and the time becomes 0. The token falls back to
        // purchaseToken when there is no token key.
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public final String getProductId() {
        return productId;
    }

    public final String getOrderId() {
        return orderId;
    }

    public final long getPurchaseTime() {
        return purchaseTime;
    }

    public final String getToken() {
        return token;
    }
}
