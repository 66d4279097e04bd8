// Stand-in for the analytics SDK's start hook (not to be had): it records nothing.
package unnamed;

import android.app.Activity;

public class AppLauncher {
    public static void launch(Activity activity, AppLaunchOptions options, AppLaunchListener listener) {
    }

    public static void init(Activity activity, AppLaunchCallback callback, AppLaunchListener listener) {
    }
}
