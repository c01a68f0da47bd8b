package com.androidnative.gms.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for a native plug-in's utilities: whether the app is visible, and the activity that
 * the game runs in.
 */
public class AnUtility {
	public static boolean isAppVisible;

	public static Activity GetLauncherActivity() {
		return UnityPlayer.currentActivity;
	}
}
