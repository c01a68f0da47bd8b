/*
 * Reads one product's JSON. Only a string that is not JSON throws; missing fields give empty
 * strings or nulls.
 */
package eu.jaltevia.common.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing details, from the billing service's JSON. priceDouble and priceCurrency
 * are null when the JSON lacks them.
 */
public class SkuDetails {
    public final String sku;
    public final String price;
    public final Double priceDouble;
    public final String priceCurrency;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.sku = o.optString("productId");
        this.price = o.optString("price");
        // Micros divided by a million: 4490000 becomes 4.49, which the controller test expects
        // back as "4.49".
        this.priceDouble = o.has("price_amount_micros") ? Double.valueOf(o.getLong("price_amount_micros") / 1000000.0) : null;
        this.priceCurrency = o.has("price_currency_code") ? o.getString("price_currency_code") : null;
    }
}
