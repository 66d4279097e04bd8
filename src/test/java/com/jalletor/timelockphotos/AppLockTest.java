/*
 * Robolectric tests that drive the app lock end to end through its screens. They lock a fake
 * launcher app from the list, start the lock service and fake foreground switches through the
 * shadow usage stats, then check which lock screen the service starts and whether the right code
 * or pattern lets the app through. Each test starts with a stored calculator code of 0000 and one
 * installed launcher app. Started activities and services are read one at a time from the shadow
 * application's queues, so the reads follow the order in which the app starts them.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.HelperService;
import calculator.applock.ListApplicationActivity;
import calculator.applock.MyAppLockService;
import secret.applock.lockpattern.LockPatternActivity;
import unnamed.CalculatorLockActivity;
import unnamed.PackageHider;

/** The app lock's list, its lock service, pattern or passcode, settings, boot start. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLockTest {
    /**
     * Package installed as a launcher app in setUp; it is the app the tests lock.
     */
    private static final String LOCKED = "com.example.locked";
    private Application app;
    private SharedPreferences prefs;
    /**
     * Counts the faked foreground events so each one is stamped 100 ms after the one before.
     */
    private int eventCount;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("mpass", "0000").commit(); // as the first run stores it
        CalcSettingsTest.installLauncherApp(LOCKED);
    }

    /**
     * Pops the oldest activity start not yet read, or returns null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Advances the main looper's clock, which runs every main-looper task due within that time.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Types the keys on the calculator (tags "0".."9") and presses "=". */
    static void type(Activity calculator, String keys) {
        // Keys are found by tag anywhere under the content view, so the layout's nesting does not
        // matter; a missing tag causes a NullPointerException here.
        View root = calculator.findViewById(android.R.id.content);
        for (char key : keys.toCharArray()) {
            root.findViewWithTag(String.valueOf(key)).performClick();
        }
        calculator.findViewById(R.id.calc_equal).performClick();
    }

    private void bringToFront(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // App code reads the real clock: events are stamped in the recent past, in order.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis() - 60000 + 100 * eventCount++, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A second of looper time, so a running service that polls can see the new event.
        idle(1000);
    }

    @Test
    public void reversedPasswordOpensTheAppList() {
        // Overrides the 0000 from setUp for this test only; typing it backwards, 4321, must open
        // the app list instead of unlocking.
        prefs.edit().putString("mpass", "1234").commit();
        Activity calculator = Robolectric.buildActivity(CalculatorLockActivity.class).setup().get();
        type(calculator, "4321");
        assertEquals(ListApplicationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lockedAppShowsTheCalculatorAndTheCodeLetsItThrough() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        ListView apps = list.findViewById(R.id.lvApps);
        // Builds row 0 straight from the adapter; the assertion below checks that it is the test
        // app before its switch is tapped.
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals(LOCKED, ((SwitchCompat) row.findViewById(R.id.swLock)).getTag());
        row.findViewById(R.id.swLock).performClick();
        assertTrue(new PackageHider(app).isLocked(LOCKED));
        // Locking an app starts the lock service, and that same intent is used to build the
        // service.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(MyAppLockService.class.getName(), serviceIntent.getComponent().getClassName());

        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<MyAppLockService> service = Robolectric.buildService(MyAppLockService.class, serviceIntent).create().startCommand(0, 1);
        bringToFront(LOCKED);
        Intent lock = nextStarted();
        assertEquals(CalculatorLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra(MyAppLockService.EXTRA_PACKAGE));

        Activity calculator = Robolectric.buildActivity(CalculatorLockActivity.class, lock).setup().get();
        // A wrong code leaves the calculator open; C clears the display before the right code is
        // typed.
        type(calculator, "1111");
        assertTrue(!calculator.isFinishing());
        calculator.findViewById(android.R.id.content).findViewWithTag("C").performClick();
        type(calculator, "0000");
        assertTrue(calculator.isFinishing());
        // Unlocking a guarded app finishes the lock screen without opening the vault.
        assertNull("the vault must not open", nextStarted());
        idle(1000);
        // Another second of polling must not lock the same app again while it stays in front.
        assertNull("let through: no new lock", nextStarted());

        // Another app in front, then the locked one again: it is locked again.
        bringToFront("com.example.other");
        // Switching to another app ends the pass, so coming back to the locked one locks it again.
        bringToFront(LOCKED);
        assertEquals(CalculatorLockActivity.class.getName(), nextStarted().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void patternModeIsSetFromTheSettingsAndGuardsTheApp() {
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        list.findViewById(R.id.rlAppLockSettings).performClick();
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class, nextStarted()).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlChangePasscode).getVisibility());
        settings.findViewById(R.id.rlLockMode).performClick();
        // Item 1 of the lock-mode dialog chooses the pattern.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The current lock (the calculator) is asked first...
        Intent verify = nextStarted();
        assertEquals(CalculatorLockActivity.class.getName(), verify.getComponent().getClassName());
        Activity calculator = Robolectric.buildActivity(CalculatorLockActivity.class, verify).setup().get();
        type(calculator, "0000");
        assertEquals(Activity.RESULT_OK, shadowOf(calculator).getResultCode());
        // The verify result is handed to settings explicitly, and that is what moves it on to
        // pattern creation.
        shadowOf(settings).receiveResult(verify, Activity.RESULT_OK, null);
        // ...then a new pattern is drawn twice.
        Intent create = nextStarted();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        LockPatternActivity patternScreen = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        // Three dots are refused because a pattern needs at least four.
        draw(patternScreen, 0, 1, 2);
        assertTrue(!patternScreen.isFinishing()); // fewer than 4 dots
        // Two different patterns in a row: the second differs in its last dot, so creation starts
        // over.
        draw(patternScreen, 0, 1, 2, 5, 8);
        draw(patternScreen, 0, 1, 2, 5, 7);
        assertTrue(!patternScreen.isFinishing()); // the two did not match: start over
        draw(patternScreen, 0, 1, 2, 5, 8);
        draw(patternScreen, 0, 1, 2, 5, 8);
        assertEquals(Activity.RESULT_OK, shadowOf(patternScreen).getResultCode());
        // The pattern screen's result intent carries the new pattern to settings.
        shadowOf(settings).receiveResult(create, Activity.RESULT_OK, shadowOf(patternScreen).getResultIntent());
        assertEquals("Pattern", ((TextView) settings.findViewById(R.id.textView6)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlChangePattern).getVisibility());
        assertTrue(prefs.getBoolean("isPattern", false));

        // A locked app now gets the pattern; a wrong one keeps it locked, the right one lets it through.
        new PackageHider(app).updateLockState(LOCKED, 1);
        ServiceController<MyAppLockService> service = Robolectric.buildService(MyAppLockService.class).create().startCommand(0, 1);
        bringToFront(LOCKED);
        Intent lock = nextStarted();
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, lock.getAction());
        LockPatternActivity guard = Robolectric.buildActivity(LockPatternActivity.class, lock).setup().get();
        // A wrong four-dot pattern keeps the guard open.
        draw(guard, 0, 3, 6, 7);
        assertTrue(!guard.isFinishing());
        draw(guard, 0, 1, 2, 5, 8);
        assertTrue(guard.isFinishing());
        idle(1000);
        // After the right pattern, a second of polling starts no new lock.
        assertNull(nextStarted());
        service.destroy();
    }

    @Test
    public void settingsRowsFlipTheirSwitchesAndUninstallProtectionLocksTheInstaller() {
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // The checks below read vibration and insta-lock with a default of false and sound with a
        // default of true, so each passes only if the click wrote the flipped value.
        settings.findViewById(R.id.rlVibrate).performClick();
        settings.findViewById(R.id.rlInstaLock).performClick();
        settings.findViewById(R.id.rlSound).performClick();
        assertTrue(prefs.getBoolean("vib_flag_app", false));
        assertTrue(prefs.getBoolean("instaLock", false));
        assertTrue(!prefs.getBoolean("sound_flag_app", true));
        // The service is created before the uninstall row is tapped, because the check below
        // expects its static lockedPackages to pick up the installer.
        ServiceController<MyAppLockService> service = Robolectric.buildService(MyAppLockService.class).create();
        settings.findViewById(R.id.rlUninstall).performClick();
        assertTrue(new PackageHider(app).isLocked("com.google.android.packageinstaller"));
        assertTrue(MyAppLockService.lockedPackages.contains("com.google.android.packageinstaller"));
        // A second tap turns the protection off and unlocks the installer.
        settings.findViewById(R.id.rlUninstall).performClick();
        assertTrue(!new PackageHider(app).isLocked("com.google.android.packageinstaller"));
        service.destroy();
    }

    /** Drags a finger over the given dots (0..8, row by row) of the 3x3 pattern view. */
    static void draw(Activity screen, int... cells) {
        // The pattern view is the frame's first child; the 3x3 grid is taken as square and centred
        // in it.
        View pattern = ((ViewGroup) screen.findViewById(R.id.patternFrame)).getChildAt(0);
        // Cell size is the smaller side divided by three; for example, a 900 by 1200 view gives
        // 300.
        float size = Math.min(pattern.getWidth(), pattern.getHeight()) / 3f;
        // The margins centre the grid: for 900 by 1200, left is 0 and top is (1200 - 900) / 2 =
        // 150.
        float left = (pattern.getWidth() - 3 * size) / 2, top = (pattern.getHeight() - 3 * size) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first dot starts the touch and each later dot extends it.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Centre of the cell: cell 5 is column 2, row 1, so with the numbers above x = 0 + 2.5
            // * 300 = 750 and y = 150 + 1.5 * 300 = 600.
            float x = left + (cells[i] % 3 + 0.5f) * size, y = top + (cells[i] / 3 + 0.5f) * size;
            pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            // The finger lifts at the last dot, which ends the pattern.
            if (i == cells.length - 1) {
                pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    @Test
    public void bootStartsTheLockServiceWhoseNotificationIsHidden() {
        // The boot broadcast is delivered on the main looper, hence the short idle before the
        // started service is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyAppLockService.class.getName(), started.getComponent().getClassName());

        MyAppLockService service = Robolectric.buildService(MyAppLockService.class, started).create().startCommand(0, 1).get();
        // The lock service must run in the foreground under its own notification id.
        assertEquals(MyAppLockService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Intent helperIntent = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), helperIntent.getComponent().getClassName());
        HelperService helper = Robolectric.buildService(HelperService.class, helperIntent).create().startCommand(0, 1).get();
        // HelperService leaves the foreground with its notification removed and then stops itself;
        // these three checks are what the test means by a hidden notification.
        assertTrue(shadowOf(helper).isForegroundStopped());
        assertTrue(shadowOf(helper).getNotificationShouldRemoved());
        assertTrue(shadowOf(helper).isStoppedBySelf());
    }
}
