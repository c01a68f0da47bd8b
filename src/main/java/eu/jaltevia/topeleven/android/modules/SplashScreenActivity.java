/*
 * Inherits all behaviour from MainPlayerNativeActivity unchanged, adding no members.
 */
package eu.jaltevia.topeleven.android.modules;

import eu.jaltevia.common.MainPlayerNativeActivity;

public class SplashScreenActivity extends MainPlayerNativeActivity {
}
