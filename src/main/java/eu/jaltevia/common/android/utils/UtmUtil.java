/*
 * Copies the five UTM query parameters of a launch intent's URI into SharedPreferences. Each key
 * keeps the latest value that was seen for it.
 */
package eu.jaltevia.common.android.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class UtmUtil {
    private static final String[] UTM_KEYS = {"utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content"};

    /**
     * Stores each UTM parameter of the intent's data URI under its own name. A parameter that the
     * URI lacks keeps its stored value; an intent with no URI changes nothing.
     */
    public static void saveUtmParameters(SharedPreferences preferences, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : UTM_KEYS) {
            // getQueryParameter throws UnsupportedOperationException for an opaque URI. A
            // parameter present with no value gives an empty string, and that empty string is
            // stored.
            String value = uri.getQueryParameter(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        editor.apply();
    }
}
