/*
 * A single-method callback, so a listener can be written as a lambda, as the tests do.
 */
package eu.jaltevia.common;

import android.content.Intent;

/**
 * Receives the activity results that {@link ActivityEventDispatcher} hands on.
 */
public interface ActivityEventsListener {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
