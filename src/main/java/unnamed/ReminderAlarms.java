/*
 * Keeps one reminder time, and optionally an action, in StoreCatalog's preferences, and arms a
 * single RTC_WAKEUP alarm from them. setAlarm and schedule only write the values. startAlarm, also
 * reached through register, reads them and builds the broadcast to ReminderReceiver. Because the
 * request code and intent never change between calls, arming again replaces the earlier alarm.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalletor.timelockphotos.ReminderReceiver;

import java.util.Calendar;

/**
 * The promo reminder alarm: one AlarmManager broadcast to ReminderReceiver. The time is stored
 * first (setAlarm/schedule), then the alarm is armed at it (startAlarm/register); arming again
 * replaces the pending alarm.
 */
public class ReminderAlarms {

    /**
     * Fixed request code. Every startAlarm builds an equal PendingIntent, so FLAG_UPDATE_CURRENT
     * reuses it.
     */
    public static final int REQUEST_CODE = 2601;
    private static final String KEY_TIME = "reminder_alarm_time";
    private static final String KEY_ACTION = "reminder_alarm_action";

    /**
     * Changes only the time. An action stored earlier by schedule stays in use.
     */
    public static void setAlarm(Context context, long timeMillis) {
        prefs(context).edit().putLong(KEY_TIME, timeMillis).apply();
    }

    /** Stores the alarm at the start of the given hour (month 0-based, as Calendar) for the action. */
    public static void schedule(Context context, int year, int month, int day, int hour, String action) {
        Calendar time = Calendar.getInstance();
        // clear wipes the current time first, so minutes, seconds and milliseconds are all zero.
        // Example: hour 9 gives 09:00:00.000 in the default time zone.
        time.clear();
        time.set(year, month, day, hour, 0, 0);
        prefs(context).edit().putLong(KEY_TIME, time.getTimeInMillis()).putString(KEY_ACTION, action).apply();
    }

    public static void register(Context context) {
        startAlarm(context);
    }

    /** Arms the alarm at the stored time; nothing is armed if no time was stored. */
    public static void startAlarm(Context context) {
        SharedPreferences prefs = prefs(context);
        long time = prefs.getLong(KEY_TIME, -1);
        // A missing time reads as -1, and any negative stored value is treated as unset.
        if (time < 0) {
            return;
        }
        Intent intent = new Intent(context, ReminderReceiver.class);
        // Uses StoreCatalog.ALARM_ACTION when schedule never stored an action.
        intent.setAction(prefs.getString(KEY_ACTION, StoreCatalog.ALARM_ACTION));
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On newer Android versions set is inexact, so delivery may come somewhat after the stored
        // time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
