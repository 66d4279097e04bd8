/*
 * Reads and writes rows of the contents table through one SQLiteOpenHelper per instance. Each data
 * method gets its own database handle from the helper and closes it before returning, so no handle
 * is held between calls, and close() then releases the helper itself. Rows map to ContentItem
 * objects both ways, and insert writes the new row id back into the item.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;

public class ContentsDao implements ActionComponent {
    SQLiteOpenHelper helper;

    public ContentsDao(Context context) {
        this.helper = new SafeDbHelper(context);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        this.helper.close();
    }

    /**
     * itemIndex is the number of rows to skip and itemCount the most to return, newest id first;
     * for example 20 and 10 give LIMIT 20, 10, the 21st to 30th rows by descending _id.
     */
    public ArrayList<ContentItem> queryRange(int itemIndex, int itemCount) {
        ArrayList<ContentItem> items = new ArrayList();
        SQLiteDatabase readable = this.helper.getReadableDatabase();
        String limit = itemIndex + ", " + itemCount;
        Cursor cursor = readable.rawQuery(SQLiteQueryBuilder.buildQueryString(false, "contents", ContentItem.columns, null, null, null, "_id desc", limit), null);
        // On an empty result moveToFirst finds no row, isAfterLast is already true, and an empty
        // list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(ContentItem.fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        readable.close();
        return items;
    }

    public int insert(ContentItem item) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        long nid = database.insert("contents", null, item.toContentValues());
        // insert returns -1 on failure; the item then keeps its old id and -1 is returned.
        if (nid >= 0) {
            item.setId((int) nid);
        } else {
            Log.e("apperror", "###insert record FAILED, don't know why");
        }
        database.close();
        return (int) nid;
    }

    public int delete(ContentItem item) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        int affectedRows = database.delete("contents", "_id=" + item.getIdValue(), null);
        if (affectedRows <= 0) {
            Log.e("apperror", "###delete record FAILED, don't know why? id:" + item.getIdValue());
        }
        database.close();
        return affectedRows;
    }

    public int deleteAll() {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        int affectedRows = database.delete("contents", null, null);
        database.close();
        return affectedRows;
    }

    public int deleteList(ArrayList<ContentItem> records) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        int count = 0;
        // All deletes share one handle but each runs by itself, so rows removed before a failing
        // one stay removed; the total counts only rows actually deleted.
        for (ContentItem record : records) {
            int affectedRows = database.delete("contents", "_id=" + record.getIdValue(), null);
            count += affectedRows;
            if (affectedRows <= 0) {
                Log.e("apperror", "###delete record FAILED, don't know why? id:" + record.getIdValue());
            }
        }
        database.close();
        return count;
    }
}
