/*
 * Parses the purchase JSON once into final fields while keeping the exact string and its
 * signature, because a signature is checked against the exact text that was signed.
 */
package eu.jaltevia.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its purchase JSON and the signature of
 * that JSON, both kept for verification.
 */
public class Purchase {
    public final String sku;
    public final String packageName;
    public final String developerPayload;
    public final String token;
    public final String originalJson;
    public final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for a missing key, so these four fields are never null.
        this.sku = o.optString("productId");
        this.packageName = o.optString("packageName");
        this.developerPayload = o.optString("developerPayload");
        this.token = o.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }
}
