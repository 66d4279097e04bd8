package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteRecord implements ViewTyped {
    /**
     * One formatter is shared by every record; SimpleDateFormat is not synchronized, so
     * getFormattedDate must not run on several threads at once.
     */
    private static final SimpleDateFormat DATE_FORMAT;
    public static final String[] COLUMNS;
    private String content;
    private long date;
    private long id;
    private String name;
    private String notes;
    private String summary;

    static {
        DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
        // Order must match fromCursor: 0 is _id, 1 date, 2 name, 3 content. notes and summary have
        // no column and are never read from or written to the database here.
        COLUMNS = new String[]{"_id", "date", "name", "content"};
    }

    @Override
    public int getViewType() {
        return 0;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDate() {
        return this.date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameDecoded(String encoded, String key) {
        this.name = decodeText(encoded, key);
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentDecoded(String encoded, String key) {
        this.content = decodeText(encoded, key);
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setNotesDecoded(String encoded, String key) {
        this.notes = decodeTextAlt(encoded, key);
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setSummaryDecoded(String encoded, String key) {
        this.summary = decodeTextAlt(encoded, key);
    }

    private static String decodeText(String encoded, String key) {
        return encoded;
    }

    private static String decodeTextAlt(String encoded, String key) {
        return encoded;
    }

    public String getFormattedDate() {
        // date holds milliseconds since the epoch and is shown as day-month-year in the default
        // time zone.
        return DATE_FORMAT.format(new Date(this.date));
    }

    public static NoteRecord fromCursor(Cursor c) {
        NoteRecord rc = new NoteRecord();
        rc.id = c.getInt(0);
        rc.date = c.getLong(1);
        rc.name = c.getString(2);
        rc.content = c.getString(3);
        return rc;
    }

    /**
     * Copies every field, including notes and summary, which fromCursor never fills.
     */
    public static NoteRecord copy(NoteRecord sourceRecord) {
        NoteRecord rc = new NoteRecord();
        rc.id = sourceRecord.id;
        rc.name = sourceRecord.name;
        rc.content = sourceRecord.content;
        rc.notes = sourceRecord.notes;
        rc.summary = sourceRecord.summary;
        rc.date = sourceRecord.date;
        return rc;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // _id is never written, so the database assigns it. A null or empty name or content is
        // written as NULL, the column default, so an update clears the old value.
        values.put("date", Long.valueOf(this.date));
        values.put("name", this.name != null && this.name.length() > 0 ? this.name : null);
        values.put("content", this.content != null && this.content.length() > 0 ? this.content : null);
        return values;
    }
}
