/*
 * Tests the clock-face time lock, where the passcode is a time set by dragging the hour and minute
 * hands and tapping the centre. On first use the time is entered twice; later launches check it.
 * Tests build ClockActivity, LockActivity and the guide, reset and alarm screens with Robolectric,
 * and advance the paused main looper a second at a time so the clock's ticker and delayed posts
 * run. Results are read from the "passcode" and "alarm" preferences, started activity and service
 * intents, the sound pool's shadow and the folders table. Most tests start with guideSeen so the
 * clock skips its first-start guide.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calculator.vault.ResetActivity;
import com.jalletor.timelockphotos.alarm.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import unnamed.Folder;
import unnamed.FoldersDao;
import unnamed.SoundPlayer;

/** The time lock: clock passcode, unlock, lockout, self-destruct, alarm, reset, guide, auto-lock. */
@RunWith(AppTestRunner.class)
public class ClockTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Marks the guide as seen. Otherwise ClockActivity finishes at once and starts GuideActivity,
     * as the first-start test shows.
     */
    private void guideSeen() {
        app.getSharedPreferences("helloworld", Context.MODE_PRIVATE).edit().putBoolean("guide", false).commit();
    }

    /**
     * Moves the looper clock forward one second, so delayed and repeating posts such as the ticker
     * get to run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ActivityController<ClockActivity> launchClock() {
        ActivityController<ClockActivity> c = Robolectric.buildActivity(ClockActivity.class,
                new Intent(app, ClockActivity.class)).setup();
        idle();
        return c;
    }

    /** A touch on the clock face at the given angle (degrees clockwise from 12). */
    private static void touch(View face, int action, float degrees) {
        // Places the touch at 70% of the half-width from the centre: x = c + r·sin and y = c −
        // r·cos, because screen y grows downward. On a 200-pixel face, 90 degrees gives r = 70 and
        // the point (170, 100). Width alone sets both centre coordinates.
        float centre = face.getWidth() / 2f, r = centre * 0.7f;
        double rad = Math.toRadians(degrees);
        face.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                centre + (float) (r * Math.sin(rad)), centre - (float) (r * Math.cos(rad)), 0));
    }

    /**
     * Each event is followed by a one-second idle, so the face's posted work for that step runs
     * before the next event.
     */
    private static void drag(View face, float from, float to) {
        touch(face, MotionEvent.ACTION_DOWN, from);
        idle();
        touch(face, MotionEvent.ACTION_MOVE, to);
        idle();
        touch(face, MotionEvent.ACTION_UP, to);
        idle();
    }

    /** Drags the hands from 0:00 to h:m (the minute hand first: at 0:00 both lie at 12) and taps the centre. */
    private static void enterTime(Activity clock, int h, int m) {
        View face = clock.findViewById(R.id.clockBaseView);
        idle(); // the ticker takes the hands to 0:00 after a centre tap, whatever the time of day
        // 6 degrees per minute, so 25 minutes drags to 150 degrees. A zero part is not dragged and
        // stays at 12.
        if (m != 0) drag(face, 0, m * 6);
        // 30 degrees per hour, so 10 hours drags to 300 degrees.
        if (h != 0) drag(face, 0, h * 30);
        clock.findViewById(R.id.clockCenterButton).performClick();
        idle();
        // A second idle gives the centre tap two seconds in all before the caller checks its
        // result.
        idle();
    }

    /**
     * Pops started intents until one names the class, discarding the others, so a later call
     * cannot see intents skipped here.
     */
    private Intent nextStarted(Class<?> type) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /**
     * Returns an empty string when nothing is stored, which the tests read as no passcode.
     */
    private String storedPasscode() {
        return app.getSharedPreferences("passcode", Context.MODE_PRIVATE).getString("storedPassword", "");
    }

    /**
     * SoundPlayer keeps its pool in a private field. Reflection reads it from the singleton to
     * reach the shadow's record of played sounds.
     */
    private ShadowSoundPool sounds() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((android.media.SoundPool) f.get(SoundPlayer.getInstance()));
    }

    /**
     * The first 10:25 stores nothing. The second, matching entry finishes the clock and starts
     * SafeActivity.
     */
    @Test
    public void firstUseSetsTheTimeTwiceAndOpensTheVault() {
        guideSeen();
        ActivityController<ClockActivity> c = launchClock();
        enterTime(c.get(), 10, 25);
        assertEquals("", storedPasscode());
        enterTime(c.get(), 10, 25);
        assertTrue(c.get().isFinishing());
        c.pause(); // the system pauses the finishing clock, which stores the passcode
        // The stored form comes from buildPasscode. The app-wide time key is what computeTimeKey
        // derives from the same hour and minute.
        assertEquals(ClockActivity.buildPasscode(10, 25), storedPasscode());
        assertEquals(TimeLockApplication.computeTimeKey(10, 25), TimeLockApplication.getTimeKey());
        assertNotNull(nextStarted(SafeActivity.class));
    }

    /**
     * A second time that differs from the first shows the retry toast. Even after pause nothing is
     * stored, and no vault opens.
     */
    @Test
    public void twoDifferentTimesAreNotStored() {
        guideSeen();
        ActivityController<ClockActivity> c = launchClock();
        enterTime(c.get(), 10, 25);
        enterTime(c.get(), 3, 10);
        assertEquals(app.getString(R.string.clock_password_retry), ShadowToast.getTextOfLatestToast());
        c.pause();
        assertEquals("", storedPasscode());
        assertNull(nextStarted(SafeActivity.class));
    }

    @Test
    public void relaunchedClockOpensTheTimeLockVaultWithTheKey() throws Exception {
        guideSeen();
        ActivityController<ClockActivity> first = launchClock();
        enterTime(first.get(), 10, 25);
        enterTime(first.get(), 10, 25);
        // The first clock is destroyed, and the key, start queue and played sounds are cleared.
        // Everything checked below therefore comes from the second launch.
        first.pause().stop().destroy();
        TimeLockApplication.setTimeKey(null);
        shadowOf(app).clearNextStartedActivities();
        sounds().clearPlayed();

        ClockActivity clock = launchClock().get();
        // On a clock with a stored passcode, a centre tap starts entry before the hands are
        // dragged.
        clock.findViewById(R.id.clockCenterButton).performClick();
        enterTime(clock, 10, 25);
        Intent vault = nextStarted(SafeActivity.class);
        assertNotNull(vault);
        // The vault intent carries the derived time key as an extra, not the stored passcode
        // string.
        assertEquals(TimeLockApplication.computeTimeKey(10, 25), vault.getStringExtra("intent_cache_passcode"));
        assertTrue(clock.isFinishing());
        assertTrue(sounds().wasResourcePlayed(R.raw.open));
    }

    /**
     * Enters 3:10 count times, tapping the centre first only when passcodeEntry shows the clock is
     * not already taking an entry.
     */
    private ActivityController<ClockActivity> wrongTimes(int count) {
        ActivityController<ClockActivity> c = launchClock();
        for (int i = 0; i < count; i++) {
            if (!c.get().passcodeEntry) c.get().findViewById(R.id.clockCenterButton).performClick();
            enterTime(c.get(), 3, 10);
        }
        return c;
    }

    @Test
    public void wrongTimesPlayTheWrongSoundThenLockOutAcrossRestarts() throws Exception {
        guideSeen();
        // savePasscode stores 10:25 directly, without the two-entry setup.
        ClockActivity.savePasscode((TimeLockApplication) app, ClockActivity.buildPasscode(10, 25));
        // Two wrong entries give the wrong sound and the failure toast, but no dialog yet.
        ActivityController<ClockActivity> c = wrongTimes(2);
        assertTrue(sounds().wasResourcePlayed(R.raw.wrongpass));
        assertEquals(app.getString(R.string.clock_password_fail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.get().findViewById(R.id.clockCenterButton).performClick();
        // The third wrong entry raises a dialog, shows the seconds left on hackerBlock and
        // disables the centre button.
        enterTime(c.get(), 3, 10);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        TextView block = c.get().findViewById(R.id.hackerBlock);
        assertEquals(View.VISIBLE, block.getVisibility());
        int secondsLeft = Integer.parseInt(block.getText().toString()); // 60, less any real time gone by
        assertTrue(secondsLeft > 50 && secondsLeft <= 60);
        assertFalse(c.get().findViewById(R.id.clockCenterButton).isEnabled());
        // The lockout survives a full destroy: a new clock starts blocked and opens no vault.
        c.pause().stop().destroy();

        ClockActivity again = launchClock().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.hackerBlock).getVisibility());
        assertFalse(again.findViewById(R.id.clockCenterButton).isEnabled());
        assertNull(nextStarted(SafeActivity.class));
    }

    /** Lets a lockout run out: the clock is left, the lockout's end is moved to the past, the clock comes back. */
    private static void waitOutLockout(ActivityController<ClockActivity> c) {
        // Writing 1 puts the stored lockout time far in the past. The write happens between pause
        // and resume, so the resumed clock sees it.
        c.pause();
        c.get().getSharedPreferences("alarm", Context.MODE_PRIVATE).edit().putLong("passwordAttemptDate4Delay", 1).commit();
        c.resume();
        idle();
    }

    @Test
    public void fifthWrongTimeWithSelfDestructionWipesTheVault() throws Exception {
        guideSeen();
        TimeLockApplication tla = (TimeLockApplication) app;
        // Self-destruct is on and one folder exists, so a wipe shows up as an empty folder table.
        tla.setSelfDestructionActive(true);
        ClockActivity.savePasscode(tla, ClockActivity.buildPasscode(10, 25));
        FoldersDao folders = new FoldersDao(app);
        folders.open();
        Folder trip = new Folder();
        trip.setName("Trip");
        folders.insert(trip);
        assertEquals(1, folders.queryRange(0, Integer.MAX_VALUE).size());

        // Three wrong times bring the first lockout. After it runs out comes a fourth wrong time,
        // then another wait, then the fifth.
        ActivityController<ClockActivity> c = wrongTimes(3);
        waitOutLockout(c);
        c.get().findViewById(R.id.clockCenterButton).performClick();
        enterTime(c.get(), 3, 10);
        waitOutLockout(c);
        c.get().findViewById(R.id.clockCenterButton).performClick();
        enterTime(c.get(), 3, 10);
        // Two seconds of looper time let the wipe and its dialog happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getString(R.string.clock_password_destruction_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The wipe also clears the stored passcode.
        assertEquals("", storedPasscode());
        assertTrue(folders.queryRange(0, Integer.MAX_VALUE).isEmpty());
        folders.close();
    }

    @Test
    public void alarmSchedulesAndItsNotificationPostsWhenItFires() {
        guideSeen();
        ClockActivity.savePasscode((TimeLockApplication) app, ClockActivity.buildPasscode(10, 25));
        ActivityController<ClockActivity> c = launchClock();
        // alarmClick switches the face to setting the alarm, so the drag below sets its time.
        c.get().findViewById(R.id.alarmClick).performClick();
        idle();
        drag(c.get().findViewById(R.id.clockBaseView), 0, 156); // 26 steps of 12 min: 5:12
        Intent create = null, i;
        // Several services may be started. The last one with action CREATE is kept.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if ("CREATE".equals(i.getAction())) create = i;
        }
        assertNotNull(create);
        // The alarm time arrives in ms as notificationDate. Calendar.HOUR is the 12-hour field, so
        // 5:12 matches in either half of the day.
        long when = create.getLongExtra("notificationDate", 0);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(when);
        assertEquals(5, cal.get(java.util.Calendar.HOUR));
        assertEquals(12, cal.get(java.util.Calendar.MINUTE));

        // Running the service with the CREATE intent schedules an alarm for exactly that time.
        Robolectric.buildService(AlarmService.class, create).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());

        // Firing the alarm starts the service again. Running that intent posts notification 0 and
        // reschedules the alarm one day later.
        alarms.fireAlarm(alarm);
        Intent ring = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 2);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals(app.getString(R.string.clock_alarm_title), shadowOf(n).getContentTitle());
        assertEquals(when + AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Turning the alarm off clears the notification and disarms the alarm.
        c.get().findViewById(R.id.alarmClick).performClick();
        // Turning the alarm off removes the notification at once, before any service runs.
        assertNull(shadowOf(nm).getNotification(0));
        Intent cancel = null;
        while ((i = shadowOf(app).getNextStartedService()) != null) cancel = i;
        // The last service intent is CANCEL. Running it leaves no alarm scheduled.
        assertEquals("CANCEL", cancel.getAction());
        Robolectric.buildService(AlarmService.class, cancel).create().startCommand(0, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void forgotPasscodeWithTheRecoveryEmailLetsTheUserSetANewTime() {
        guideSeen();
        ClockActivity.savePasscode((TimeLockApplication) app, ClockActivity.buildPasscode(10, 25));
        // regEmail holds the recovery address that the reset screen compares against what is
        // typed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("regEmail", "me@example.com").commit();
        ActivityController<ClockActivity> c = launchClock();
        c.get().findViewById(R.id.iv_forgotpassword).performClick();
        Intent reset = nextStarted(ResetActivity.class);
        assertNotNull(reset);
        c.pause();
        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();

        ((EditText) screen.findViewById(R.id.clock_reset_email)).setText("other@example.com");
        // A different address changes nothing and keeps the screen open.
        screen.findViewById(R.id.clock_reset_button).performClick();
        assertEquals(ClockActivity.buildPasscode(10, 25), storedPasscode());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.clock_reset_email)).setText(" Me@Example.com");
        screen.findViewById(R.id.clock_reset_button).performClick();
        assertEquals("", storedPasscode());
        assertTrue(screen.isFinishing());
        assertNotNull(nextStarted(ClockActivity.class));

        ActivityController<ClockActivity> again = launchClock();
        // With no stored passcode, the clock starts directly in entry mode and takes two equal
        // times as the new code.
        assertTrue(again.get().passcodeEntry);
        enterTime(again.get(), 4, 40);
        enterTime(again.get(), 4, 40);
        again.pause();
        assertEquals(ClockActivity.buildPasscode(4, 40), storedPasscode());
    }

    @Test
    public void firstStartShowsTheGuideOnceThenTheClock() {
        // Without guideSeen, the first clock finishes at once and starts the guide.
        ActivityController<ClockActivity> first = Robolectric.buildActivity(ClockActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent guide = nextStarted(GuideActivity.class);
        assertNotNull(guide);
        Intent clock = null;
        // Each guide page is its own activity started by Next. Up to six pages are walked until
        // Next starts the clock instead.
        for (int page = 0; page < 6 && clock == null; page++) {
            GuideActivity screen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
            screen.findViewById(R.id.next).performClick();
            // peek keeps the next page's intent. nextStarted then pops through it looking for the
            // clock, so guide still holds that page.
            guide = shadowOf(app).peekNextStartedActivity();
            clock = nextStarted(ClockActivity.class);
            assertTrue(screen.isFinishing());
        }
        assertNotNull(clock);

        // After the guide, the clock opens normally and does not start the guide again.
        ClockActivity second = Robolectric.buildActivity(ClockActivity.class, clock).setup().get();
        assertFalse(second.isFinishing());
        assertNull(nextStarted(GuideActivity.class));
    }

    @Test
    public void helpGuideFromSettingsHasFivePagesAndJustCloses() {
        guideSeen();
        // FIRSTGUIDE false opens the guide as help: five pages in one pager, and Close finishes
        // without starting the clock.
        FullGuideActivity help = Robolectric.buildActivity(FullGuideActivity.class,
                new Intent(app, FullGuideActivity.class).putExtra("FIRSTGUIDE", false)).setup().get();
        com.syviza.TrickyViewPager pager = help.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        help.findViewById(R.id.close).performClick();
        assertTrue(help.isFinishing());
        assertNull(nextStarted(ClockActivity.class));
    }

    /**
     * Picks an auto-lock option on LockActivity, then cycles pause and resume before the caller
     * measures idle time.
     */
    private ActivityController<LockActivity> lockScreenWithOption(int optionId) {
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        c.get().findViewById(optionId).performClick();
        c.pause().resume();
        return c;
    }

    @Test
    public void idleTimeoutLocksBackToTheClock() {
        guideSeen();
        ActivityController<LockActivity> c = lockScreenWithOption(R.id.lockOption1);
        // 100 seconds of looper time do not lock, since the wall clock has not moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(c.get().isFinishing());
        // The idle time is measured on the wall clock, which the test cannot move: the last touch is set back.
        c.get().lastInteractionTime -= 121000;
        // With the last touch 121 seconds further back, a check within the next 30 seconds of
        // looper time finishes the screen and starts the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(c.get().isFinishing());
        assertNotNull(nextStarted(ClockActivity.class));
    }

    @Test
    public void neverOptionDoesNotLockEvenWithACheckPending() {
        guideSeen();
        ActivityController<LockActivity> c = lockScreenWithOption(R.id.lockOption1);
        // Option 5 is chosen after option 1 was set, so a check is already pending. Even 30
        // minutes of looper time then neither finish the screen nor start the clock.
        c.get().findViewById(R.id.lockOption5).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(c.get().isFinishing());
        assertNull(nextStarted(ClockActivity.class));
    }

    @Test
    public void screenOffAndFaceDownLockBackToTheClock() {
        guideSeen();
        ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
        // With the screen off, pausing the lock screen finishes it and starts the clock.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        c.pause();
        assertTrue(c.get().isFinishing());
        assertNotNull(nextStarted(ClockActivity.class));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(true);
        // The accelerometer is added before the second screen is built, so that screen can listen
        // to it.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        ActivityController<LockActivity> d = Robolectric.buildActivity(LockActivity.class).setup();
        // z of +9.7 is gravity with the screen facing up and does not lock. The −9.7 below means
        // face down and locks.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0f, 0f, 9.7f}).build());
        assertFalse(d.get().isFinishing());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0f, 0f, -9.7f}).build());
        assertTrue(d.get().isFinishing());
        assertNotNull(nextStarted(ClockActivity.class));
    }
}
