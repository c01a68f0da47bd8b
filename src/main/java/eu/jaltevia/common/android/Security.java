/*
 * Keeps a process-wide set of random nonces and verifies billing purchases against a verification
 * server. verifyV3Purchase URL-encodes the signed data and signature and appends country,
 * application version and OS version parameters taken from GoogleBillingController. It then parses
 * the signed JSON and, only for the PURCHASED state, posts the parameters through verifyOrder to
 * the address stored in preferences. The V2 address is chosen when the developer payload contains
 * "dealId". verifyOrder reads one line of reply and succeeds only when it equals the expected
 * result code.
 */
package eu.jaltevia.common.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: nonce bookkeeping and verification of purchases
 * against the verification server.
 */
public final class Security {
    private static final String TAG = "Security";

    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int CONNECTION_TIMEOUT = 15000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A set of nonces that we've generated but not yet seen returned.  */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /**
     * Compared only with the first line of the reply and must match exactly.
     */
    private static final String VERIFICATION_RESULT_OK = "170";

    /**
     * The IO error value separates network failures from rejection, though verifyV3Purchase turns
     * both into false.
     */
    public enum VerificationStatus
    {
        VALIDATION_OK,
        VALIDATION_IO_ERROR,
        VALIDATION_FAILED,
    };

    /** Generates a nonce (a random number used once). */
    public static long generateNonce() {
        // Adding a repeated value leaves the set unchanged, so the set never holds duplicates.
        long nonce = RANDOM.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    /** Removes the nonce from the list of known, valid nonces (it can only be used once). */
    public static void removeNonce(long nonce) {
        // Removing a nonce that is not in the set does nothing.
        sKnownNonces.remove(nonce);
    }

    private static VerificationStatus verifyOrder(String urlparams, Context context, boolean useBillingAddressV2) {
        // Starts as failed, so any reply other than the expected code, including null at end of
        // stream, counts as failed.
        VerificationStatus validated = VerificationStatus.VALIDATION_FAILED;
        OutputStreamWriter out = null;

        Log.i(TAG, "Used params: "+ urlparams );
        BufferedReader in = null;
        try {
            String verificationAddress = GoogleBillingController.getInstance().getVerificationAddress(context);
            if(useBillingAddressV2) {
                verificationAddress = GoogleBillingController.getInstance().getVerificationV2Address(context);
            }
            // An empty or malformed address throws MalformedURLException, an IOException, and so
            // yields the IO error status.
            URL url = new URL(verificationAddress);
            URLConnection connection = url.openConnection();
            Log.i(TAG, "Connection to our server opened " + GoogleBillingController.getInstance().getVerificationAddress(context));
            // Set some timeouts
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            // Enabling output and writing a body turns the HTTP request into a POST carrying the
            // parameters.
            connection.setDoOutput(true);
            out = new OutputStreamWriter(connection.getOutputStream());
            out.write(urlparams);
            out.flush();
            Log.i(TAG, "Written "+ urlparams  +" to our server opened");
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is read; anything after it is ignored.
            String result = in.readLine();
            Log.i(TAG, "Server response: " + result);
            if (VERIFICATION_RESULT_OK.equals(result))
            {
                validated = VerificationStatus.VALIDATION_OK;
            }
        }
        catch (IOException e){
            validated = VerificationStatus.VALIDATION_IO_ERROR;
            Log.e(TAG, "" + e.getMessage());
        }
        finally
        {
            // Streams are closed even after a failure; close errors are only logged and never
            // change the returned status.
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException e)
            {
                Log.e(TAG, "Error closing stream: " + e.getMessage());
            }
        }

        return validated;
    }

    /**
     * Verifies the purchase data by checking it against the verification server.
     * @param signedData signed data from Google (data field)
     * @param signature signature field in Json response from Google
     * @return true if the purchase is in the purchased state and the server confirmed it, false otherwise
     */
    public static boolean verifyV3Purchase(Context context, String signedData, String signature) {
        // Null data fails at once, without any network call.
        if (signedData == null) {
            Log.e(TAG, "data is null");
            return false;
        }
        Log.i(TAG, "signedData: " + signedData);
        String verificationParams = null;

        try
        {
            // For example, data {"a":1} becomes "data=%7B%22a%22%3A1%7D&sig=" followed by the
            // encoded signature.
            verificationParams = "data=" + URLEncoder.encode(signedData, "UTF-8") + "&sig=" + URLEncoder.encode(signature, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e(TAG, "Error encoding.");
            return false;
        }
        VerificationStatus purchaseValidationOk = VerificationStatus.VALIDATION_FAILED;
        // Appends a fragment such as
        // "&custom_country=PL&application_version=42&android_version=13"; the country part is
        // empty when no code is stored.
        String verificationUrlAddition = GoogleBillingController.getInstance().getCountryCodeParam(context) + GoogleBillingController.getInstance().getApplicationVersionParam() + GoogleBillingController.getInstance().getAndroidVersionParam();
        verificationParams += verificationUrlAddition;
        try {
            JSONObject jElement = new JSONObject(signedData);
            // getInt and getString throw JSONException when the key is missing, so a missing
            // purchaseState or developerPayload makes the method return false.
            int response = jElement.getInt("purchaseState");

            String developerPayload = jElement.getString("developerPayload");
            // Purchases whose payload mentions a deal are verified at the second address
            boolean billingAddressV2 = developerPayload.contains("dealId");
            // States other than PURCHASED skip the server call and return false.
            Util.PurchaseState purchaseState = Util.PurchaseState.valueOf(response);
            if (purchaseState == Util.PurchaseState.PURCHASED)
            {
                purchaseValidationOk = verifyOrder(verificationParams, context, billingAddressV2);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: ", e);
            return false;
        }
        // Both the IO error and a rejected reply return false.
        if(purchaseValidationOk == VerificationStatus.VALIDATION_OK){
            return true;
        } else {
            return false;
        }
    }

    /**
     * A class to hold the verified purchase information.
     */
    public static class VerifiedPurchase {
        /**
         * Holder of purchase fields; each value is assigned once here and is final afterwards.
         */
        public VerifiedPurchase(Util.PurchaseState purchaseState, String notificationId,
                                String productId, String orderId, long purchaseTime,
                                String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
        public final Util.PurchaseState purchaseState;
        public final String notificationId;
        public final String productId;
        public final String orderId;
        public final long purchaseTime;
        public final String developerPayload;
    }
}
