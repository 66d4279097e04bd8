/*
 * Keeps one JSON string under a single key in the StoreCatalog preferences file, and each save
 * overwrites the last. getValues wraps that value in a one-element list.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps the last promoted-apps JSON (apps.php, or the bundled fallback) that the splash got, for
 * the reminder alarm to pick an app from.
 */
public class AppListStore {
    private static final String KEY = "apps_json";
    private final SharedPreferences prefs;

    public AppListStore(Context context) {
        prefs = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveConfig(String json) {
        if (json != null) {
            // A null config is ignored, so a failed fetch keeps the last saved list; apply writes
            // in the background.
            prefs.edit().putString(KEY, json).apply();
        }
    }

    /** One entry: the stored JSON, or "" when none was stored yet. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<String>();
        values.add(prefs.getString(KEY, ""));
        return values;
    }
}
