/*
 * Launches SplashScreenActivity under Robolectric with an intent and then reads the
 * DeepLinkController singleton, so both tests depend on the activity passing its intent to that
 * singleton during setup. A non-empty SCREEN_KEY extra takes the place of the link's host and
 * path, and the path is handed out only once.
 */
package eu.jaltevia.common.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import eu.jaltevia.topeleven.android.modules.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkControllerTest {
    private static void launch(Intent intent) {
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
    }

    @Test
    public void activationPathIsTheScreenExtraElseHostAndPathOnceAnIntent() {
        DeepLinkController deepLinks = DeepLinkController.getInstance();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop/offers")).putExtra("SCREEN_KEY", "Inbox"));
        assertEquals("Inbox", deepLinks.getActivationPath());
        // No new launch happened in between, so an empty string here means the first read used up
        // the activation path.
        assertEquals("", deepLinks.getActivationPath());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop/offers")).putExtra("SCREEN_KEY", ""));
        // An empty SCREEN_KEY counts as absent, so host "shop" and path "/offers" join to
        // "shop/offers".
        assertEquals("shop/offers", deepLinks.getActivationPath());
    }

    @Test
    public void activationParamIsTheQueryValueOrEmpty() {
        DeepLinkController deepLinks = DeepLinkController.getInstance();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop?offer=42")));
        assertEquals("42", deepLinks.getActivationParam("offer"));
        assertEquals("", deepLinks.getActivationParam("missing"));

        // ACTION_MAIN carries no data Uri, and "42" from the earlier link must not survive: each
        // launch replaces what the controller holds.
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("", deepLinks.getActivationParam("offer"));
    }
}
