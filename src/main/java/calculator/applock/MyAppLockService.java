/*
 * Polls the foreground package every half second on a Handler while the screen is on and hands it
 * to onForeground, which the accessibility service also calls with its own list. Shared static
 * state drives the decision: lockedPackages is the live list other screens edit, allowedPackage is
 * the app last passed to letThrough, and lockShownFor is the app whose lock was already launched,
 * so the lock starts once per visit rather than on every poll. onStartCommand makes the service
 * foreground and starts HelperService.
 */
package calculator.applock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;
import java.util.Collection;

import secret.applock.lockpattern.LockPatternActivity;
import unnamed.AppLockUtil;
import unnamed.CalculatorLockActivity;
import unnamed.PackageHider;

/**
 * The app lock: watches the app in the foreground and shows the lock (the calculator, or the
 * pattern when isPattern is set) over a locked one. The right code lets that app through until
 * another app comes to the front or the screen turns off.
 */
public class MyAppLockService extends Service {

    /** The id HelperService shares to hide this service's notification. */
    public static final int NOTIFICATION_ID = 11259186;
    /** Extra of a lock screen: the package it guards. */
    public static final String EXTRA_PACKAGE = "lockedPackage";
    /**
     * Milliseconds between foreground checks, as postDelayed takes it.
     */
    private static final long CHECK_INTERVAL = 500;

    public static ArrayList<String> lockedPackages;
    static String allowedPackage;
    static String lockShownFor;

    private Handler handler;
    private PowerManager powerManager;
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!AppLockUtil.isScreenOn(powerManager)) {
                allowedPackage = null;
            } else {
                onForeground(MyAppLockService.this, AppLockUtil.getForegroundPackage(MyAppLockService.this),
                        lockedPackages);
            }
            // The runnable reposts itself whichever branch ran, so the loop lasts until onDestroy
            // removes it.
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded once here; later changes arrive through this same list object, edited in place by
        // the switch screens.
        lockedPackages = new PackageHider(this).getLockedPackages();
        allowedPackage = null;
        lockShownFor = null;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        handler = new Handler();
        handler.post(check);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, CalculatorLockActivity.class), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_transparent);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentIntent(pendingIntent);
        startForeground(NOTIFICATION_ID, builder.build());
        HelperService.startHelper(this);
        // START_STICKY lets the system recreate the service after it is killed, which reloads the
        // list in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        lockedPackages = null;
        super.onDestroy();
    }

    /** Shows the lock when a locked package, not yet let through, is in the foreground. */
    static void onForeground(Context context, String top, Collection<String> locked) {
        if (top == null || top.length() == 0 || top.equals(context.getPackageName())) {
            // This app (the lock itself, or the vault) in front: the lock may show again.
            lockShownFor = null;
            return;
        }
        // Leaving the let-through app clears it: with A allowed, a visit to B sets allowedPackage
        // to null, so returning to A locks again.
        if (!top.equals(allowedPackage)) {
            allowedPackage = null;
        }
        if (locked == null || !locked.contains(top) || top.equals(allowedPackage)
                || top.equals(lockShownFor)) {
            // lockShownFor survives only while the same app stays in front; any other outcome
            // clears it, so the next visit to a locked app launches the lock again.
            if (!top.equals(lockShownFor)) {
                lockShownFor = null;
            }
            return;
        }
        // Set before the lock starts, so polls during the launch see the same package and do not
        // start a second lock.
        lockShownFor = top;
        Intent lock;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPattern", false)) {
            lock = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context,
                    LockPatternActivity.class);
        } else {
            lock = new Intent(context, CalculatorLockActivity.class);
        }
        lock.putExtra(EXTRA_PACKAGE, top);
        // NEW_TASK is needed to start an activity from a non-activity context such as this
        // service; CLEAR_TOP brings an existing lock instance to the top instead of stacking
        // another.
        lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(lock);
    }

    /** Called by a lock screen on the right code: the package may stay in front. */
    public static void letThrough(String packageName) {
        // Clearing lockShownFor too means the now-allowed app simply passes the next check.
        allowedPackage = packageName;
        lockShownFor = null;
    }
}
