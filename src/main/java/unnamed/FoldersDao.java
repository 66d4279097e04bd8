/*
 * Stores and reads rows of the folders table as Folder objects. Each data method gets a handle
 * from this instance's SQLiteOpenHelper and closes it before returning, and close() releases the
 * helper. Queries page through folders in ascending id order, inserts write the assigned id back
 * into the Folder, and rename and the delete methods return affected row counts.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class FoldersDao implements ActionComponent {
    SQLiteOpenHelper helper;

    public FoldersDao(Context context) {
        this.helper = new SafeDbHelper(context);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        this.helper.close();
    }

    public ArrayList<Folder> queryRange(int itemIndex, int itemCount) {
        ArrayList<Folder> items = new ArrayList();
        SQLiteDatabase readable = this.helper.getReadableDatabase();
        // Built as offset, count: itemIndex 0 and itemCount 50 give LIMIT 0, 50, the 50 lowest
        // folder ids.
        String limit = itemIndex + ", " + itemCount;
        Cursor cursor = readable.rawQuery(SQLiteQueryBuilder.buildQueryString(false, "folders", Folder.COLUMNS, null, null, null, "_id asc", limit), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(Folder.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        readable.close();
        return items;
    }

    public int insert(Folder folder) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        long nid = database.insert("folders", null, folder.toContentValues());
        if (nid >= 0) {
            // The row id comes back as a long and is narrowed to int here and in the return value.
            folder.setId((int) nid);
        } else {
            Log.e("apperror", "###insert record FAILED, don't know why");
        }
        database.close();
        return (int) nid;
    }

    public int rename(String newName, int folderId) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", newName);
        // Returns 0 when no folder has that id; a null newName is stored as NULL.
        int affectedRows = db.update("folders", values, "_id=" + folderId, null);
        db.close();
        return affectedRows;
    }

    public int deleteList(ArrayList<Folder> oldFolders) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        int totalResult = 0;
        Iterator<Folder> iterator = oldFolders.iterator();
        // Each folder is deleted by its id in turn on one handle; removed rows are summed, and a
        // folder with no matching row adds 0 and is logged.
        while (iterator.hasNext()) {
            Folder oldFolder = iterator.next();
            int rc = database.delete("folders", "_id=" + oldFolder.getId(), null);
            totalResult += rc;
            if (rc <= 0) {
                Log.e("apperror", "###delete record FAILED, don't know why? id " + oldFolder.getId());
            }
        }
        database.close();
        return totalResult;
    }

    public int deleteAll() {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        int affectedRows = database.delete("folders", null, null);
        database.close();
        return affectedRows;
    }
}
