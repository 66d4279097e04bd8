/*
 * Hands SettingsStore its column names. Each flag's feature number in the class comment is its
 * index in keys, so a new flag must be appended to keep the existing numbers.
 */
package unnamed;

import android.content.Context;

/**
 * The feature flags kept in mbs.db: 0 self-destruction, 1 extra add options, 2 secured folder,
 * 3 notes, 4 spy, 5 iFile, 6 voice memos and attachments.
 */
public class AppFeatures extends SettingsStore {

    public static final String[] keys = {
            "feature_destruction", "feature_add_options", "feature_secured", "feature_notes",
            "feature_spy", "feature_ifile", "feature_voice"
    };

    public AppFeatures(Context c) {
        super(c);
    }

    @Override
    protected String[] getColumns() {
        return keys;
    }
}
