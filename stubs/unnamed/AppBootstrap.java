// Stand-in for the push/analytics SDK's start hook (not to be had): there is no push server.
package unnamed;

import android.content.Context;

public class AppBootstrap {
    public static void init(Context context) {
    }
}
