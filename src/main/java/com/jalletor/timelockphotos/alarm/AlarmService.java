/*
 * Handles each start command and then stops itself, because the schedule lives in AlarmManager as
 * a PendingIntent that restarts this service with RING and the armed time. Every armed time shares
 * one PendingIntent (same component, action and request code 0). Arming therefore replaces the
 * previous alarm, and CANCEL matches it with any date. After each ring the next alarm is the fired
 * time plus one day, so the chain runs until CANCEL.
 */
package com.jalletor.timelockphotos.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import com.jalletor.timelockphotos.ClockActivity;
import com.jalletor.timelockphotos.R;

import java.util.Calendar;

/**
 * The clock's alarm. CREATE arms an AlarmManager alarm at the extra notificationDate (ms), CANCEL
 * disarms it. When it fires (RING) the alarm notification (id 0, which the clock cancels when the
 * alarm is turned off) is posted and the alarm is armed again for the same time the next day.
 */
public class AlarmService extends Service {

    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_CANCEL = "CANCEL";
    public static final String ACTION_RING = "RING";
    public static final String EXTRA_DATE = "notificationDate";

    private static final int NOTIFICATION_ID = 0;
    private static final String CHANNEL_ID = "clock_alarm";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra reads as 0, which CREATE ignores.
            long date = intent.getLongExtra(EXTRA_DATE, 0);
            if (ACTION_CREATE.equals(intent.getAction()) && date > 0) {
                arm(date);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                disarm();
            } else if (ACTION_RING.equals(intent.getAction())) {
                ring(date);
                // The next alarm is set from the scheduled time, not from now, so a late delivery
                // does not shift the daily time; a 07:00 alarm is set again for 07:00 the next
                // day.
                arm(date + AlarmManager.INTERVAL_DAY);
            }
        }
        // START_NOT_STICKY fits because nothing is kept in the service; AlarmManager holds the
        // pending alarm.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists from API 23; older systems get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private PendingIntent ringIntent(long date) {
        Intent i = new Intent(this, AlarmService.class);
        i.setAction(ACTION_RING);
        i.putExtra(EXTRA_DATE, date);
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT overwrites the
        // stored date in the single shared intent.
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
    }

    private void arm(long date) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, set may be delayed or batched by the system, so setExact keeps the
            // alarm on time.
            am.setExact(AlarmManager.RTC_WAKEUP, date, ringIntent(date));
        } else {
            am.set(AlarmManager.RTC_WAKEUP, date, ringIntent(date));
        }
    }

    private void disarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Matching ignores extras, so a date of 0 still finds and cancels the armed alarm.
        am.cancel(ringIntent(0));
    }

    @SuppressWarnings("deprecation")
    private void ring(long date) {
        Calendar cal = Calendar.getInstance();
        // Without a date the current time is used; its hour and minute fill the two numbers of the
        // notification text.
        cal.setTimeInMillis(date > 0 ? date : System.currentTimeMillis());
        Intent open = new Intent(this, ClockActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.clock_alarm_title))
                .setContentText(String.format(getString(R.string.clock_alarm_text),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()));
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setChannel(nm, builder);
        }
        // The fixed id makes a new ring replace the previous notification, and lets it be
        // cancelled by id.
        nm.notify(NOTIFICATION_ID, builder.getNotification());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setChannel(NotificationManager nm, Notification.Builder builder) {
        // Creating the channel on every ring is allowed; a channel that already exists with this
        // id is kept, and only its name is refreshed.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.clock_alarm_title), NotificationManager.IMPORTANCE_HIGH));
        builder.setChannelId(CHANNEL_ID);
    }
}
