/*
 * Checks that CallbackExecutor's two callback forms each reach the engine's proxy as one message,
 * with the data joined to the id by a dollar sign.
 */
package eu.jaltevia.common.android;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackExecutorTest {
    @Test
    public void callbacksReachTheEnginesProxyWithIdAndData() {
        CallbackExecutor.CallCSharpCallback("cb7");
        CallbackExecutor.CallCSharpCallback("cb8", "payload");
        // The whole message list is compared, so no other message may be sent during this test.
        assertEquals(List.of("Jaltevia.Util.UnityLib.NUnityProxy.ExecuteByNativeCode cb7",
                "Jaltevia.Util.UnityLib.NUnityProxy.ExecuteByNativeCode cb8$payload"), BillingHost.unityMessages());
    }
}
