/*
 * Reads and writes Setting rows in the settings table through SettingsDbHelper. loadAll returns
 * every row keyed by name, and saveAll writes back only the names listed by getColumns, updating
 * rows that already have an id and inserting those still at -1, then storing the new row id in the
 * Setting. open does nothing and close closes the helper. getColumns returns null here, so saveAll
 * writes nothing unless a subclass lists names.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Hashtable;

public class SettingsStore implements ActionComponent {
    SQLiteOpenHelper helper;

    public SettingsStore(Context c) {
        helper = new SettingsDbHelper(c);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {
        helper.close();
    }

    /**
     * Lists setting names, not table columns, that saveAll looks up in its map.
     */
    protected String[] getColumns() {
        return null;
    }

    public Hashtable<String, Setting> loadAll() {
        Hashtable<String, Setting> data = new Hashtable<String, Setting>();
        SQLiteDatabase db = helper.getReadableDatabase();

        String columns[] = SettingsDbHelper.COLUMNS;
        String query = SQLiteQueryBuilder.buildQueryString(false,
                "settings", columns, null, null, null, null, null);
        Cursor cursor = db.rawQuery(query, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs; a repeated name keeps the later row.
        for (cursor.moveToFirst(); !cursor.isAfterLast();
             cursor.moveToNext()) {
            Setting setting = new Setting();
            setting.id = cursor.getInt(0);
            setting.name = cursor.getString(1);
            setting.value = cursor.getString(2);
            data.put(setting.name, setting);
        }
        db.close();
        return data;
    }

    public void saveAll(Hashtable<String, Setting> data) {
        if (data == null || data.isEmpty() || data.size() <= 0) return;

        final String[] cols = getColumns();
        if (cols == null || cols.length <= 0) return;
        ArrayList<Setting> updList = new ArrayList<Setting>();
        ArrayList<Setting> insList = new ArrayList<Setting>();
        for (String col : cols) {
            Setting entity = data.get(col);
            if (entity != null) {
                // An id of -1, the Setting default, marks an entry that has no row yet.
                if (entity.id >= 0) {
                    updList.add(entity);
                } else {
                    insList.add(entity);
                }
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            for (int i = 0; i < updList.size(); ++i) {
                Setting entity = updList.get(i);
                db.update("settings", entity.toContentValues(),
                        SettingsDbHelper.COLUMNS[0] + "=" + entity.id, null);
            }
            for (int i = 0; i < insList.size(); ++i) {
                Setting entity = insList.get(i);
                // The value column is NOT NULL, so a Setting with a null value is not inserted:
                // insert returns -1 and the id stays -1.
                long resultId = db.insert("settings", null,
                        entity.toContentValues());
                if (resultId >= 0) {
                    entity.id = (int) resultId;
                }
            }
        } catch (Exception ex) {
            // a failed update aborts the save
        } finally {
            db.close();
        }
    }

    /**
     * One row of the settings table; id stays -1 until saveAll inserts it.
     */
    public static class Setting {
        public int id = -1;
        public String name = null;
        public String value = null;

        public Setting() { }

        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put(SettingsDbHelper.COLUMNS[1], name);
            cv.put(SettingsDbHelper.COLUMNS[2], value);
            return cv;
        }
    }
}
