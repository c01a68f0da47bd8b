/*
 * UnitySendMessage here reaches no script, unlike Unity's, which invokes the method on the named
 * GameObject.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: it only keeps the current activity and logs each
 * message meant for the engine's scripts under the tag "Unity", as "GameObject.Method message".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
