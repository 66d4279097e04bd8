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
    private String title;
    private String text;

    static {
        DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
        // Order must match fromCursor: 0 is _id, 1 date, 2 name, 3 content. title and text have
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

    public void setNameEncoded(String plain, String key) {
        this.name = encodeText(plain, key);
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentEncoded(String plain, String key) {
        this.content = encodeText(plain, key);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleDecoded(String encoded, String key) {
        this.title = decodeText(encoded, key);
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextDecoded(String encoded, String key) {
        this.text = decodeText(encoded, key);
    }

    private static String encodeText(String plain, String key) {
        return plain;
    }

    private static String decodeText(String encoded, String key) {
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
     * Copies every field, including title and text, which fromCursor never fills.
     */
    public static NoteRecord copy(NoteRecord sourceRecord) {
        NoteRecord rc = new NoteRecord();
        rc.id = sourceRecord.id;
        rc.name = sourceRecord.name;
        rc.content = sourceRecord.content;
        rc.title = sourceRecord.title;
        rc.text = sourceRecord.text;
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
