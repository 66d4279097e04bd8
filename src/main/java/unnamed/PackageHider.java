/*
 * Stores one integer per package name in a private SharedPreferences file and answers lock queries
 * from it. Writes are committed at once, and reads go straight to the same file.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the app lock's state of each package: 1 locked, 0 unlocked, in a preferences file of
 * its own.
 */
public class PackageHider {

    private final SharedPreferences store;

    public PackageHider(Context context) {
        store = context.getSharedPreferences("locked_packages", Context.MODE_PRIVATE);
    }

    public void updateLockState(String packageName, int state) {
        store.edit().putInt(packageName, state).commit();
    }

    public boolean isLocked(String packageName) {
        // A package that was never stored reads as 0, so it counts as unlocked.
        return store.getInt(packageName, 0) == 1;
    }

    public ArrayList<String> getLockedPackages() {
        ArrayList<String> locked = new ArrayList<String>();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Only values that equal the Integer 1 are listed. Entries stored as 0, or of any
            // other type, are skipped.
            if (Integer.valueOf(1).equals(entry.getValue())) {
                locked.add(entry.getKey());
            }
        }
        return locked;
    }
}
