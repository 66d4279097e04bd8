/*
 * Stores a picked photo or video as an encrypted copy plus a small square PNG thumbnail.
 * createTempPaths first names the two output files; then either writeEncryptedFile and
 * generateThumbnail, or a single generateThumbnailWithProgress or generateThumbnailFromStream
 * call, fills them. Photos are decoded in two passes, bounds then subsampled pixels, and cut to a
 * THUMB_SIZE square; videos take a platform frame or thumbnail and are cropped or stretched to the
 * same size. The PrintStream variants print bracketed step markers and ignore print errors, while
 * the AsyncTaskAdapter variants pass numeric markers to reportStep.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ThumbnailHelper {
    /**
     * Side in pixels of every square thumbnail; it is read at each call, so changing it affects
     * later thumbnails. In the path-based video code it also picks the route: up to 96 uses the
     * micro thumbnail, up to 384 center-crops, larger stretches.
     */
    public static int THUMB_SIZE = 100;

    /**
     * true picks the app's external files directory, which can be null when shared storage is
     * unavailable; false picks the internal files directory.
     */
    public static File getStorageDir(Context c, boolean external) {
        return external ? c.getApplicationContext().getExternalFilesDir(null) : c.getApplicationContext().getFilesDir();
    }

    private static Bitmap decodeImageFile(String selectedPath, int width, int height, ActionStatusUpdate updater, PrintStream errLog) {
        if (errLog != null) {
            try {
                errLog.println("[42111]");
            } catch (Exception e) {
            }
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight; decodeFile returns null and allocates
        // no pixels.
        bitmapOptions.inJustDecodeBounds = true;
        if (errLog != null) {
            try {
                errLog.println("[42112]");
            } catch (Exception e2) {
            }
        }
        BitmapFactory.decodeFile(selectedPath, bitmapOptions);
        // The sample size is worked out from those bounds before the real decode, so a large photo
        // is never loaded at full size; an unreadable file makes the second decode return null.
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, height, width);
        bitmapOptions.inJustDecodeBounds = false;
        if (errLog != null) {
            try {
                errLog.println("[42113]");
            } catch (Exception e3) {
            }
        }
        return BitmapFactory.decodeFile(selectedPath, bitmapOptions);
    }

    private static Bitmap decodeImageFileWithProgress(String selectedPath, int width, int height, AsyncTaskAdapter<?, ?> adapter) {
        // Same two-pass decode as decodeImageFile, with markers sent to the adapter instead of a
        // stream.
        adapter.reportStep(42111);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        adapter.reportStep(42112);
        BitmapFactory.decodeFile(selectedPath, bitmapOptions);
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, height, width);
        bitmapOptions.inJustDecodeBounds = false;
        adapter.reportStep(42113);
        return BitmapFactory.decodeFile(selectedPath, bitmapOptions);
    }

    /**
     * Descriptor version of the same two-pass decode; the one descriptor is decoded twice, first
     * for bounds and then for pixels.
     */
    private static Bitmap decodeFileDescriptorWithProgress(FileDescriptor descriptor, int width, int height, AsyncTaskAdapter<?, ?> adapter) {
        adapter.reportStep(42111);
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        adapter.reportStep(42112);
        BitmapFactory.decodeFileDescriptor(descriptor, null, bitmapOptions);
        bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, height, width);
        bitmapOptions.inJustDecodeBounds = false;
        adapter.reportStep(4213);
        return BitmapFactory.decodeFileDescriptor(descriptor, null, bitmapOptions);
    }

    /**
     * Divides each side by its required size, rounds, and keeps the smaller ratio, so both decoded
     * sides stay near or above the request. For a 4000x3000 photo and 100x100: height ratio 30,
     * width ratio 40, sample 30, about 133x100, though the decoder may round a value that is not a
     * power of two down. If either side is already no larger than required, 1 is returned and
     * nothing is subsampled.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight && width > reqWidth) {
            int heightRatio = Math.round(((float) height) / ((float) reqHeight));
            int widthRatio = Math.round(((float) width) / ((float) reqWidth));
            if (heightRatio >= widthRatio) {
                sampleSize = widthRatio;
            } else {
                sampleSize = heightRatio;
            }
        }
        return sampleSize;
    }

    /**
     * Photos reuse the two-pass decode and square crop. Any other kind is treated as video and is
     * handled only from API level GINGERBREAD_MR1 with MediaMetadataRetriever, so on older devices
     * the result is null.
     */
    private static Bitmap createThumbnailFromDescriptor(FileDescriptor fd, int kind, AsyncTaskAdapter<?, ?> updater) {
        Bitmap thumbnail = null;
        if (kind == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal()) {
            updater.reportStep(4211);
            Bitmap rawBitMap = decodeFileDescriptorWithProgress(fd, THUMB_SIZE, THUMB_SIZE, updater);
            updater.reportStep(4212);
            thumbnail = makeSquareThumbnail(rawBitMap);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd);
            // A negative time lets the retriever return any frame it considers representative.
            Bitmap rawVideoBitmap = retriever.getFrameAtTime(-1);
            if (THUMB_SIZE <= 384) {
                // OPTIONS_RECYCLE_INPUT recycles the source bitmap, so only the createScaledBitmap branch
                // recycles it explicitly.
                thumbnail = ThumbnailUtils.extractThumbnail(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            } else {
                // Above 384 the frame is stretched to a square without cropping, so its aspect
                // ratio is not kept, and the source is recycled by hand.
                thumbnail = Bitmap.createScaledBitmap(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, true);
                rawVideoBitmap.recycle();
            }
        }
        return thumbnail;
    }

    /**
     * Path-based variant that logs to errLog; its video branch reads through
     * ThumbnailUtils.createVideoThumbnail rather than a retriever, with no API level check.
     */
    private static Bitmap createThumbnailFromPath(String selectedPath, int kind, ActionStatusUpdate updater, PrintStream errLog) {
        Bitmap thumbnail = null;
        if (kind == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal()) {
            if (errLog != null) {
                try {
                    errLog.println("[4211]");
                } catch (Exception e) {
                }
            }
            Bitmap rawBitMap = decodeImageFile(selectedPath, THUMB_SIZE, THUMB_SIZE, updater, errLog);
            if (errLog != null) {
                try {
                    errLog.println("[4212]");
                } catch (Exception e2) {
                }
            }
            thumbnail = makeSquareThumbnail(rawBitMap);
        } else {
            Bitmap rawVideoBitmap;
            // At 96 or less the micro video thumbnail (MICRO_KIND) is used as is; larger sizes start
            // from the mini thumbnail (MINI_KIND).
            if (THUMB_SIZE <= 96) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(selectedPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                rawVideoBitmap = ThumbnailUtils.createVideoThumbnail(selectedPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (THUMB_SIZE <= 384) {
                    // Between 97 and 384 the mini thumbnail is center-cropped to a square, and the
                    // option recycles the source.
                    thumbnail = ThumbnailUtils.extractThumbnail(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                } else {
                    thumbnail = Bitmap.createScaledBitmap(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, true);
                    rawVideoBitmap.recycle();
                }
            }
        }
        return thumbnail;
    }

    /**
     * Makes the same choices as createThumbnailFromPath, with markers sent to the adapter.
     */
    private static Bitmap createThumbnailFromPathWithProgress(String selectedPath, int kind, AsyncTaskAdapter<?, ?> updater) {
        Bitmap thumbnail = null;
        if (kind == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal()) {
            updater.reportStep(4211);
            Bitmap rawBitMap = decodeImageFileWithProgress(selectedPath, THUMB_SIZE, THUMB_SIZE, updater);
            updater.reportStep(4212);
            thumbnail = makeSquareThumbnail(rawBitMap);
        } else {
            Bitmap rawVideoBitmap;
            if (THUMB_SIZE <= 96) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(selectedPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            } else {
                rawVideoBitmap = ThumbnailUtils.createVideoThumbnail(selectedPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (THUMB_SIZE <= 384) {
                    thumbnail = ThumbnailUtils.extractThumbnail(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                } else {
                    thumbnail = Bitmap.createScaledBitmap(rawVideoBitmap, THUMB_SIZE, THUMB_SIZE, true);
                    rawVideoBitmap.recycle();
                }
            }
        }
        return thumbnail;
    }

    /**
     * The input bitmap is recycled in both branches, so callers must not use it afterwards. A
     * bitmap narrower or shorter than THUMB_SIZE gets a second scaling step so the result is
     * always a full square. A photo that could not be decoded (null) gives null.
     */
    private static Bitmap makeSquareThumbnail(Bitmap rawBitMap) {
        if (rawBitMap == null) return null;
        if (rawBitMap.getWidth() < THUMB_SIZE || rawBitMap.getHeight() < THUMB_SIZE) {
            Bitmap smallBitmap = ThumbnailUtils.extractThumbnail(rawBitMap, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            Bitmap normalBitmap = Bitmap.createScaledBitmap(smallBitmap, THUMB_SIZE, THUMB_SIZE, true);
            smallBitmap.recycle();
            return normalBitmap;
        }
        // A source at least THUMB_SIZE on both sides needs only one center-crop and scale step.
        return ThumbnailUtils.extractThumbnail(rawBitMap, THUMB_SIZE, THUMB_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    private static void saveBitmapAsPng(Bitmap bitmap, String savePath) {
        try {
            // Any failure to open, compress or write is caught below and not passed on, so callers
            // get no signal that the thumbnail file is missing.
            FileOutputStream outputStream = new FileOutputStream(new File(savePath));
            // PNG is lossless, so the quality value 85 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns two paths that share a name taken from the millisecond clock. Index 0 is for the
     * encrypted copy, in external or internal storage as chosen; index 1 is for the thumbnail,
     * always internal, with 3 appended. A clock value of 12345 gives files named 12345 and 123453.
     */
    public static String[] createTempPaths(Context c, boolean external) {
        String[] thumbnailPaths = new String[2];
        String encryptedFileName = Long.toString(System.currentTimeMillis());
        String thumbFileName = encryptedFileName + "3";
        thumbnailPaths[0] = new File(getStorageDir(c, external), encryptedFileName).getAbsolutePath();
        thumbnailPaths[1] = new File(c.getApplicationContext().getFilesDir(), thumbFileName).getAbsolutePath();
        return thumbnailPaths;
    }

    public static void writeEncryptedFile(File selectedFile, int kind, String[] thumbnailPaths, String key, ActionStatusUpdate updater, PrintStream errLog) {
        String encryptedPath = thumbnailPaths[0];
        if (errLog != null) {
            try {
                errLog.println("[41]");
            } catch (Exception e) {
            }
        }
        // Encryption is delegated to FileCopier with the caller's key.
        FileCopier.copyEncryptNew(selectedFile, new File(encryptedPath), key, updater, errLog);
    }

    public static void generateThumbnail(File selectedFile, int kind, String[] thumbnailPaths, ActionStatusUpdate updater, PrintStream errLog) {
        String thumbPath = thumbnailPaths[1];
        if (errLog != null) {
            try {
                errLog.println("[42]");
            } catch (Exception e) {
            }
        }
        // Only paths[1] is used; the thumbnail is built from the original unencrypted file path.
        writePathThumbnail(selectedFile.getPath(), kind, thumbPath, updater, errLog);
    }

    /**
     * Encrypts with the application time key and then builds the thumbnail, both from the original
     * file, reporting step markers to the adapter; the returned array holds the same two paths as
     * the input.
     */
    public static String[] generateThumbnailWithProgress(File selectedFile, int kind, String[] thumbnailPaths, AsyncTaskAdapter<?, ?> adapter) {
        String[] appPaths = new String[]{thumbnailPaths[0], thumbnailPaths[1]};
        appPaths[0] = thumbnailPaths[0];
        adapter.reportStep(41);
        FileCopier.copyEncryptWithProgress(selectedFile, new File(appPaths[0]), TimeLockApplication.getTimeKey(), adapter);
        appPaths[1] = thumbnailPaths[1];
        adapter.reportStep(42);
        writePathThumbnailWithProgress(selectedFile.getPath(), kind, appPaths[1], adapter);
        return appPaths;
    }

    public static String[] generateThumbnailFromStream(FileDescriptor descriptor, FileInputStream fis, int kind, String[] thumbnailPaths, AsyncTaskAdapter<?, ?> adapter) {
        String[] appPaths = new String[]{thumbnailPaths[0], thumbnailPaths[1]};
        appPaths[0] = thumbnailPaths[0];
        adapter.reportStep(41);
        // The encrypted copy is read from fis, while the thumbnail below is read through
        // descriptor; a failing reset is ignored.
        FileCopier.copyEncryptWithProgress(fis, new File(appPaths[0]), TimeLockApplication.getTimeKey(), adapter);
        try {
            fis.reset();
        } catch (Exception e) {
        }
        appPaths[1] = thumbnailPaths[1];
        adapter.reportStep(42);
        writeDescriptorThumbnail(descriptor, kind, appPaths[1], adapter);
        return appPaths;
    }

    private static void writeDescriptorThumbnail(FileDescriptor selectedFile, int kind, String thumbPath, AsyncTaskAdapter<?, ?> adapter) {
        adapter.reportStep(421);
        Bitmap bitmap = createThumbnailFromDescriptor(selectedFile, kind, adapter);
        adapter.reportStep(422);
        // The bitmap is recycled only after compress, which still needs its pixels.
        saveBitmapAsPng(bitmap, thumbPath);
        adapter.reportStep(423);
        bitmap.recycle();
    }

    private static void writePathThumbnail(String selectedPath, int kind, String thumbPath, ActionStatusUpdate updater, PrintStream errLog) {
        if (errLog != null) {
            try {
                errLog.println("[421]");
            } catch (Exception e) {
            }
        }
        Bitmap bitmap = createThumbnailFromPath(selectedPath, kind, updater, errLog);
        // A source that cannot be decoded gets no thumbnail file.
        if (bitmap == null) return;
        if (errLog != null) {
            try {
                errLog.println("[422]");
            } catch (Exception e2) {
            }
        }
        saveBitmapAsPng(bitmap, thumbPath);
        if (errLog != null) {
            try {
                errLog.println("[423]");
            } catch (Exception e3) {
            }
        }
        // Recycling right after saving frees the thumbnail's pixels, since nothing returns the
        // bitmap.
        bitmap.recycle();
    }

    private static void writePathThumbnailWithProgress(String selectedPath, int kind, String thumbPath, AsyncTaskAdapter<?, ?> adapter) {
        adapter.reportStep(421);
        Bitmap bitmap = createThumbnailFromPathWithProgress(selectedPath, kind, adapter);
        adapter.reportStep(422);
        saveBitmapAsPng(bitmap, thumbPath);
        adapter.reportStep(423);
        bitmap.recycle();
    }
}
