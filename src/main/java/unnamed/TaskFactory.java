package unnamed;

import android.content.Context;
import android.content.Intent;

import com.renneza.timelock.pro.android.data.service.BackgroundService;

import org.json.JSONObject;

/**
 * Builds background actions. The "action" value picks the class: 1 for MediaTask, 2 for
 * ReencryptTask, and any other value returns null.
 */
public final class TaskFactory {

    //restored from json
    public static BackgroundService.BackgroundAction fromJson(Context context, JSONObject j) {
        int action = 0;
        BackgroundService.BackgroundAction result = null;
        try {
            // Without a readable "action" key nothing can be rebuilt, so null is returned.
            action = j.getInt("action");
        } catch (Exception ex) {
            return result;
        }
        switch (action) {
            case 1:
                result = new MediaTask(context);
                // A MediaTask is kept even if its restore throws, with whatever fields were read.
                // A ReencryptTask whose restore throws is dropped.
                try {
                    result.restoreFromJson(j);
                } catch (Exception ex) {
                }
                break;
            case 2:
                try {
                    result = new ReencryptTask(context);
                    result.restoreFromJson(j);
                } catch (Exception ex) {
                    return null;
                }
                break;
        }
        return result;
    }

    //restored from intent
    public static BackgroundService.BackgroundAction fromIntent(Context context, Intent it) {
        // A missing "action" extra defaults to 0 and yields null.
        int action = it.getIntExtra("action", 0);
        BackgroundService.BackgroundAction result = null;
        switch (action) {
            case 1:
                result = new MediaTask(context);
                result.restoreFromIntent(it);
                break;
            case 2:
                result = new ReencryptTask(context);
                result.restoreFromIntent(it);
                break;
        }
        return result;
    }

    /**
     * actionSub is not used. MediaTask takes its sub action from the items.
     */
    public static BackgroundService.BackgroundAction createImportTask(Context context, int actionSub, Object[] objs, int type, int targetFolder, boolean external, String passcode, boolean deleteOriginal){
        MediaTask result = new MediaTask(context);
        result.setItems(objs,type,targetFolder,external,passcode,deleteOriginal);
        return result;
    }

    public static BackgroundService.BackgroundAction createImportTaskWithArrays(Context context, int actionSub, Object[] objs, int[] types, int[] folders, boolean external, String passcode, boolean deleteOriginal){
        MediaTask result = new MediaTask(context);
        result.setItemsByArray(objs,types,folders,external,passcode,deleteOriginal);
        return result;
    }

    /**
     * The hands are those of the new passcode, kept for the vault to save when the task ends.
     */
    public static BackgroundService.BackgroundAction createReencryptTask(Context context,int actionSub, String oldPasscode, String newPasscode ,int hourHand,int  minuteHand ){
        ReencryptTask result = new ReencryptTask(context);
        result.setParams(oldPasscode,newPasscode,hourHand,minuteHand);
        return result;
    }
}
