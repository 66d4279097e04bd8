/*
 * Posts a short toast through runOnUiThread, so it can be called from a worker thread; when called
 * on the UI thread itself, the toast is shown at once.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a short message on the UI thread of the given screen.
 */
public class ToastHelper {

	public static void show(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
