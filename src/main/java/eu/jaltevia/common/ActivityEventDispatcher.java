/*
 * Keeps one process-wide dispatcher that hands each activity result to every subscribed listener,
 * in the order they first subscribed. This class has no call that removes a listener, so
 * subscriptions last as long as the process.
 */
package eu.jaltevia.common;

import android.content.Intent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands the main activity's results to every subscribed listener. A listener subscribed more
 * than once is held once.
 */
public final class ActivityEventDispatcher {
	private static ActivityEventDispatcher instance = new ActivityEventDispatcher();

	/**
	 * LinkedHashSet keeps subscription order and ignores a second subscription of the same
	 * listener object.
	 */
	private final Set<ActivityEventsListener> listeners = new LinkedHashSet<ActivityEventsListener>();

	public static ActivityEventDispatcher getInstance() {
		return instance;
	}

	public void subscribeForActivityEvents(ActivityEventsListener listener) {
		listeners.add(listener);
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityEventsListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
