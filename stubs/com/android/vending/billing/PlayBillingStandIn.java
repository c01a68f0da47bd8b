/*
 * Each instance generates a fresh RSA key pair, so its signatures verify only against its own
 * publicKey(), unlike Google Play, which signs with one key fixed for the app.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service (v3), in this process. It sells the
 * products that its creator lists and answers unpaid: nothing is owned, and its purchase screen
 * never pays by itself. Only pay(...), a test's own call, makes a paid purchase, signed with
 * this stand-in's own RSA key.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair key;
    private final Map<String, String> details = new LinkedHashMap<String, String>();
    /** Owned purchases by token: the purchase JSON and its signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    public PlayBillingStandIn(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    public PublicKey publicKey() {
        return key.getPublic();
    }

    public synchronized PlayBillingStandIn sell(String sku, long priceMicros, String currency) throws JSONException {
        String price = String.format(Locale.ROOT, "%.2f %s", priceMicros / 1000000.0, currency);
        details.put(sku, new JSONObject().put("productId", sku).put("price", price)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
        return this;
    }

    /** Pays for sku as the purchase screen would: returns the Intent that the screen hands back. */
    public synchronized Intent pay(String sku, String developerPayload) throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(token, new String[] {data, signature});
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * Answers OK for every API version and type, whereas Google Play answers BILLING_UNAVAILABLE
     * for a version it does not support.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) {
                list.add(details.get(sku));
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!details.containsKey(sku)) {
            return answer(ITEM_UNAVAILABLE);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /**
     * Ignores type and continuationToken, and it leaves out INAPP_PURCHASE_ITEM_LIST and
     * INAPP_CONTINUATION_TOKEN, which Google Play's answer carries.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
