/*
 * Launches pickers for videos and gallery media and turns their results into arrays. pickVideo
 * uses the system content picker, allowing several items from KitKat on, while pickMedia opens a
 * library gallery activity that returns parallel arrays of paths, dates and ids. resolvePickResult
 * tells the two apart by request code: 2508870 yields PickedMedia objects and any other code
 * yields Uris. queryMediaDate reads the date-taken value for one content Uri.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.luminous.pick.CustomGalleryActivity;

public class MediaPicker {
    /**
     * One gallery pick, filled from the same index of the path, date and id arrays.
     */
    public static class PickedMedia {
        public long id;
        public long date;
        public String path;

        public PickedMedia() {
        }


    }

    /**
     * Both branches use request code 2508872, so resolvePickResult treats their results the same
     * way.
     */
    public static void pickVideo(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("video/*");
            activity.startActivityForResult(it, 2508872);
        } else {
            pickVideoMultiple(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void pickVideoMultiple(final Activity activity) {
        final Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        it.setType("video/*");
        activity.startActivityForResult(it, 2508872);
    }

    public static void pickMedia(final Activity activity) {
        Intent intent = new Intent("luminous.ACTION_MULTIPLE_PICK", null,
                activity, CustomGalleryActivity.class);
        activity.startActivityForResult(intent, 2508870);
    }

    public static Object[] resolvePickResult(int requestCode, int resultCode, Intent data,
                                                  BaseActivity activity) {
        Object[] pickedItems = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 2508870) {
                String[] allPath = data.getStringArrayExtra("all_path");
                long[] dateTaken = data.getLongArrayExtra("all_date");
                long[] ids = data.getLongArrayExtra("all_id");
                // Ids and dates are read by the path array's index, so both must hold at least as
                // many entries; a null or empty path array leaves the result null.
                if (allPath != null && allPath.length > 0) {
                    final PickedMedia[] items = new PickedMedia[allPath.length];
                    for (int i = 0; i < items.length; ++i) {
                        PickedMedia item = new PickedMedia();
                        item.id = ids[i];
                        item.date = dateTaken[i];
                        item.path = allPath[i];
                        items[i] = item;
                    }
                    pickedItems = items;
                }

            } else {
                // Any other request code with RESULT_OK yields a one-element Uri array. The
                // element is null when the intent has no data.
                // A multiple pick (EXTRA_ALLOW_MULTIPLE) comes back as ClipData.
                if (data.getData() == null && data.getClipData() != null
                        && data.getClipData().getItemCount() > 0) {
                    pickedItems = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < pickedItems.length; i++)
                        pickedItems[i] = data.getClipData().getItemAt(i).getUri();
                    return pickedItems;
                }
                pickedItems = new Uri[1];
                pickedItems[0] = data.getData();
            }
        }
        return pickedItems;
    }

    public static long queryMediaDate(final Context c, final Uri mediaUri) {
        // Both constants are the same "datetaken" column name, so reading queryFields[0] serves
        // images and videos alike.
        String[] queryFields = new String[] {
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Video.VideoColumns.DATE_TAKEN
        };
        Cursor cursor = null;
        ContentResolver cr = c.getContentResolver();
        try {
            cursor = cr.query(mediaUri, queryFields, null, null, null);
            if (cursor != null) {
                // No cursor or no rows gives 0; the finally block closes the cursor even when the
                // query throws.
                if (cursor.moveToFirst()) {
                    java.util.Date date = new java.util.Date(
                            cursor.getLong(cursor.getColumnIndex(queryFields[0])));
                    return date.getTime();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
}
