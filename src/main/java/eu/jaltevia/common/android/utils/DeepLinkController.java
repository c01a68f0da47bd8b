/*
 * Reads deep-link data from the launcher activity's intent: a route taken from a SCREEN_KEY extra
 * or from the data URI's host plus path, and named query parameters of that URI. The route is
 * handed out once per intent, tracked by a boolean extra stored on the intent itself, while
 * parameters can be read repeatedly.
 */
package eu.jaltevia.common.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.androidnative.gms.utils.AnUtility;

public class DeepLinkController {

    public static final String DEEPLINK_CONSUMED_KEY = "DEEPLINK_CONSUMED_KEY";
	
    private static DeepLinkController instance = new DeepLinkController();

    public static DeepLinkController getInstance() {
		return instance;
	}

    public String getActivationPath() {
        String deepLinkPath = "";
        Activity activity = AnUtility.GetLauncherActivity();
        Intent intent = activity.getIntent();

        boolean deepLinkConsumed = intent.getBooleanExtra(DEEPLINK_CONSUMED_KEY, false);
        if (!deepLinkConsumed) {
            // Marked before the route is read, so a second call on the same intent returns an
            // empty string.
            intent.putExtra(DEEPLINK_CONSUMED_KEY, true);

            String screenParam = intent.getStringExtra("SCREEN_KEY");
            if (screenParam != null && !screenParam.isEmpty()) {
                deepLinkPath = screenParam;
            } else {
                Uri openUri = intent.getData();
                if (openUri != null) {
                    String host = openUri.getHost();
                    String path = openUri.getPath();
                    if (host != null) {
                        deepLinkPath = host;
                        if (path != null) {
                            deepLinkPath += path;
                        }
                    }
                }
            }
        }
        return deepLinkPath;
    }

    public String getActivationParam(String paramName) {
        String paramValue = "";
        Activity activity = AnUtility.GetLauncherActivity();
        Intent intent = activity.getIntent();
        Uri urlParam = intent.getData();
        if (urlParam != null) {
            paramValue = urlParam.getQueryParameter(paramName);
        }
        // Uri.getQueryParameter returns null for an absent key, so this maps that case to an empty
        // string.
        if (paramValue == null) {
            paramValue = "";
        }
        return paramValue;
    }
}
