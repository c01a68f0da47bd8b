/*
 * Forwards native callbacks to Unity by sending a message to one fixed C# method on one fixed
 * object. Any data is appended to the callback id after a "$" separator.
 */
package eu.jaltevia.common.android;

import com.unity3d.player.UnityPlayer;

public final class CallbackExecutor {
	private final static String CSharpMethodName = "ExecuteByNativeCode";
	private final static String CSharpClassName = "Jaltevia.Util.UnityLib.NUnityProxy";
	
	public static void CallCSharpCallback(String callbackID){
		UnityPlayer.UnitySendMessage(CSharpClassName, CSharpMethodName, callbackID);
	}
	public static void CallCSharpCallback(String callbackID, String data){
		UnityPlayer.UnitySendMessage(CSharpClassName, CSharpMethodName, callbackID + "$" + data);
	}
}
