/*
 * Creates the SQLite database "mbs.db" at version 1 with one settings table of id, name and text
 * value, and exposes its column names for SettingsStore. onUpgrade does nothing, so a version
 * change leaves the table as it is.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDbHelper extends SQLiteOpenHelper {

    /**
     * This order matches the cursor indices 0, 1 and 2 that SettingsStore.loadAll reads.
     */
    public final static String[] COLUMNS = {"_id", "name", "value"};

    public SettingsDbHelper(Context context) {
        super(context, "mbs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String DATABASE_CREATE = "create table "
                + "settings"+
                "(" + "_id integer primary key autoincrement, "
                + "name text not null,"
                + "value text not null" + ");";
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
