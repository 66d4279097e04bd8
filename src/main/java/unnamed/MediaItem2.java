package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalletor.timelockphotos.TimeLockApplication;

public class MediaItem2 implements TimeLockApplication.ContentRecord {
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
     * filePath is not a column either, so it is lost across a reload.
     */
    private String filePath;

    private long date;
    private String name;
    private String fileExt;
    private int folder;
    private int location;
    /**
     * state is not a column: it is neither stored nor loaded and starts at 0 for every new item.
     * getFolderId returns it.
     */
    protected int state = 0;

    public void setId(int id) {
        this.id = id;
    }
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

	public void setFilePath(String path) {
        this.filePath = path;
    }


	public static MediaItem2 fromCursor(Cursor cursor) {
		MediaItem2 item = new MediaItem2();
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
	public int getSize() {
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
     * Returns filePath, the value set by setThumbnailPath. The thumbnail column is returned by
     * getMetadataPath instead.
     */
    @Override
    public String getThumbnailPath() {
        return filePath;
    }
    @Override
    public String getMetadataPath() {
        return thumbnail;
    }

    @Override
    public void setThumbnailPath(String path) {
        setFilePath(path);
    }

    @Override
    public int getFolderId() {
        return state;
    }

    @Override
    public void setFolderId(int value) {
        this.state = value;
    }
}
