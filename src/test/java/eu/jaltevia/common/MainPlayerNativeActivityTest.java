/*
 * Robolectric tests of the splash activity's lifecycle: it becomes the engine's current activity,
 * saves UTM parameters from its launch or relaunch intent on resume, sets the visible flag on
 * resume and clears it on pause, and clears notifications. They also check that activity results
 * reach every listener of the shared dispatcher. The tests drive the activity with
 * ActivityController and read the results back from the SharedPreferences file named
 * "preferences".
 */
package eu.jaltevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.androidnative.gms.utils.AnUtility;
import com.unity3d.player.UnityPlayer;

import eu.jaltevia.common.android.utils.DeepLinkController;
import eu.jaltevia.common.android.utils.UtmUtil;
import eu.jaltevia.topeleven.android.modules.SplashScreenActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerNativeActivityTest {
	/**
	 * A VIEW intent whose data URI carries the query string that UtmUtil reads.
	 */
	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	@Test
	public void startMakesTheActivityTheEnginesCurrentActivity() {
		// After start, the engine's static current activity must be this activity.
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).create().start().resume().get();
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void resumeSavesUtmParametersShowsTheAppAndCancelsNotificationsPauseHidesIt() {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before launch must be gone after resume.
		notifications.notify(7, new Notification());
		// setup() runs create, start, postCreate, resume and visible, so the checks below see the
		// state after the first resume.
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class,
				link("game://shop/offers?utm_source=mail&utm_medium=email&utm_campaign=winter&utm_term=coins&utm_content=banner")).setup();

		assertEquals("mail", preferences().getString("utm_source", null));
		assertEquals("email", preferences().getString("utm_medium", null));
		assertEquals("winter", preferences().getString("utm_campaign", null));
		assertEquals("coins", preferences().getString("utm_term", null));
		assertEquals("banner", preferences().getString("utm_content", null));
		assertTrue(AnUtility.isAppVisible);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// Pausing must clear the visible flag that resume set.
		controller.pause();
		assertFalse(AnUtility.isAppVisible);
	}

	@Test
	public void relaunchIntentIsSavedAtTheNextResumeAndReadByDeepLinks() {
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class,
				link("game://shop?utm_source=mail&utm_medium=email")).setup();
		Intent relaunch = link("game://club/transfers?utm_source=push");

		// Pause, newIntent and resume act like the running activity being opened again by a new
		// link. The new URI must be saved at this resume and must become getIntent.
		controller.pause().newIntent(relaunch).resume();

		assertSame(relaunch, controller.get().getIntent());
		assertEquals("push", preferences().getString("utm_source", null));
		// utm_medium is not in the new link, so it keeps the value from the first launch while
		// utm_source is overwritten.
		assertEquals("email", preferences().getString("utm_medium", null));
		// The deep-link controller must report the host and path of the relaunch URI.
		assertEquals("club/transfers", DeepLinkController.getInstance().getActivationPath());
	}

	@Test
	public void anIntentWithoutUriChangesNoStoredUtmParameter() {
		preferences().edit().putString("utm_source", "mail").apply();
		// Called directly: an intent without data returns before an editor is opened.
		UtmUtil.saveUtmParameters(preferences(), new Intent());
		assertEquals("mail", preferences().getString("utm_source", null));
	}

	@Test
	public void activityResultsReachEverySubscribedListener() {
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		final List<Object> first = new ArrayList<Object>(), second = new ArrayList<Object>();
		// The dispatcher is a singleton with no unsubscribe, so these listeners stay registered
		// after this test.
		ActivityEventDispatcher.getInstance().subscribeForActivityEvents((requestCode, resultCode, data) -> first.add(requestCode + "/" + resultCode + "/" + data));
		ActivityEventsListener listener = (requestCode, resultCode, data) -> second.add(requestCode + "/" + resultCode + "/" + data);
		ActivityEventDispatcher.getInstance().subscribeForActivityEvents(listener);
		// Subscribing the same listener object twice must still deliver only once, which the equal
		// lists below check.
		ActivityEventDispatcher.getInstance().subscribeForActivityEvents(listener);
		Intent data = new Intent("result");

		// -1 is Activity.RESULT_OK. The activity must pass the result on to the dispatcher.
		activity.onActivityResult(42, -1, data);

		// Each listener records "requestCode/resultCode/data" once, here "42/-1/" followed by the
		// intent's toString.
		assertEquals(List.of("42/-1/" + data), first);
		assertEquals(first, second);
	}
}
