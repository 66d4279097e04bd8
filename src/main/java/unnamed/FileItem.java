/*
 * Holds one item to import, with its kind, path, date, id and target folder, and round-trips it
 * through JSON under the "ii_" keys. assignSource fills the path from whichever source object it
 * is given and reports what kind of source that was. toString yields the JSON form that
 * fromJsonString reads back.
 */
package unnamed;

import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

import unnamed.MediaPicker.PickedMedia;

public class FileItem
{
    public int type;
    public String path;
    public long date;
    public long id;
    public int folder;
    
    /**
     * Returns 0 for a File, 1 for a Uri, 2 for a PickedMedia and -1 for a plain String. Any other
     * object, null included, leaves path unchanged and also returns 0, the same code as a File.
     * type and folder are set in every case.
     */
    public int assignSource(Object obj, int type, int folder)
    {
        int sourceKind = 0;
        
        this.folder = folder;
        this.type = type;
        
        if (obj instanceof File)
        {
            sourceKind = 0;
            setFile((File)obj);
        }
        else if (obj instanceof Uri)
        {
            sourceKind = 1;
            setUri((Uri)obj);
        }
        else if (obj instanceof PickedMedia)
        {
            sourceKind = 2;
            setShared((PickedMedia)obj);
        }
        else if (obj instanceof String)
        {
            sourceKind = -1;
            path = (String)obj;
        }
        
        return sourceKind;
    }
    
    public void setFile(File file)
    {
        path = file.getAbsolutePath();
    }
    
    public void setUri(Uri uri)
    {
        path = uri.toString();
    }
    
    /**
     * Only a PickedMedia source sets id and date; the other setters change just the path.
     */
    public void setShared(PickedMedia media)
    {
        id = media.id;
        path = media.path;
        date = media.date;
    }
    
    /**
     * Malformed JSON is ignored, which leaves every field as it was.
     */
    public void fromJsonString(String data)
    {
        try
        {
            readJson(new JSONObject(data));
        }
        catch (Exception e) {}
    }
    
    /**
     * Each key is read on its own, so a missing or ill-typed key keeps that field's current value
     * while the others still load.
     */
    public void readJson(JSONObject data)
    {
        try
        { type = data.getInt("ii_type"); }
        catch (Exception e) {}
        
        try
        { path = data.getString("ii_path"); }
        catch (Exception e) {}
        
        try
        { date = data.getLong("ii_date"); }
        catch (Exception e) {}
        
        try
        { id = data.getLong("ii_id"); }
        catch (Exception e) {}
        
        try
        { folder = data.getInt("ii_folder"); }
        catch (Exception e) {}
    }
    
    @Override
    public String toString()
    {
        return toJsonString();
    }
    
    public String toJsonString()
    {
        return toJson().toString();
    }
    
    public JSONObject toJson()
    {
        // Each put is guarded separately. A null path makes JSONObject.put drop the "ii_path" key
        // instead of storing it.
        JSONObject data = new JSONObject();
        
        try
        { data.put("ii_type", type); }
        catch (Exception e) {}
        
        try
        { data.put("ii_path", path); }
        catch (Exception e) {}
        
        try
        { data.put("ii_date", date); }
        catch (Exception e) {}
        
        try
        { data.put("ii_id", id); }
        catch (Exception e) {}
        
        try
        { data.put("ii_folder", folder); }
        catch (Exception e) {}
        
        return data;
    }
}
