/*
 * Starts camera apps for photos and videos and reads their results. startImageCapture picks a
 * writable directory, names a timestamped .png file there and asks the camera to write to it; the
 * file is kept in a static field that resolveCaptureResult returns when the result arrives.
 * startVideoCapture clears that field and gives no output location, so its result comes from the
 * returned intent. Both flows share the field, so a new capture replaces the file of an earlier
 * one.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class MediaCaptureHelper {
    private static File outputFile;

    public static String startVideoCapture(final Activity activity) {
        outputFile = null;

        Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The capture is started only when some app handles the intent; the method returns null in
        // both cases.
        if (intentVideo.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intentVideo, 2508878);
        }
        return null;
    }

    public static String startImageCapture(final Activity activity) {
        final String FILE_EXT = ".png";
        final int requestCode = 2508874;
        final String intentAction = MediaStore.ACTION_IMAGE_CAPTURE;
        final String directoryType = Environment.DIRECTORY_PICTURES;

        startCapture(activity, FILE_EXT, directoryType, intentAction, requestCode);
        // The path is returned so the caller can pass it back as outputPath when the static field
        // is null.
        return outputFile != null ? outputFile.getAbsolutePath() : null;
    }

    private static void startCapture(final Activity activity,
                                     final String fileExt, final String directoryType,
                                     final String intentAction, final int requestCode) {
        final String fileName = "timelockphotos" + System.currentTimeMillis() + fileExt;
        File baseDir = Environment.getExternalStoragePublicDirectory(directoryType);
        // The public directory is used only when it exists and storage is mounted or its state is
        // unknown; otherwise the app's external files directory, then the data directory, is used.
        if (baseDir == null
                || (Environment.getExternalStorageState() != null &&
                !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            baseDir = activity.getExternalFilesDir(directoryType);
            if (baseDir == null) {
                baseDir = Environment.getDataDirectory();
            }
        }

        outputFile = new File(baseDir, fileName);

        Intent intentCapture = new Intent(intentAction);
        Uri outputUri = Uri.fromFile(outputFile);
        intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        activity.startActivityForResult(intentCapture, requestCode);
    }

    public static Object resolveCaptureResult(int requestCode, int resultCode, Intent data,
                                                     BaseActivity activity, final String outputPath) {

        Object result = null;
        // Only RESULT_OK for the two capture request codes gives a result, chosen in order: the
        // static file, the outputPath argument, the EXTRA_OUTPUT extra, then the intent's data
        // Uri.
        if (resultCode == Activity.RESULT_OK
                && (requestCode == 2508874
                || requestCode == 2508878)) {
            if (outputFile != null) {
                result = outputFile;
            } else if (outputPath != null) {
                result = new File(outputPath);
            } else {
                if (data.getExtras() != null) {
                    result = data.getExtras().get(MediaStore.EXTRA_OUTPUT);
                    if (result != null) {
                        return result;
                    }
                }
                result = data.getData();
                return result;
            }
        }
        return result;
    }
}
