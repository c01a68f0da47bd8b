/*
 * Wraps the billing service's binder calls in listener-based operations. startSetup binds the
 * service and stores it in service only when the service reports v3 support. Every later operation
 * reads the service through requireService, so calling any of them before a successful setup
 * throws. Inventory queries and consumes each run on a new thread and post their listener call to
 * the main looper through mainHandler. A purchase takes two steps: launchPurchaseFlow stores the
 * activity, request code and listener, and handleActivityResult or handleActivityFinish clears
 * them and reports, so only one purchase flow can be open at a time.
 */
package eu.jaltevia.common.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3: setup, inventory query, purchase flow
 * and consume. Listeners are called on the main thread. A call that needs the service before
 * setup has finished, or after {@link #safeDispose()}, throws IllegalStateException.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Codes 0 to 8 are Play's own and index PLAY_DESCRIPTIONS. The negative codes are this
     * helper's own, so getResponseDesc can tell the two kinds apart by sign.
     */
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * This is the only code here that is package-private; the controller test reads it.
     */
    static final int NOT_SET_UP = -1011;

    /** Play's response codes 0 to 8. */
    private static final String[] PLAY_DESCRIPTIONS = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
            "Item not owned"};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Supplies the package name for every billing call and does the binding and unbinding.
     */
    private final Context context;
    /**
     * Bound to the main looper, so listener calls posted from worker threads run on the main
     * thread whatever thread built the helper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that safeDispose unbinds the same connection that startSetup bound.
     */
    private ServiceConnection serviceConnection;
    /** Set once setup has succeeded; null before that and after dispose. */
    private volatile IInAppBillingService service;

    /** The open purchase flow: its activity, request code and listener. */
    private Activity purchaseActivity;
    /**
     * Compared with the request code of later activity results, so results from other screens are
     * left alone.
     */
    private int purchaseRequestCode;
    /**
     * Non-null only while a purchase flow is open. The handlers null it before calling it, so a
     * late or repeated result is ignored.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds "code:text". A Play code indexes the array, so 6 gives "6:Error". The helper's
     * negative codes have fixed texts, and anything else, such as 42 or -1, gives "42:Unknown
     * response code" or "-1:Unknown response code".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < PLAY_DESCRIPTIONS.length) {
            return code + ":" + PLAY_DESCRIPTIONS[code];
        }
        switch (code) {
            case REMOTE_EXCEPTION: return code + ":Remote exception during operation";
            case BAD_RESPONSE: return code + ":Bad response received";
            case VERIFICATION_FAILED: return code + ":Purchase verification failed";
            case SEND_INTENT_FAILED: return code + ":Send intent failed";
            case USER_CANCELLED: return code + ":User cancelled";
            case UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            case NOT_SET_UP: return code + ":Billing helper is not set up";
            default: return code + ":Unknown response code";
        }
    }

    /** Binds the billing service; the listener hears whether it supports in-app billing v3. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A new connection is made on each call. Android delivers its callbacks on the main
        // thread, so the setup listener is called there.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null only for a null binder, and that case is reported like
                // a device without the service.
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (connected == null) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Asks about in-app products at API 3 only. Any non-zero answer fails
                        // setup, and that code reaches the listener unchanged.
                        int response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == OK ? "Setup successful." : "Billing v3 is not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(REMOTE_EXCEPTION, "Remote exception while setting up billing.");
                    }
                }
                // service is set only on success, so after a failed setup every later operation
                // throws IllegalStateException.
                if (result.isSuccess()) {
                    service = connected;
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding was lost, so operations throw until the system reconnects.
                // Reconnecting runs onServiceConnected again, which repeats the support check and
                // calls the setup listener a second time.
                service = null;
            }
        };
        // setPackage makes the intent explicit, so it binds only to the Play Store's package;
        // Android refuses implicit service intents from API 21 on.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService returns false, the listener is told at once on the calling thread
        // instead of through onServiceConnected.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service without throwing; afterwards the helper counts as not set up. */
    public void safeDispose() {
        // Cleared first, so operations started afterwards throw even when unbinding fails.
        service = null;
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unbinding the billing service failed: " + e);
            }
            // Once it is null, a second safeDispose skips the unbind.
            serviceConnection = null;
        }
    }

    /** Reads the owned purchases and, when asked, the details of skus, on a background thread. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Read on the calling thread, so a missing setup throws to the caller and not inside the
        // worker. The worker keeps this binder even if dispose runs meanwhile.
        final IInAppBillingService billing = requireService("queryInventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                result = queryPurchases(billing, inventory);
                // Details are read only when the owned purchases were read without error and skus
                // has entries. Otherwise getSkuDetails on the result returns null for every sku.
                if (result.isSuccess() && querySkuDetails && skus != null && !skus.isEmpty()) {
                    result = querySkuDetails(billing, skus, inventory);
                }
            } catch (RemoteException e) {
                result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Error parsing JSON while refreshing inventory.");
            }
            // Copied into a final local because the posted lambda can only capture effectively
            // final variables.
            final IabResult finalResult = result;
            // The listener always runs on the main thread, on failure too, and always gets a
            // non-null inventory.
            mainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inventory));
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService billing, Inventory inventory) throws RemoteException, JSONException {
        // The null last argument is the continuation token, which asks for the owned list from its
        // start.
        Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != OK) {
            return new IabResult(response, "Error querying owned items.");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists pair up by index, so item i is signed by signatures[i]. Lists of different
        // lengths are treated as a bad answer and not read.
        if (data == null || signatures == null || data.size() != signatures.size()) {
            return new IabResult(BAD_RESPONSE, "getPurchases() answered without purchase data and signatures.");
        }
        for (int i = 0; i < data.size(); i++) {
            // Purchase parses the JSON at once, so one malformed entry throws JSONException and
            // ends the whole query.
            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        }
        return new IabResult(OK, "Owned items read.");
    }

    private IabResult querySkuDetails(IInAppBillingService billing, List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle answer = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = answer.getInt(RESPONSE_CODE);
        ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
        if (response != OK) {
            return new IabResult(response, "Error querying prices of items.");
        }
        if (details == null) {
            return new IabResult(BAD_RESPONSE, "getSkuDetails() answered without DETAILS_LIST.");
        }
        for (String json : details) {
            // Details are keyed by productId, so a product that the store does not sell has no
            // entry, as the test's gems_unsold shows.
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(OK, "Inventory refresh successful.");
    }

    /**
     * Opens Play's purchase screen for sku with requestCode. The result comes through
     * {@link #handleActivityResult}; a failure to open goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Throws before any listener call when setup has not succeeded.
        IInAppBillingService billing = requireService("launchPurchaseFlow");
        IabResult failure;
        try {
            // developerPayload goes to Play unchanged and comes back inside the purchase JSON,
            // where Purchase reads it.
            Bundle answer = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = answer.getInt(RESPONSE_CODE);
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            if (response != OK) {
                failure = new IabResult(response, "Unable to buy item " + sku);
            } else if (buyIntent == null) {
                failure = new IabResult(BAD_RESPONSE, "getBuyIntent() answered without BUY_INTENT.");
            } else {
                // The flow is recorded only once a valid buy intent exists and before the screen
                // starts, so a result that arrives matches this flow.
                purchaseActivity = activity;
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                // The empty fill-in Intent and zero flags leave the buy intent as it is. The
                // outcome arrives later through the activity's onActivityResult.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here skips the immediate failure report; handleActivityResult or
                // handleActivityFinish calls the listener later.
                return;
            }
        } catch (SendIntentException e) {
            purchaseListener = null;
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to open the purchase screen.");
        } catch (RemoteException e) {
            failure = new IabResult(REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        // Every failure path ends here, on the calling thread, with a null purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Ends the open purchase flow with the purchase screen's result; other request codes are ignored. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Read once into a local so the field can be cleared before the listener runs; a listener
        // that starts another purchase from its callback then finds no flow open.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Results with another request code, or with no flow open, return at once, so every
        // activity result can be passed here.
        if (listener == null || requestCode != purchaseRequestCode) {
            return;
        }
        // Cleared before any parsing, so whatever happens below the flow is over and a repeated
        // result is ignored.
        purchaseListener = null;
        purchaseActivity = null;
        Purchase purchase = null;
        IabResult result;
        // Checked in this order: the activity's result code, then whether data exists, then Play's
        // RESPONSE_CODE extra, then the purchase fields.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELLED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode);
        } else if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Purchase result without data.");
        } else {
            // A missing RESPONSE_CODE counts as OK. An OK result that carries RESPONSE_CODE 6, as
            // one test sends, fails with code 6.
            int response = data.getIntExtra(RESPONSE_CODE, OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(BAD_RESPONSE, "Purchase result without purchase data or signature.");
            } else {
                try {
                    // Only parsed here, not verified. Verification happens when the purchase is
                    // consumed.
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        // Runs on the thread that delivered the activity result, and the purchase is non-null only
        // on success.
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * When activity goes away while the purchase screen that it opened with requestCode is still
     * open, closes that screen and ends the flow as cancelled.
     */
    public void handleActivityFinish(Activity activity, int requestCode) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // All three must match, so finishing another activity, or one with another request code,
        // leaves the flow open.
        if (listener == null || activity != purchaseActivity || requestCode != purchaseRequestCode) {
            return;
        }
        purchaseListener = null;
        purchaseActivity = null;
        // Closes the purchase screen that this activity started with requestCode. Any result that
        // screen still delivers finds no open flow and is ignored.
        activity.finishActivity(requestCode);
        listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED, "Purchase screen closed with its activity."), null);
    }

    /** Verifies the purchase with the game's server and, when it is accepted, consumes it. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService billing = requireService("consume");
        new Thread(() -> {
            // The binder call and the verification run on this worker, off the main thread.
            IabResult result = consume(billing, purchase);
            mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final IInAppBillingService billing = requireService("consume");
        // Copied so later changes to the caller's list don't reach the worker. The listener gets
        // this copy, whose order matches results.
        final List<Purchase> toConsume = new ArrayList<Purchase>(purchases);
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase purchase : toConsume) {
                // Each purchase is tried whatever happened to the ones before it, so
                // results.get(i) belongs to toConsume.get(i).
                results.add(consume(billing, purchase));
            }
            mainHandler.post(() -> listener.onConsumeMultiFinished(toConsume, results));
        }).start();
    }

    private IabResult consume(IInAppBillingService billing, Purchase purchase) {
        // Verification comes first, so a purchase that fails it is never consumed. It stays owned,
        // and the next inventory query finds it again.
        if (!Security.verifyV3Purchase(context, purchase.originalJson, purchase.signature)) {
            return new IabResult(VERIFICATION_FAILED, "The server did not verify the purchase of " + purchase.sku);
        }
        try {
            int response = billing.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
            // Play's answer is passed on unchanged; 0 means Play consumed the purchase.
            return new IabResult(response, (response == OK ? "Consumed " : "Error consuming ") + purchase.sku);
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.sku);
        }
    }

    /**
     * Reads the volatile field once, so the null check and the returned binder are the same value
     * even if another thread clears the field.
     */
    private IInAppBillingService requireService(String operation) {
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new IllegalStateException("Billing is not set up, can't " + operation);
        }
        return billing;
    }
}
