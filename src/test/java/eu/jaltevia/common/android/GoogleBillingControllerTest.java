/*
 * Runs GoogleBillingController end to end against a billing service registered in Robolectric and
 * a local verification server. It checks the messages sent to the engine and what stays owned in
 * the billing service. setUp builds the splash activity and sets three product ids, and tearDown
 * shuts the controller down and stops the server. installPlayAndServer must run before startSetup,
 * or bindService finds no service. Results arrive from worker threads, so the tests wait with
 * awaitMessage or an idle loop before asserting.
 */
package eu.jaltevia.common.android;

import static eu.jaltevia.common.android.BillingHost.awaitMessage;
import static eu.jaltevia.common.android.BillingHost.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import eu.jaltevia.topeleven.android.modules.SplashScreenActivity;

import gameserver.VerificationServerStandIn;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingControllerTest {
    /**
     * The controller is a shared singleton, and signalShutDown in tearDown ends its billing
     * session after each test.
     */
    private final GoogleBillingController controller = GoogleBillingController.getInstance();
    private Activity activity;
    private PlayBillingStandIn billing;
    private VerificationServerStandIn server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // gems_unsold is requested but not sold, so its price must be missing from PricesFound.
        controller.setProductIds(new String[] {"coins_100", "coins_500", "gems_unsold"});
    }

    @After
    public void tearDown() {
        // After shutdown a purchase fails at once, as the last purchase test shows.
        controller.signalShutDown();
        if (server != null) {
            server.stop();
        }
    }

    private void installPlayAndServer() throws Exception {
        billing = BillingHost.installBillingService(RuntimeEnvironment.getApplication());
        server = new VerificationServerStandIn(billing.publicKey());
        // Both verification addresses point at the local server: /verify for ordinary purchases
        // and /verify2 for deal purchases.
        controller.setVerificationAddress(activity, server.address("/verify"));
        controller.setVerificationV2Address(activity, server.address("/verify2"));
    }

    private void setUpBilling() throws Exception {
        installPlayAndServer();
        controller.startSetup(activity);
        // Waiting for PricesFound makes sure setup and its inventory query have finished before a
        // purchase starts.
        awaitMessage("GoogleAgent.PricesFound");
    }

    /** Starts a purchase and returns the purchase screen's intent that it opened. */
    private Intent openPurchaseScreen(String extraJson) {
        // tp1, platform 2 and the fields of extraJson end up in the developer payload, as the
        // paid-purchase test checks.
        controller.purchase("coins_100", "tp1", 1, "0.99", "EUR", 2, extraJson);
        ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
        // The purchase screen must be opened with request code 123.
        assertEquals(123, screen.requestCode);
        return screen.intent;
    }

    private int count(String message) {
        // Counts only entries that are exactly equal, so count("GoogleAgent.PurchaseFailed ")
        // matches a failure sent with an empty message.
        return Collections.frequency(unityMessages(), message);
    }

    @Test
    public void settingsAreStoredAndGivenBack() {
        controller.setVerificationAddress(activity, "http://127.0.0.1:1/v1");
        controller.setVerificationV2Address(activity, "http://127.0.0.1:1/v2");
        controller.setLocationCode(activity, "RS");
        controller.setApplicationVersion(5);
        assertEquals("http://127.0.0.1:1/v1", controller.getVerificationAddress(activity));
        assertEquals("http://127.0.0.1:1/v2", controller.getVerificationV2Address(activity));
        // Country and version come back as query fragments that each start with &.
        assertEquals("&custom_country=RS", controller.getCountryCodeParam(activity));
        assertEquals("&application_version=5", controller.getApplicationVersionParam());
    }

    @Test
    public void setupSendsThePricesOfSoldProductsOnly() throws Exception {
        setUpBilling();
        JSONObject prices = new JSONObject(awaitMessage("GoogleAgent.PricesFound"));
        // Two entries, not three, because the unsold product has no price.
        assertEquals(2, prices.length());
        JSONObject coins = prices.getJSONObject("coins_500");
        // 4490000 micros give the price text "4.49 EUR" and priceDouble "4.49".
        assertEquals("4.49 EUR", coins.getString("price"));
        assertEquals("4.49", coins.getString("priceDouble"));
        assertEquals("EUR", coins.getString("priceCurrency"));
        assertTrue(prices.has("coins_100"));
    }

    @Test
    public void setupWithoutBillingServiceSendsNoPrices() throws Exception {
        // No billing service is registered here, so bindService fails and setup ends without any
        // message to the engine.
        controller.startSetup(activity);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void purchaseLeftFromAnEarlierSessionIsVerifiedAndConsumedAtSetup() throws Exception {
        installPlayAndServer();
        // Paid before setup, as if left over from an earlier session. Setup's inventory query must
        // find, verify and consume it.
        billing.pay("coins_500", "{\"tpId\":\"old\"}");
        controller.startSetup(activity);
        assertEquals("{\"tpId\":\"old\"}", awaitMessage("GoogleAgent.PurchaseSuccessful"));
        awaitMessage("GoogleAgent.PricesFound");
        // An empty owned list shows the purchase was consumed.
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void paidPurchaseIsVerifiedWithItsParametersConsumedAndReported() throws Exception {
        setUpBilling();
        // The country and version set here must appear in the verification form below.
        controller.setLocationCode(activity, "RS");
        controller.setApplicationVersion(7);
        Intent screen = openPurchaseScreen("{\"price\":\"1.99\",\"offer\":\"x\"}");
        String payload = screen.getStringExtra("developerPayload");
        // The payload is JSON that joins tpId, the fields of the extra JSON and custom_platform.
        JSONObject developerData = new JSONObject(payload);
        assertEquals("tp1", developerData.getString("tpId"));
        assertEquals("1.99", developerData.getString("price"));
        assertEquals("x", developerData.getString("offer"));
        assertEquals(2, developerData.getInt("custom_platform"));

        // pay records the purchase as owned and returns the intent that the purchase screen would
        // deliver.
        Intent paid = billing.pay("coins_100", payload);
        // receiveResult hands the result to the activity, which must pass it on to the controller.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, paid);

        assertEquals(payload, awaitMessage("GoogleAgent.PurchaseSuccessful"));
        Map<String, String> form = server.lastForm();
        // The form sent to /verify holds the purchase data and signature exactly as Play gave
        // them, plus the country, the version and the Android release.
        assertEquals("/verify", form.get("path"));
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), form.get("data"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), form.get("sig"));
        assertEquals("RS", form.get("custom_country"));
        assertEquals("7", form.get("application_version"));
        assertEquals(Build.VERSION.RELEASE, form.get("android_version"));
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void dealPurchasesAreVerifiedAtTheSecondAddress() throws Exception {
        setUpBilling();
        Intent screen = openPurchaseScreen("{\"dealId\":\"d1\"}");
        // Extra JSON with a dealId sends verification to the second address.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, billing.pay("coins_100", screen.getStringExtra("developerPayload")));
        awaitMessage("GoogleAgent.PurchaseSuccessful");
        assertEquals("/verify2", server.lastForm().get("path"));
    }

    @Test
    public void purchaseRefusedOrNotVerifiedIsNotConsumed() throws Exception {
        setUpBilling();
        Intent screen = openPurchaseScreen(null);
        Intent forged = billing.pay("coins_100", screen.getStringExtra("developerPayload"));
        // Replacing tp1 with tp2 changes the signed data, so its signature no longer matches and
        // verification must fail.
        forged.putExtra("INAPP_PURCHASE_DATA", forged.getStringExtra("INAPP_PURCHASE_DATA").replace("tp1", "tp2"));
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, forged);
        awaitMessage("GoogleAgent.PurchaseValidationFailed");

        // An empty verification address must also fail verification instead of consuming the
        // purchase.
        controller.setVerificationAddress(activity, "");
        screen = openPurchaseScreen(null);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, billing.pay("coins_100", screen.getStringExtra("developerPayload")));
        // Waits up to about ten seconds for the second failure, since verification runs on a
        // worker thread.
        for (int i = 0; i < 1000 && count("GoogleAgent.PurchaseValidationFailed ") < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, count("GoogleAgent.PurchaseValidationFailed "));
        // Both rejected purchases stay owned, because consume only runs after verification
        // succeeds.
        assertEquals(2, billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertFalse(unityMessages().toString().contains("PurchaseSuccessful"));
    }

    @Test
    public void unpaidOrBrokenPurchasesFail() throws Exception {
        installPlayAndServer();
        controller.startSetup(activity);
        // Called right after startSetup, before the service connection arrives, so the purchase
        // fails at once.
        controller.purchase("coins_100", "tp1", 1, "0.99", "EUR", 2);
        assertEquals(1, count("GoogleAgent.PurchaseFailed "));
        awaitMessage("GoogleAgent.PricesFound");

        // Extra text that is not JSON fails before any purchase screen opens.
        controller.purchase("coins_100", "tp1", 1, "0.99", "EUR", 2, "{not json");
        assertEquals(2, count("GoogleAgent.PurchaseFailed "));

        // A cancelled purchase screen counts as a failure.
        shadowOf(activity).receiveResult(openPurchaseScreen(null), Activity.RESULT_CANCELED, null);
        assertEquals(3, count("GoogleAgent.PurchaseFailed "));

        Intent screen = openPurchaseScreen(null);
        // RESPONSE_CODE 6 inside an OK result makes Play's error decide the outcome.
        Intent playError = billing.pay("coins_100", screen.getStringExtra("developerPayload")).putExtra("RESPONSE_CODE", 6);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, playError);
        assertEquals(4, count("GoogleAgent.PurchaseFailed "));

        // RESULT_OK without data is also a failure.
        shadowOf(activity).receiveResult(openPurchaseScreen(null), Activity.RESULT_OK, null);
        assertEquals(5, count("GoogleAgent.PurchaseFailed "));
    }

    @Test
    public void finishingTheActivityOrShuttingDownFailsThePurchase() throws Exception {
        setUpBilling();
        openPurchaseScreen(null);
        // The first finish closes the open flow. The second finds no flow, so only one failure is
        // sent.
        controller.handleActivityFinish(activity);
        controller.handleActivityFinish(activity);
        assertEquals(1, count("GoogleAgent.PurchaseFailed "));

        // After shutdown a purchase fails at once instead of opening a screen.
        controller.signalShutDown();
        controller.purchase("coins_100", "tp1", 1, "0.99", "EUR", 2);
        assertEquals(2, count("GoogleAgent.PurchaseFailed "));
    }

    @Test
    public void resultsDescribeTheirCodeAndNoncesAreKnownUntilRemoved() {
        // By these assertions, a result with a blank message carries only the description,
        // "-1011:Billing helper is not set up"; any other message is followed by the description
        // in brackets.
        assertEquals(IabHelper.getResponseDesc(IabHelper.NOT_SET_UP), new IabResult(IabHelper.NOT_SET_UP, " ").message);
        // Code 6 maps to "6:Error", which gives "timeout (response: 6:Error)".
        assertEquals("timeout (response: " + IabHelper.getResponseDesc(6) + ")", new IabResult(6, "timeout").message);
        // -1 is not one of the helper's codes, so it gets the unknown-code text and differs from
        // NOT_SET_UP's text.
        assertFalse(IabHelper.getResponseDesc(IabHelper.NOT_SET_UP).equals(IabHelper.getResponseDesc(-1)));
        assertTrue(IabHelper.getResponseDesc(42).contains("42"));

        // Security knows each nonce it issues until removeNonce drops it.
        long nonce = Security.generateNonce();
        assertTrue(Security.isNonceKnown(nonce));
        Security.removeNonce(nonce);
        assertFalse(Security.isNonceKnown(nonce));
    }
}
