/*
 * Holds one vault record and converts it to and from a database row: fromCursor reads columns by
 * position, and toContentValues writes every column except _id. Two fields, decryptedPath and
 * imageFormat, live only in memory. The ContentRecord methods expose the fields to shared code,
 * and some pairs of accessors reach the same field under different names.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalletor.timelockphotos.TimeLockApplication;

public class ContentItem implements TimeLockApplication.ContentRecord {
	/**
	 * fromCursor reads by these indexes, so a query must select the columns in this order. _id is
	 * never written by toContentValues.
	 */
	public static final String[] columns = {"_id", "type", "path", "thumbnail", "date",
										"name", "fileext", "folder", "location"};
    private int id;
    private int type;
    private String path;
    private String thumbnail;
    /**
     * decryptedPath is not a column either, so it is lost across a reload.
     */
    private String decryptedPath;

    private long date;
    private String name;
    private String fileExt;
    private int folder;
    private int location;
    /**
     * imageFormat is not a column: it is neither stored nor loaded and starts at 0 for every new
     * item. getImageFormat returns it.
     */
    protected int imageFormat = 0;

    public void setId(int id) {
        this.id = id;
    }
    /**
     * Returns the same id as getId.
     */
    public int getIdValue() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public void setThumbnail(String path) {
        this.thumbnail = path;
    }

    public void setDate(long date) {
        this.date = date;
    }

	public int getFolder() {
		return folder;
	}

	public void setFolder(int folder) {
		this.folder = folder;
	}

	/**
	 * Writes decryptedPath, not path; setPath writes path, which getFilePath returns.
	 */
	public void setFilePath(String path) {
        this.decryptedPath = path;
    }


	/**
	 * Relies on the column order: a cursor selecting columns in another order may fill the wrong
	 * fields, since every read is by index.
	 */
	public static ContentItem fromCursor(Cursor cursor) {
		ContentItem item = new ContentItem();
		item.id = cursor.getInt(0);
		item.type = cursor.getInt(1);
		item.path = cursor.getString(2);
        item.thumbnail = cursor.getString(3);
		item.date = cursor.getLong(4);
		item.name = cursor.getString(5);
		item.fileExt = cursor.getString(6);
		item.folder = cursor.getInt(7);
		item.location = cursor.getInt(8);
		return item;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Indexing into columns keeps the names in step with fromCursor's positions; index 0, _id,
		// is left to the database.
		values.put(columns[1], type);
		// Null strings are stored as "", so a reloaded item returns "" rather than null.
		values.put(columns[2], path == null ? "" : path);
		values.put(columns[3], thumbnail == null ? "" : thumbnail);
        values.put(columns[4], date);
		values.put(columns[5], name == null ? "" : name);
		values.put(columns[6], fileExt == null ? "" : fileExt);
		values.put(columns[7], folder);
		values.put(columns[8], location);
		return values;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getType() {
		// Returns type, which callers compare with content kind ordinals.
		return type;
	}

	@Override
	public long getTimestamp() {
		return date;
	}
    @Override
    public String getFilePath() {
        return path;
    }
    /**
     * Returns decryptedPath, the value set by setDecryptedPath. The thumbnail column is returned by
     * getThumbnail instead.
     */
    @Override
    public String getDecryptedPath() {
        return decryptedPath;
    }
    @Override
    public String getThumbnail() {
        return thumbnail;
    }

    @Override
    public void setDecryptedPath(String path) {
        // Delegates so that both setters change the same field.
        setFilePath(path);
    }

    @Override
    public int getImageFormat() {
        return imageFormat;
    }

    @Override
    public void setImageFormat(int value) {
        this.imageFormat = value;
    }
}
