/*
 * Holds the settings and item list of a batch import and moves them to and from Intent extras and
 * JSON under the same key names. setItems and setItemsByArray fill the list from raw File, Uri or
 * MediaPicker.PickedMedia objects: the first uses one type and folder for every item, the second
 * uses per-item arrays. Each restore rebuilds the list and sets the progress total to its size.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BatchTask extends BaseTask {
    /**
     * subAction picks the import path: 0 for File, 1 for Uri, 2 for picked media. It is first set
     * from the first raw item, then overwritten by each assignSource call.
     */
    public int subAction, fileType;
    protected int folder;
    public boolean deleteOriginal;
    public ArrayList<FileItem> items;
    public String logPath;
    public int errorCount;
    protected boolean externalStorage;
    protected String passcode;
    /**
     * Written as the "action" value in intents and JSON; TaskFactory maps 1 back to a MediaTask.
     */
    protected final int actionCode = 1;

    public BatchTask() {
        super();
    }

    protected ArrayList<FileItem> getItems() {
        if (items == null) {
            items = new ArrayList<FileItem>();
        }
        return items;
    }



    /**
     * types and folders are read at the same index as rawItems, so both must be at least as long.
     * An empty rawItems throws at the index-0 reads. The final subAction is whatever assignSource
     * returns for the last item.
     */
    public void setItemsByArray(Object[] rawItems, int[] types, int[] folders, boolean external, String passcode, boolean deleteOriginal) {
        fileType = types[0];
        if (rawItems[0] instanceof File) {
            subAction = 0;
        } else if (rawItems[0] instanceof Uri) {
            subAction = 1;
        } else if (rawItems[0] instanceof MediaPicker.PickedMedia) {
            subAction = 2;
        }
        // The task-level folder is only the first entry's; each item keeps its own folder, which
        // MediaTask passes on when importing.
        this.folder = folders[0];
        this.externalStorage = external;
        this.passcode = passcode;
        this.deleteOriginal = deleteOriginal;
        // Clearing first makes a repeat call replace the batch rather than append to it.
        getItems().clear();
        for (int i = 0; i < rawItems.length; i++) {
            FileItem item = new FileItem();
            subAction = item.assignSource(rawItems[i], types[i], folders[i]);
            getItems().add(item);
        }

    }

    /**
     * Same as setItemsByArray, but one type and folder apply to every item; an empty array throws
     * at rawItems[0].
     */
    public void setItems(Object[] rawItems, int type, int folder, boolean external, String passcode, boolean deleteOriginal) {
        fileType = type;
        if (rawItems[0] instanceof File) {
            subAction = 0;
        } else if (rawItems[0] instanceof Uri) {
            subAction = 1;
        } else if (rawItems[0] instanceof MediaPicker.PickedMedia) {
            subAction = 2;
        }
        this.folder = folder;
        this.externalStorage = external;
        this.passcode = passcode;
        this.deleteOriginal = deleteOriginal;
        getItems().clear();
        for (Object o : rawItems) {
            FileItem item = new FileItem();
            subAction = item.assignSource(o, type, folder);
            getItems().add(item);
        }

    }

    @Override
    public void saveToIntent(Intent intent) {
        intent.putExtra("action", actionCode);
        intent.putExtra("i_action_sub", subAction);
        intent.putExtra("i_type", fileType);
        intent.putExtra("i_folder", folder);
        intent.putExtra("i_external", externalStorage);
        // The null-to-empty change is made on the field itself, so a later JSON save also writes
        // the empty string.
        if (passcode == null) {
            passcode = "";
        }
        intent.putExtra("i_passcode", passcode);
        intent.putExtra("i_delete", deleteOriginal);
        if (logPath == null) {
            logPath = "";
        }
        intent.putExtra("i_logpath", logPath);
        intent.putExtra("i_errorcount", errorCount);

        // Each item travels as its own JSON string, because the Intent carries a String array, not
        // item objects.
        String[] itemArray = new String[getItems().size()];
        for (int i = 0; i < getItems().size(); i++) {
            itemArray[i] = getItems().get(i).toJsonString();
        }
        intent.putExtra("i_items", itemArray);
    }

    @Override
    public void restoreFromIntent(Intent intent) {
        // The base call resets progress, so the total set at the end is the only progress value
        // rebuilt from the intent.
        super.restoreFromIntent(intent);
        subAction = intent.getIntExtra("i_action_sub", 0);
        fileType = intent.getIntExtra("i_type", 0);
        folder = intent.getIntExtra("i_folder", 0);
        externalStorage = intent.getBooleanExtra("i_external", false);
        passcode = intent.getStringExtra("i_passcode");
        if (passcode == null) {
            passcode = "";
        }
        deleteOriginal = intent.getBooleanExtra("i_delete", false);
        logPath = intent.getStringExtra("i_logpath");
        if (logPath == null) {
            logPath = "";
        }
        errorCount = intent.getIntExtra("i_errorcount", 0);

        String[] itemArray = intent.getStringArrayExtra("i_items");
        getItems().clear();
        if (itemArray != null && itemArray.length > 0) {
            for (String s : itemArray) {
                FileItem item = new FileItem();
                item.fromJsonString(s);
                getItems().add(item);
            }
        }
        getState().listTotal = getItems().size();
    }

    @Override
    protected void saveToJson(JSONObject j) {
        // Each put has its own try, so one failing key does not stop the later ones.
        try {
            j.put("action", actionCode);
        } catch (Exception ex) {
        }
        try {
            j.put("i_action_sub", subAction);
        } catch (Exception ex) {
        }
        try {
            j.put("i_type", fileType);
        } catch (Exception ex) {
        }
        try {
            j.put("i_folder", folder);
        } catch (Exception ex) {
        }
        try {
            j.put("i_external", externalStorage);
        } catch (Exception ex) {
        }
        try {
            j.put("i_passcode", passcode);
        } catch (Exception ex) {
        }
        try {
            j.put("i_delete", deleteOriginal);
        } catch (Exception ex) {
        }
        try {
            j.put("i_logpath", logPath);
        } catch (Exception ex) {
        }
        try {
            j.put("i_errorcount", errorCount);
        } catch (Exception ex) {
        }

        // An item that fails to serialize is left out, so a later restore sees fewer items and a
        // smaller total.
        JSONArray ar = new JSONArray();
        for (int i = 0; i < getItems().size(); i++) {
            try {
                ar.put(getItems().get(i).toJson());
            } catch (Exception ex) {
            }
        }
        try {
            j.put("i_items", ar);
        } catch (Exception ex) {
        }
    }

    @Override
    public void restoreFromJson(JSONObject j) {
        // The base call loads the state's own fields from the same object; only listTotal is
        // overwritten afterwards.
        super.restoreFromJson(j);
        // A missing key leaves the field at its current value, so passcode or logPath can stay
        // null on this path.
        try {
            subAction = j.getInt("i_action_sub");
        } catch (Exception ex) {
        }
        try {
            fileType = j.getInt("i_type");
        } catch (Exception ex) {
        }
        try {
            folder = j.getInt("i_folder");
        } catch (Exception ex) {
        }
        try {
            externalStorage = j.getBoolean("i_external");
        } catch (Exception ex) {
        }
        try {
            passcode = j.getString("i_passcode");
        } catch (Exception ex) {
        }
        try {
            deleteOriginal = j.getBoolean("i_delete");
        } catch (Exception ex) {
        }
        try {
            logPath = j.getString("i_logpath");
        } catch (Exception ex) {

        }
        try {
            errorCount = j.getInt("i_errorcount");
        } catch (Exception ex) {

        }
        getItems().clear();
        try {
            JSONArray ar = j.getJSONArray("i_items");
            for (int i = 0; i < ar.length(); i++) {
                // A bad entry is skipped on its own; the remaining entries still load.
                try {
                    JSONObject jb = ar.getJSONObject(i);
                    FileItem item = new FileItem();
                    item.readJson(jb);
                    getItems().add(item);

                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {

        }
        getState().listTotal = getItems().size();
    }


    @Override
    protected void processItem(int index) {

    }
}
