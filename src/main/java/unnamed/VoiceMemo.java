/*
 * Holds one voice memo row and converts it to and from the voicememo table.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceMemo implements ViewTyped {

	/**
	 * Order matters: fromCursor reads these columns by index 0 to 3.
	 */
	public static final String[] COLUMNS = {"_id", "date", "name", "path"};

	private long recordId;
	private long date;
	private String name;
	private String path;
	/**
	 * title is not in COLUMNS or toContentValues, so it is never stored or loaded.
	 */
	private String title;
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

	@Override
	public int getViewType() {
		return 0;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String formatDate() {
		// date holds epoch milliseconds, formatted as day-month-year in the default time zone with
		// one shared formatter.
		return DATE_FORMAT.format(new Date(this.date));
	}
	
	public static VoiceMemo fromCursor(Cursor cursor){
		VoiceMemo note = new VoiceMemo();
		note.setRecordId(cursor.getInt(0));
		note.setDate(cursor.getLong(1));
		note.setName(cursor.getString(2));
		note.setPath(cursor.getString(3));
		return note;
	}
	
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();		
		// _id is left out so the database assigns it on insert.
		values.put("date", this.date);
		values.put("name", this.name);
		values.put("path", this.path);
		return values;
	}
}
