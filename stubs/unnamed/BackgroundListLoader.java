// Stand-in for the online lock-background catalogue, whose server can't be had: it returns no items, so the chooser's failure path runs.
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BackgroundListLoader {

    public BackgroundListLoader(Activity activity, String category, final BackgroundListListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadFailed();
            }
        });
    }
}
