/*
 * Carries the settings of a passcode change and writes them to and from Intent extras and JSON
 * under the same keys. The settings are old and new passcode, a log path, an error count and two
 * hand values. Both restores replace missing strings with empty ones and force the progress total
 * to -1 after the base restore. setParams is the only setter, and it fills the passcodes and hands
 * before the first save.
 */
package unnamed;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Settings for re-encrypting with a new passcode. They are saved under action code 2, which
 * TaskFactory turns into a ReencryptTask.
 */
public class PasscodeTask extends BaseTask {
    protected final int actionCode = 2;
    protected String oldPasscode;
    protected String newPasscode;
    protected String logPath;
    public int errorCount;
    public int hourHand;
    public int minuteHand;
    public PasscodeTask() {
        super();
    }


    /**
     * Only these four values are set; logPath and errorCount keep their defaults until a restore
     * fills them.
     */
    public void setParams(String oldP, String newP, int hourH, int minuteH) {
        oldPasscode = oldP;
        newPasscode = newP;
        hourHand = hourH;
        minuteHand = minuteH;
    }

    @Override
    public void saveToIntent(Intent intent) {
        // Strings go in as they are, so a null comes back as null from getStringExtra and is then
        // replaced by an empty string.
        intent.putExtra("action", actionCode);
        intent.putExtra("new_passcode", newPasscode);
        intent.putExtra("old_passcode", oldPasscode);
        intent.putExtra("log_path", logPath);
        intent.putExtra("error_count", errorCount);
        intent.putExtra("hour_hand", hourHand);
        intent.putExtra("minute_hand", minuteHand);
    }

    @Override
    public void restoreFromIntent(Intent intent) {
        // The base call resets progress before any field is read.
        super.restoreFromIntent(intent);
        newPasscode = intent.getStringExtra("new_passcode");
        if (newPasscode == null) {
            newPasscode = "";
        }
        oldPasscode = intent.getStringExtra("old_passcode");
        if (oldPasscode == null) {
            oldPasscode = "";
        }

        logPath = intent.getStringExtra("log_path");
        if (logPath == null) {
            logPath = "";
        }

        errorCount = intent.getIntExtra("error_count", 0);
        hourHand = intent.getIntExtra("hour_hand", 0);
        minuteHand = intent.getIntExtra("minute_hand", 0);
        // -1 marks the total as unknown until ReencryptTask recomputes it from the stores.
        getState().listTotal = -1;
    }

    @Override
    protected void saveToJson(JSONObject j) {
        // JSONObject.put with a null value removes the key. A null passcode or logPath is
        // therefore absent from the JSON, and the restore falls back to an empty string.
        try {
            j.put("action", actionCode);
        } catch (Exception ex) {
        }
        try {
            j.put("new_passcode", newPasscode);
        } catch (Exception ex) {
        }
        try {
            j.put("old_passcode", oldPasscode);
        } catch (Exception ex) {
        }
        try {
            j.put("log_path", logPath);
        } catch (Exception ex) {
        }
        try {
            j.put("error_count", errorCount);
        } catch (Exception ex) {
        }
        try {
            j.put("hour_hand", hourHand);
        } catch (Exception ex) {
        }
        try {
            j.put("minute_hand", minuteHand);
        } catch (Exception ex) {
        }

    }

    @Override
    public void restoreFromJson(JSONObject j) {
        // The base call loads the saved state from the same object; listTotal is then forced to -1
        // at the end regardless of what was saved.
        super.restoreFromJson(j);
        try {
            newPasscode = j.getString("new_passcode");
        } catch (Exception ex) {
        }
        if (newPasscode == null) {
            newPasscode = "";
        }
        try {
            oldPasscode = j.getString("old_passcode");
        } catch (Exception ex) {
        }
        if (oldPasscode == null) {
            oldPasscode = "";
        }
        try {
            logPath = j.getString("log_path");
        } catch (Exception ex) {
        }
        if (logPath == null) {
            logPath = "";
        }
        // A missing int key keeps the current field value, which is zero on a freshly built task.
        try {
            errorCount = j.getInt("error_count");
        } catch (Exception ex) {
        }
        try {
            hourHand = j.getInt("hour_hand");
        } catch (Exception ex) {
        }
        try {
            minuteHand = j.getInt("minute_hand");
        } catch (Exception ex) {
        }
        getState().listTotal = -1;
    }

    /**
     * No per-item work here; ReencryptTask supplies it.
     */
    @Override
    protected void processItem(int index) {

    }
}
