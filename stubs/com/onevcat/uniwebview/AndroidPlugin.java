package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the web-view plug-in's activity, which the game's activity extends. Like the
 * engine's player activity, it makes itself UnityPlayer.currentActivity when created.
 */
public class AndroidPlugin extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
