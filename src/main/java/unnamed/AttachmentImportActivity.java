/*
 * Queues files shared into the app for import into the attachments folder, after the parent has
 * added intruder photos. It reads a JSON array of file paths from the "attachment" preferences and
 * classifies each by the MIME type of its extension. Photos and videos are appended to the three
 * parallel lists, and anything else is deleted. Once every entry is read, it shows a toast and
 * resets the stored array to empty so the same files are not queued twice.
 */
package unnamed;

import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class AttachmentImportActivity extends FolderActivity {
    @Override
    protected void loadIntruders(ArrayList<File> intruders, ArrayList<Integer> kinds, ArrayList<Integer> folders) {
        super.loadIntruders(intruders, kinds, folders);

        // Any exception jumps past the toast and the reset, so the stored list is left in place.
        try {
            SharedPreferences prefs = getApplication().getSharedPreferences("attachment", MODE_PRIVATE);

            JSONArray array = new JSONArray(prefs.getString("attachments", "[]"));

            // An empty stored array adds nothing and shows no toast.
            if(array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String s = array.getString(i);
                    int kind = getContentKind(s);
                    if (kind == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal()) {
                        kinds.add(TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal());
                    } else if (getContentKind(s) == TimeLockApplication.ContentEntry.ContentKind.Video.ordinal()) {
                        kinds.add(TimeLockApplication.ContentEntry.ContentKind.Video.ordinal());
                    } else {
                        // Neither photo nor video: the vault cannot show it, so the copy is dropped.
                        new File(s).delete();
                        // continue skips the adds below, so the three lists keep the same length
                        // and index alignment that IntruderImportActivity relies on.
                        continue;
                    }
                    // The folder id added below, 2147483644, equals Integer.MAX_VALUE - 3, one of
                    // the special ids FolderActivity refuses to rename or delete.
                    intruders.add(new File(s));
                    // attachments folder id
                    folders.add(2147483644);
                }

                Toast.makeText(this, R.string.attachment_importing, Toast.LENGTH_SHORT).show();
                getApplication().getSharedPreferences("attachment", MODE_PRIVATE).edit().putString("attachments", "[]").commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a ContentKind ordinal or -1. Example: "/sdcard/a.mp4" gives ".mp4", extension "mp4"
     * and type "video/mp4", so Video. A path with no dot, or an extension MimeTypeMap does not
     * know, gives -1.
     */
    private int getContentKind(String url) {
        if (url.lastIndexOf(".") < 0)
            return -1;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            return -1;
        } else if (type.contains("image")) {
            return TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal();
        } else if (type.contains("video")) {
            return TimeLockApplication.ContentEntry.ContentKind.Video.ordinal();
        }
        return -1;
    }
}
