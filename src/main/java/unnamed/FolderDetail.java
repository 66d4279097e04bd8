/*
 * Extends a folder row with in-memory content: records as a list and indexed by id, labels,
 * subfolders and a timestamp. The lists and the map are created on first get and the same instance
 * is returned afterwards, so callers fill them in place.
 */
package unnamed;

import com.jalletor.timelockphotos.TimeLockApplication;

import java.util.ArrayList;
import java.util.Hashtable;

public class FolderDetail extends Folder {
    public long timestamp;
    private ArrayList<TimeLockApplication.ContentRecord> items;
    private Hashtable<Integer, TimeLockApplication.ContentRecord> itemsById;
    private ArrayList<TimeLockApplication.ListItem> labels;
    private ArrayList<Folder> subFolders;

    public Hashtable<Integer, TimeLockApplication.ContentRecord> getItemsById() {
        if (this.itemsById == null) {
            this.itemsById = new Hashtable();
        }
        return this.itemsById;
    }

    public ArrayList<TimeLockApplication.ContentRecord> getItems() {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        return this.items;
    }

    public ArrayList<TimeLockApplication.ListItem> getLabels() {
        // Unlike the other collections this one is not created on demand and stays null until
        // setLabels is called.
        return this.labels;
    }

    public void setLabels(ArrayList<TimeLockApplication.ListItem> labels) {
        this.labels = labels;
    }

    public ArrayList<Folder> getSubFolders() {
        if (this.subFolders == null) {
            this.subFolders = new ArrayList();
        }
        return this.subFolders;
    }

    public static FolderDetail fromFolder(Folder subFolder) {
        // Only id, name and folder are copied; the collections start empty and timestamp at 0.
        FolderDetail folder = new FolderDetail();
        folder.setId(subFolder.getId());
        folder.setName(subFolder.getName());
        folder.setFolder(subFolder.getFolder());
        return folder;
    }
}
