/*
 * Robolectric tests for the calculator vault's settings screen and what it changes elsewhere:
 * night mode, the recovery email, a lock background chosen from bundled images or cropped from a
 * gallery pick, the face-down action, and the passcode change path. Each test drives real
 * activities, hands results between them explicitly, and checks shared preferences, files in the
 * app's files directory or the next started activity. waitFor covers work done off the main thread
 * by alternating looper time with real sleep, and installLauncherApp fakes an installed app for
 * AppLockTest as well.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calculator.vault.CropBgActivity;
import com.calculator.vault.MainActivity;
import com.calculator.vault.SetEmailActivity;
import com.calculator.vault.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import calculator.applock.BackGroundsActivity;
import calculator.applock.ListApplicationActivity;
import unnamed.CalculatorLockActivity;

/** The calculator vault's settings, lock backgrounds and crop, night mode, face-down. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalcSettingsTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        unnamed.AppLockUtil.isNightMode = false; // a static: keep it from the next test class
    }

    /**
     * Polls up to 250 times, each time advancing the main looper 20 ms and sleeping 20 ms so
     * background threads can finish, about 5 s of real time in all, then fails with "timed out" if
     * the condition still does not hold.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Pops the oldest unread activity start, or returns null.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds the settings screen from an explicit intent and runs it through to resumed.
     */
    private SettingActivity openSettings() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
    }

    @Test
    public void nightModeIsStoredAndDimsTheNextScreen() {
        SettingActivity settings = openSettings();
        // The overlay starts hidden; the click stores isNightMode and Back finishes the screen.
        assertEquals(View.GONE, settings.findViewById(R.id.viewNightMode).getVisibility());
        settings.findViewById(R.id.rlNightMode).performClick();
        assertTrue(prefs.getBoolean("isNightMode", false));
        settings.findViewById(R.id.rlBack).performClick();
        assertTrue(settings.isFinishing());
        // The next screen opened (here the settings again) shows the dimming overlay.
        assertEquals(View.VISIBLE, openSettings().findViewById(R.id.viewNightMode).getVisibility());
    }

    @Test
    public void recoveryEmailIsStoredAndShown() {
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.rl_recovery).performClick();
        Intent started = nextStarted();
        assertEquals(SetEmailActivity.class.getName(), started.getComponent().getClassName());
        SetEmailActivity email = Robolectric.buildActivity(SetEmailActivity.class, started).setup().get();
        EditText field = email.findViewById(R.id.etEmail);
        // A string that is not an email address is refused: the screen stays open and nothing is
        // stored.
        field.setText("not an address");
        email.findViewById(R.id.btnSaveEmail).performClick();
        assertFalse(email.isFinishing());
        assertNull(prefs.getString("regEmail", null));
        field.setText("me@example.org");
        email.findViewById(R.id.btnSaveEmail).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertEquals("me@example.org", prefs.getString("regEmail", null));
        // Handing the OK result back makes settings show the stored address.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("me@example.org", ((TextView) settings.findViewById(R.id.textView5)).getText().toString());
    }

    @Test
    public void secondBundledBackgroundBecomesTheCalculatorBackground() throws Exception {
        // The calculator's first run copies bg/wallpaper1.jpg (grey-blue) to lock_bg.jpg.
        Robolectric.buildActivity(CalculatorLockActivity.class).setup();
        // The first run writes the file on another thread, so the test waits until the file is
        // non-empty and decodes, not merely until it exists.
        final File lockBg = new File(app.getFilesDir(), "lock_bg.jpg");
        waitFor(() -> lockBg.length() > 0 && decode(lockBg) != null);
        // A low green value at a corner pixel tells the first wallpaper apart from the green
        // second one.
        assertTrue(Color.green(decode(lockBg).getPixel(10, 10)) < 100);
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.rlLockBackground).performClick();
        Intent started = nextStarted();
        // Opened from the lock row, the chooser hides its gallery button, which is checked below.
        assertTrue(started.getBooleanExtra("fromLock", false));
        final BackGroundsActivity chooser = Robolectric.buildActivity(BackGroundsActivity.class, started).setup().get();
        // Lets the chooser finish filling its grid before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, chooser.findViewById(R.id.rlBtnGallery).getVisibility());
        GridView grid = chooser.findViewById(R.id.gridView1);
        assertEquals(3, grid.getAdapter().getCount()); // bg/wallpaper1..3; the online list is empty
        // Position 1 is the second bundled image, and id 1 is passed to match.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Saving runs off the main thread, so the test waits for the chooser to finish.
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Bitmap saved = decode(new File(app.getFilesDir(), "lock_bg.jpg"));
        assertGreen(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));

        // A fresh calculator must load the new file as its root background.
        CalculatorLockActivity calculator = Robolectric.buildActivity(CalculatorLockActivity.class).setup().get();
        View root = ((ViewGroup) calculator.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) root.getBackground()).getBitmap();
        assertGreen(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /**
     * Decodes a whole file; BitmapFactory returns null for a file that is not yet a complete
     * image.
     */
    static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * The thresholds allow for JPEG drift around #2E7D32 (red 46, green 125, blue 50): green above
     * 100, red and blue below 80.
     */
    private static void assertGreen(int pixel) {
        // bg/wallpaper2.jpg is plain #2E7D32
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 100 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
    }

    @Test
    public void galleryImageIsCroppedAt5to8() throws Exception {
        // An 800 by 800 red JPEG in the cache directory plays the picked gallery image.
        File picture = new File(app.getCacheDir(), "picked.jpg");
        Bitmap square = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ListApplicationActivity list = Robolectric.buildActivity(ListApplicationActivity.class).setup().get();
        list.findViewById(R.id.rlBackgrounds).performClick();
        BackGroundsActivity chooser = Robolectric.buildActivity(BackGroundsActivity.class, nextStarted()).setup().get();
        chooser.findViewById(R.id.rlBtnGallery).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result carries a file Uri, which the chooser must turn into a path extra for
        // the crop screen.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = nextStarted();
        assertEquals(picture.getPath(), cropIntent.getStringExtra("path"));

        ArrayList<Runnable> decoding = new ArrayList<>();
        // Queues the crop screen's AsyncTask work instead of running it, so Save can be tried
        // while decoding is pending.
        ShadowPausedAsyncTask.overrideExecutor(decoding::add);
        final CropBgActivity crop = Robolectric.buildActivity(CropBgActivity.class, cropIntent).setup().get();
        shadowOf(crop).clickMenuItem(R.id.action_save); // a Save tap while the image is still decoding does nothing
        assertFalse(crop.isFinishing());
        // Restores the default executor before the queued tasks are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(null);
        decoding.forEach(Runnable::run);
        final ViewGroup content = crop.findViewById(android.R.id.content);
        waitFor(() -> content.getChildCount() == 2); // the crop view is added once the image is decoded
        // Lets the new crop view lay out before Save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(crop).clickMenuItem(R.id.action_save);
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap saved = decode(new File(app.getFilesDir(), "lock_bg.jpg"));
        // Width over height must be 5/8 within 0.02; for example, 500 by 800 passes exactly.
        assertEquals(5 / 8f, saved.getWidth() / (float) saved.getHeight(), 0.02f);
        // The centre is still red, so the crop kept the picked image.
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)) > 200);

        shadowOf(chooser).receiveResult(cropIntent, Activity.RESULT_OK, null);
        // The crop screen's OK result finishes the chooser too.
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void faceDownLaunchesTheChosenPackage() {
        installLauncherApp("com.example.faceapp");
        // Face down is turned on with selectedPos 1 and the package to launch, as if chosen
        // earlier.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 1)
                .putString("Package_Name", "com.example.faceapp").commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Added so getDefaultSensor finds an accelerometer; without one, SensorHelper would
        // register nothing.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        openSettings();
        // Face up: nothing happens.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, 9.8f}).build());
        assertNull(nextStarted());
        // -9.7 lies inside SensorHelper's band between -10 and -9, so this reading counts as face
        // down.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, -9.7f}).build());
        Intent launched = nextStarted();
        assertNotNull(launched);
        assertEquals("com.example.faceapp", launched.getComponent().getPackageName());
    }

    /** The Face down row sets the action that the calculator vault runs face down. */
    @Test
    public void faceDownRowSetsTheActionTheVaultRuns() {
        installLauncherApp("com.example.faceapp");
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SensorEvent faceDown = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, -9.7f}).build();
        // The vault screen needs a stored code and the paths the calculator sets up first.
        prefs.edit().putString("mpass", "0000").commit();
        Robolectric.buildActivity(CalculatorLockActivity.class).setup(); // sets the vault's paths
        ActivityController<MainActivity> vault = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = screen.get();
        TextView row = settings.findViewById(R.id.tvFaceDown);
        assertEquals("Off", row.getText().toString());

        // Open an app: the launchable apps by label.
        settings.findViewById(R.id.rlFaceDown).performClick();
        // Item 2 of the face-down dialog is Open an app, which brings up the list of apps.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog apps = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its text, which for the faked app is its Main activity's class
        // name.
        int index = Arrays.asList(apps.getItems()).indexOf("com.example.faceapp.Main");
        apps.clickOnItem(index);
        assertEquals("Open an app", row.getText().toString());
        // Back in the vault, face down opens the app.
        screen.pause().stop();
        // Pausing and resuming the vault gets it listening again under the newly saved setting.
        vault.pause().resume();
        // Drops the starts left over from building the screens, so the next read is the face-down
        // launch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        assertEquals("com.example.faceapp", nextStarted().getComponent().getPackageName());

        // Open a web page: an empty address is refused.
        screen.restart().resume();
        settings.findViewById(R.id.rlFaceDown).performClick();
        // Item 3 is Open a web page, which asks for an address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a web page address", ShadowToast.getTextOfLatestToast());
        // After refusing an empty address, the dialog stays open for another try.
        assertTrue(ask.isShowing());
        ((EditText) shadowOf(ask).getView()).setText("https://example.org");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.pause().stop();
        // A new vault screen is built to act on the web action.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        assertEquals(Uri.parse("https://example.org"), nextStarted().getData());

        // Off: face down does nothing.
        screen.restart().resume();
        settings.findViewById(R.id.rlFaceDown).performClick();
        // Item 0 turns the action off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        screen.pause().stop();
        assertFalse(prefs.getBoolean("faceDown", true));
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(sensors).sendSensorEventToListeners(faceDown);
        // With the action off, a face-down reading starts nothing.
        assertNull(nextStarted());
    }

    /** Change passcode with no time key held shows the clock, never the time-lock vault. */
    @Test
    public void changePasscodeWithoutTheTimeKeyAsksTheClock() {
        ((TimeLockApplication) app).clearTime();
        // With no time key held, the passcode row must go through CodeActivity to the clock.
        openSettings().findViewById(R.id.settingPasscode).performClick();
        Intent started = nextStarted();
        assertEquals(CodeActivity.class.getName(), started.getComponent().getClassName());
        CodeActivity code = Robolectric.buildActivity(CodeActivity.class, started).create().get();
        // CodeActivity finishes during creation and starts the clock instead, and nothing else is
        // started after it.
        assertTrue(code.isFinishing());
        assertEquals(ClockActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    /**
     * Registers pkg with a Main activity filtered for MAIN and LAUNCHER, so launcher queries list
     * it; its application name is set to the package name itself.
     */
    static void installLauncherApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
