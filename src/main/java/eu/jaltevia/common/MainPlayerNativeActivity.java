package eu.jaltevia.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.androidnative.gms.utils.AnUtility;
import com.onevcat.uniwebview.AndroidPlugin;

import eu.jaltevia.common.android.utils.UtmUtil;

/**
 * Main Unity activity. Activity results are dispatched to the listeners registered
 * in {@link ActivityEventDispatcher}.
 */

public class MainPlayerNativeActivity extends AndroidPlugin{
	private static final String TAG = MainPlayerNativeActivity.class.getSimpleName();

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first. Then every registered listener gets the same
		// request code, so each listener must ignore codes it did not start.
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "MainPlayerNativeActivity picked onActivityResult. Request: " + requestCode + ", result: " + resultCode);
		//Dispatch event to code that's registered for it. Typically this will be google billing. 
		ActivityEventDispatcher.getInstance().dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// getIntent() returns the intent stored by onNewIntent, so UTM
		// parameters from a relaunch are saved as well as those from the first launch.
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		UtmUtil.saveUtmParameters(preferences, getIntent());
		super.onResume();
		AnUtility.isAppVisible = true; 
		//clears all notifications from notification bar. 
		NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only those from the current session.
		mNotificationManager.cancelAll();
	}
	@Override
	public void onPause() {
	   super.onPause();
	   AnUtility.isAppVisible = false; 
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() keeps returning the launch intent and onResume would read
        // stale UTM data.
        setIntent(intent);
    }
        
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Load the AsyncTask class before the rest of the activity is created
    	try {
			// Class.forName also initializes the class, here on the main thread before
			// super.onCreate. Any failure is ignored, so startup goes on without it.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
		}

		super.onCreate(savedInstanceState);
		Log.d(TAG, "MainPlayerNativeActivity created");
    }
}
