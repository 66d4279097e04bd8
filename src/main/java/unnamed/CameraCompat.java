/*
 * Picks one of two camera backends from the running SDK level and forwards lifecycle and preview
 * calls to it. The constructor builds LegacyCamera below Lollipop and ModernCamera otherwise, so
 * only one field is ever set. Each method repeats the same version test to reach just that one.
 * attach, start and detach act only on the modern path, while stop and startPreview reach both.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.File;

public class CameraCompat {

    public interface Callback {
        void onFrame(byte[] data);

        void onSaved(File file);

        void onError();
    }

    protected LegacyCamera legacyImpl;
    protected ModernCamera modernImpl;

    public CameraCompat () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyImpl = new LegacyCamera();
        } else {
            modernImpl = new ModernCamera();
        }
    }

    public void attach(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modernImpl.attach(activity);
        }
    }

    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modernImpl.start();
        }
    }

    public void detach(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            modernImpl.detach(activity);
        }
    }

    public void stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyImpl.stop();
        } else {
            modernImpl.stop();
        }
    }

    public void startPreview(Activity activity, SurfaceHolder previewHolder, Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyImpl.startPreview(activity, previewHolder, callback);
        } else {
            // The modern backend is given the callback before its preview starts; the legacy one
            // takes it as an argument instead.
            modernImpl.setCallback(callback);
            modernImpl.startPreview();
        }
    }

    /** A new file for a still taken by this app, in its private files dir. */
    static File createPhotoFile(Activity activity) {
        File dir = new File(activity.getFilesDir(), "spy");
        dir.mkdirs();
        // Names come from the millisecond clock, so a reading of 1234 gives spy1234.jpg.
        return new File(dir, "spy" + System.currentTimeMillis() + ".jpg");
    }

}
