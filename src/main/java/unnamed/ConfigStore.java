/*
 * Stores one JSON string under a single key in the shared preferences file named by
 * StoreCatalog.PREFS_NAME; handle writes it and getValues reads it back as a one-element list.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Keeps the reminder config JSON (defaultconfiguration.php: is_service_enabled, total_in_day,
 * time_rollout) that the splash got, for the reminder alarm.
 */
public class ConfigStore {
    private static final String KEY = "config_json";
    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        prefs = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A null response (the fetch failed) keeps what was stored before. */
    public void handle(String response) {
        if (response != null) {
            // apply writes to disk in the background, while the new value is readable at once.
            prefs.edit().putString(KEY, response).apply();
        }
    }

    /** One entry: the stored JSON, or "" when none was stored yet (the readers then use defaults). */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<String>();
        values.add(prefs.getString(KEY, ""));
        return values;
    }
}
