/*
 * Takes one still photo through the old Camera API and hands the saved JPEG file to a
 * CameraCompat.Callback. startPreview opens the camera, starts the preview and asks for a picture
 * in one go. The camera is released by stop from the picture callback or from the error path. The
 * camera field is the only state, and it is null whenever no camera is held.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * android.hardware.Camera below Lollipop: opens the front camera (or the first one), shows the
 * preview on the holder if one is given, takes one still and reports the saved JPEG file.
 */
@SuppressWarnings("deprecation")
public class LegacyCamera {
    private Camera camera;

    public void startPreview(final Activity activity, final SurfaceHolder previewHolder, final CameraCompat.Callback callback) {
        try {
            camera = Camera.open(findFrontCamera());
            if (previewHolder != null)
                camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
            // The JPEG callback is the third argument; the shutter and raw callbacks are null. The
            // camera is released inside it, after the file is written.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    try {
                        File file = CameraCompat.createPhotoFile(activity);
                        FileOutputStream out = new FileOutputStream(file);
                        // A null JPEG buffer still produces an empty file, which is reported
                        // through onSaved.
                        out.write(data == null ? new byte[0] : data);
                        out.close();
                        if (callback != null)
                            callback.onSaved(file);
                    } catch (Exception ex) {
                        if (callback != null)
                            callback.onError();
                    }
                    // Runs after both success and error, so every shot ends with the camera
                    // released.
                    stop();
                }
            });
        } catch (Exception ex) {
            // The camera is released before the error is reported, including a camera that was
            // opened but failed later.
            stop();
            if (callback != null)
                callback.onError();
        }
    }

    /**
     * Returns the first front-facing index, or 0 when no camera is front-facing.
     */
    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        return 0;
    }

    /**
     * Does nothing once camera is null. A failing stopPreview is ignored so that release still
     * runs.
     */
    public void stop() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
            }
            camera.release();
            camera = null;
        }
    }
}
