/*
 * Keeps a SQLite table of package names in a database file on external storage, at a path that is
 * the same in every app. open() must come first because it creates the folder, the file and the
 * table. Until then, query returns null and insert and remove do nothing. close() puts the store
 * back into that unopened state, so open can be called again.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * The table of the publisher's apps installed on this device (pkg_name), kept on shared storage so
 * that each of the apps sees the others: each app adds itself, rows of uninstalled apps are
 * dropped. Until open() succeeds (no shared storage) the table reads as empty and writes do
 * nothing.
 */
public class AppRecordStore {
    static final String FOLDER = ".appsrecords";
    static final String FILE = "apps.db";
    static final String TABLE = "apps";

    SQLiteDatabase db;

    private static File getFile() {
        return new File(new File(Environment.getExternalStorageDirectory(), FOLDER), FILE);
    }

    public void open() throws Exception {
        File file = getFile();
        // SQLite does not create missing directories, so the folder is made first; if the file
        // still cannot be opened, openOrCreateDatabase throws.
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // "if not exists" means a repeated open, by this app or another, leaves an existing table
        // and its rows alone.
        db.execSQL("create table if not exists " + TABLE
                + " (_id integer primary key autoincrement, pkg_name text not null)");
    }

    public Cursor query() {
        if (db == null) {
            return null;
        }
        // Rows come back in _id order, which with autoincrement is the order they were inserted;
        // the caller must close the cursor.
        return db.query(TABLE, new String[]{"_id", "pkg_name"}, null, null, null, null, "_id");
    }

    public void insert(String pkgName) {
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("pkg_name", pkgName);
        // pkg_name has no unique constraint, so inserting a name already present adds a second
        // row.
        db.insert(TABLE, null, values);
    }

    public void remove(String pkgName) {
        if (db == null) {
            return;
        }
        // Deletes every row with that name, duplicates included; an absent name deletes nothing.
        db.delete(TABLE, "pkg_name = ?", new String[]{pkgName});
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
