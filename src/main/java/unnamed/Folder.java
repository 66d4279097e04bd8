/*
 * Plain row object for the folders table, with conversions from a query cursor and to insert
 * values.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

public class Folder {
    public static final String[] COLUMNS;
    private int folder;
    private int id;
    private String name;

    static {
        COLUMNS = new String[]{"_id", "name", "folder"};
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFolder() {
        return this.folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads by position, so the cursor must be built with COLUMNS in this order: _id, name,
     * folder.
     */
    public static Folder fromCursor(Cursor c) {
        Folder rc = new Folder();
        rc.id = c.getInt(0);
        rc.name = c.getString(1);
        rc.folder = c.getInt(2);
        return rc;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is left out so the database assigns it, and a null name is stored as an empty
        // string.
        values.put("name", this.name == null ? "" : this.name);
        values.put("folder", this.folder);
        return values;
    }
}
