/*
 * Runs pending imports after every list refresh. onRefreshDone collects files, content kinds and
 * target folder ids into three parallel lists through loadIntruders, which subclasses extend. It
 * then starts one background import with deleteSource set. The loadIntruders here queues the
 * stored intruder photos when the feature setting is on, then empties the stored list.
 */
package unnamed;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.renneza.timelock.pro.android.data.service.BackgroundService;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class IntruderImportActivity extends FileTaskActivity {

    @Override
    protected void onRefreshDone() {
        super.onRefreshDone();

        ArrayList<File> intruders = new ArrayList<>();
        ArrayList<Integer> kinds = new ArrayList<>();
        ArrayList<Integer> folders = new ArrayList<>();

        loadIntruders(intruders, kinds, folders);
        // Nothing pending means no import and no progress dialog.
        if(!intruders.isEmpty()){
            File[] files = new File[intruders.size()];
            int[] photoKinds = new int[kinds.size()];
            int[] folderIds = new int[folders.size()];

            // The loop is bounded by folderIds.length, so every loadIntruders override must add
            // exactly one entry to each list per file.
            for(int i = 0; i < folderIds.length; i++){
                files[i] = intruders.get(i);
                photoKinds[i] = kinds.get(i);
                folderIds[i] = folders.get(i);
            }

            startIntruderTask(files, photoKinds, true, folderIds);
        }
    }

    protected void loadIntruders(ArrayList<File> intruders, ArrayList<Integer> kinds, ArrayList<Integer> folders) {
        // Skipped entirely unless the setting at AppFeatures.keys[4] is on; stored paths stay
        // saved until then.
        if (((TimeLockApplication)getApplication()).getBooleanSetting(AppFeatures.keys[4])) {
            try {
                SharedPreferences prefs = getApplication().getSharedPreferences("intruder", MODE_PRIVATE);

                JSONArray array = new JSONArray(prefs.getString("intruders", "[]"));
                if (array.length() > 0) {
                    // Each entry becomes a Photo for folder 2147483642, which equals
                    // Integer.MAX_VALUE - 5, another special id in FolderActivity.
                    for (int i = 0; i < array.length(); i++) {
                        // intruder photos folder id
                        folders.add(2147483642);
                        kinds.add(TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal());
                        intruders.add(new File(array.getString(i)));
                    }

                    Toast.makeText(this, R.string.safe_importing_spycamera, Toast.LENGTH_SHORT).show();
                    // Reset only after every entry has been read; an exception skips the reset, so
                    // the paths stay stored.
                    getApplication().getSharedPreferences("intruder", MODE_PRIVATE).edit().putString("intruders", "[]").commit();
                }
            } catch (Exception e) {
            }
        }
    }

    protected void startIntruderTask(File[] intruders, int[] kinds, boolean deleteSource, int[] folders){
        BackgroundService.startImportWithArrays(this, intruders, kinds, folders, usesExternalStore(), getPasscode(), deleteSource);

        showAddProgress();
    }
}
