/*
 * Takes one still photo through camera2 and hands the saved JPEG file to a CameraCompat.Callback.
 * attach picks a camera id and start opens it. startPreview can come before or after the device is
 * open, because captureWanted carries the request until onOpened. capture builds an ImageReader
 * and a session and sends a single still request. save writes the image and then calls stop. Every
 * callback runs on the main-looper handler. Each failure goes through fail, which releases
 * everything and reports onError, so a new start is needed for every photo.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * camera2 from Lollipop on: attach picks the front camera, start opens it, startPreview takes one
 * still into an ImageReader; the saved JPEG file goes to the callback.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModernCamera {
    Activity activity;
    CameraManager manager;
    String cameraId;
    CameraDevice device;
    CameraCaptureSession session;
    ImageReader reader;
    CameraCompat.Callback callback;
    /**
     * Set by startPreview. onOpened reads it so that a capture asked for before the device was
     * open still happens.
     */
    boolean captureWanted;
    /**
     * Main-looper handler, so all camera2 and ImageReader callbacks, and with them the Callback
     * methods, run on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    public void setCallback(CameraCompat.Callback callback) {
        this.callback = callback;
    }

    public void attach(Activity activity) {
        this.activity = activity;
        manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        cameraId = null;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The first id is kept as a fallback and any front-facing id replaces it. Example:
                // ids "0" (back) and "1" (front) give "1"; a lone back camera "0" gives "0".
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT))
                    cameraId = id;
            }
        } catch (Exception ex) {
            // A failed lookup leaves cameraId null, so a later start reports an error.
            cameraId = null;
        }
    }

    public void start() {
        // Calling start before attach, or on a device with no usable camera, goes straight to
        // fail.
        if (manager == null || cameraId == null) {
            fail();
            return;
        }
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    device = camera;
                    if (captureWanted)
                        capture();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Unlike onError, a disconnect does not call the callback.
                    camera.close();
                    device = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    device = null;
                    fail();
                }
            }, handler);
        } catch (Exception ex) {
            fail();
        }
    }

    public void startPreview() {
        captureWanted = true;
        if (device != null)
            capture();
    }

    private void capture() {
        // Cleared first so that onOpened cannot start a second capture for the same request.
        captureWanted = false;
        try {
            // JPEG when the camera lists it; otherwise RGBA frames, compressed to JPEG on saving.
            int format = PixelFormat.RGBA_8888;
            try {
                StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null && map.isOutputSupportedFor(ImageFormat.JPEG))
                    format = ImageFormat.JPEG;
            } catch (Exception ignore) {
            }
            // A 640x480 reader that holds at most one image, which is enough for a single still.
            reader = ImageReader.newInstance(640, 480, format, 1);
            reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader r) {
                    // acquireLatestImage may return null. save ignores null.
                    save(r.acquireLatestImage());
                }
            }, handler);
            device.createCaptureSession(Arrays.asList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // Kept so that stop can close the session.
                    session = s;
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        builder.addTarget(reader.getSurface());
                        // No capture callback is needed, because the image arrives through the
                        // reader's listener.
                        s.capture(builder.build(), null, handler);
                    } catch (CameraAccessException ex) {
                        fail();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    fail();
                }
            }, handler);
        } catch (Exception ex) {
            fail();
        }
    }

    private void save(Image image) {
        if (image == null)
            return;
        try {
            File file = CameraCompat.createPhotoFile(activity);
            FileOutputStream out = new FileOutputStream(file);
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            if (image.getFormat() == ImageFormat.JPEG) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                out.write(bytes);
            } else {
                // RGBA rows can be padded. The bitmap is made one full row wide so
                // copyPixelsFromBuffer matches the buffer, then cropped to the real width.
                // Example: row stride 2688 with pixel stride 4 gives a 672-pixel bitmap, cropped
                // back to 640.
                int rowPixels = plane.getRowStride() / plane.getPixelStride();
                Bitmap frame = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
                frame.copyPixelsFromBuffer(buffer);
                Bitmap.createBitmap(frame, 0, 0, image.getWidth(), image.getHeight())
                        .compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.close();
            if (callback != null)
                callback.onSaved(file);
        } catch (Exception ex) {
            fail();
        } finally {
            // The image and the camera are released after success or failure alike.
            image.close();
            stop();
        }
    }

    /**
     * Releases the session, device and reader before reporting the error.
     */
    private void fail() {
        stop();
        if (callback != null)
            callback.onError();
    }

    public void detach(Activity activity) {
        stop();
        this.activity = null;
    }

    /**
     * Closes in order session, device, reader. Each field is nulled, so repeated calls from fail,
     * save and detach do nothing the second time.
     */
    public void stop() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
