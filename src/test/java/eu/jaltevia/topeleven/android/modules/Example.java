package eu.jaltevia.topeleven.android.modules;

import static eu.jaltevia.common.android.BillingHost.awaitMessage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayBillingStandIn;

import eu.jaltevia.common.android.BillingHost;
import eu.jaltevia.common.android.CallbackExecutor;
import eu.jaltevia.common.android.GoogleBillingController;
import eu.jaltevia.common.android.utils.DeepLinkController;

import gameserver.VerificationServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: Robolectric plays Android and the Play Store, this class plays the engine's scripts.
 * Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Android launches the game for a link, as from a mail campaign.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop/offers?offer=42&utm_source=mail&utm_campaign=winter"));
        // setup() drives the activity through create, start and resume, so it has handled the link
        // before the next line reads utm_source from its "preferences" file.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, link).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + "; saved utm_source="
                + activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("utm_source", null));

        // The Play Store's billing service and the game's verification server.
        PlayBillingStandIn billing = BillingHost.installBillingService(RuntimeEnvironment.getApplication());
        VerificationServerStandIn server = new VerificationServerStandIn(billing.publicKey());

        // The engine's scripts.
        DeepLinkController deepLinks = DeepLinkController.getInstance();
        // With no SCREEN_KEY extra, the path is host plus path, "shop/offers", and offer is the
        // query value "42". The string concatenation reads the path first, and that read uses it
        // up.
        System.out.println("Deep link: " + deepLinks.getActivationPath() + ", offer=" + deepLinks.getActivationParam("offer"));
        CallbackExecutor.CallCSharpCallback("cb1");
        CallbackExecutor.CallCSharpCallback("cb2", "done");
        GoogleBillingController billingController = GoogleBillingController.getInstance();
        billingController.setVerificationAddress(activity, server.address("/verify"));
        billingController.setProductIds(new String[] {"coins_100", "coins_500", "gems_unsold"});
        billingController.setApplicationVersion(1);
        billingController.setLocationCode(activity, "RS");
        billingController.startSetup(activity);
        awaitMessage("GoogleAgent.PricesFound");
        billingController.purchase("coins_100", "tp1", 1, "0.99", "EUR", 2);

        // The purchase screen opened; nothing pays, so Android hands back a cancelled result.
        ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
        // The purchase started the PendingIntent from getBuyIntent, and its intent carries the sku
        // extra; peek leaves it on Robolectric's list of started activities.
        System.out.println("Purchase screen opened for " + screen.intent.getStringExtra("sku"));
        // Delivers RESULT_CANCELED with no data to the activity's onActivityResult, as if the user
        // had backed out. A paid result would carry the Intent that PlayBillingStandIn.pay
        // returns.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);

        billingController.signalShutDown();
        // stop(0) closes the HTTP server at once, without waiting for exchanges still in progress.
        server.stop();
        System.out.println("The engine got:");
        for (String message : BillingHost.unityMessages()) {
            System.out.println("  " + message);
        }
    }
}
