/*
 * Test helpers for the billing tests. One registers a billing service object with Robolectric
 * under the Play Store's bind intent. Others read the engine's messages back from the log tag
 * "Unity" and poll the main looper until a given message appears.
 */
package eu.jaltevia.common.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** The host's part for tests and the example: the Play Store's billing service, and the engine's messages. */
public final class BillingHost {
    /** Installs the billing stand-in as the Play Store's billing service, selling two products. */
    public static PlayBillingStandIn installBillingService(Application application) throws Exception {
        // Prices are given in micros, so 990000 and 4490000 stand for 0.99 and 4.49 EUR.
        PlayBillingStandIn billing = new PlayBillingStandIn(application)
                .sell("coins_100", 990000, "EUR").sell("coins_500", 4490000, "EUR");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The intent must equal the one IabHelper.startSetup binds, or bindService fails and setup
        // reports billing unavailable.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** What UnitySendMessage got so far, as "GameObject.Method message". */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the engine gets a message that starts with prefix; returns its text. */
    public static String awaitMessage(String prefix) throws InterruptedException {
        // Up to 1000 rounds, each idling the main looper and sleeping 10 ms, about ten seconds in
        // all, so worker threads can post their results.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : unityMessages()) {
                // A space must follow the prefix, so "GoogleAgent.PricesFound" matches
                // "GoogleAgent.PricesFound {...}" and the text after that space is returned.
                if (message.startsWith(prefix + " ")) {
                    return message.substring(prefix.length() + 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + prefix + " in " + unityMessages());
    }
}
