/*
 * Robolectric tests for the settings screen (BillingActivity) and the screens its rows open:
 * sound, language, auto-lock timeout, self-destruction, passcode change and the security-pack
 * purchase. setUp unlocks under 10:25 and keeps the resulting time key, which every screen
 * receives as "intent_cache_passcode"; tearDown puts the language back to index 0 and clears the
 * time. The main looper runs only when the test drives it, so the helpers click and then idle, and
 * read started activities one at a time from the shadow application. The last test follows a
 * passcode change from the clock-face drag through BackgroundService to files that decrypt only
 * under the new key.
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
import android.content.pm.ServiceInfo;
import android.content.pm.ResolveInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renneza.timelock.pro.android.data.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import unnamed.AppFeatures;
import unnamed.BillingActivity;
import unnamed.BillingStandInService;
import unnamed.ContentsDao;
import unnamed.CryptoUtils;
import unnamed.LanguageManager;
import unnamed.ContentItem;

@RunWith(AppTestRunner.class)
// The idle timer reads System.currentTimeMillis(): instrumenting its class lets the looper's clock
// drive it, as the real clock drives it on a device.
@Config(instrumentedPackages = "unnamed.AutoLockActivity")
public class SettingsTest {
    /**
     * The application under test, cast and stored in setUp; read by every test for stored settings
     * and string resources.
     */
    TimeLockApplication app;
    /**
     * Time key for 10:25, read just after setTime so it matches the unlocked state; passed to
     * every opened screen and used to encrypt the re-encryption test's files.
     */
    String oldKey;

    @Before
    public void setUp() throws Exception {
        // The cast succeeds only if the runner's application is a TimeLockApplication; otherwise
        // setUp throws ClassCastException.
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        BillingStandInService.reset();
        // The vault is open under 10:25, as after unlocking the clock.
        ClockActivity.savePasscode(app, ClockActivity.buildPasscode(10, 25));
        // The same passcode is saved and then set as the current time, so the stored passcode and
        // the live key agree before oldKey is taken.
        app.setTime(10, 25, ClockActivity.buildPasscode(10, 25));
        oldKey = TimeLockApplication.getTimeKey();
        // The feature table loads on a pool thread at start.
        for (int i = 0; i < 200 && app.getSettings() == null; i++) Thread.sleep(10);
        // Fails setUp if the settings have not appeared within about 200 × 10 ms of real time.
        assertNotNull(app.getSettings());
    }

    @After
    public void tearDown() {
        // Index 0 restores the default language, so a test that switched to Spanish (stored as
        // index 2) does not leave its locale for the next test.
        LanguageManager.getInstance().setLanguage(app, 0);
        app.clearTime();
    }

    private void idle() {
        // Runs every task due now on the main looper without advancing its clock; delayed tasks
        // stay queued until idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Each screen gets the current key under the same extra the settings rows forward, which
        // the first test asserts on every row's intent.
        Intent i = new Intent(app, type).putExtra("intent_cache_passcode", oldKey);
        // setup drives the activity through create, start and resume, so its views exist and its
        // click listeners are set.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private Intent nextStarted() {
        // Removes the intent it returns and yields null when none is queued, so each call sees
        // only activities started since the previous one.
        return shadowOf(app).getNextStartedActivity();
    }

    private void click(Activity a, int id) {
        // The idle afterwards runs whatever the click posted, so started activities and dialogs
        // exist before the caller asserts.
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void rowsOpenTheirScreensAndBackReturns() {
        // Each pair is a row id and the activity class that row must start; the loop clicks each
        // row, checks the started class and key, then backs out.
        Object[][] rows = {{R.id.settingSound, SoundActivity.class}, {R.id.settingPasscode, CodeActivity.class},
                {R.id.settingDestruction, DestructionActivity.class}, {R.id.settingLock, LockActivity.class}};
        // Built through a controller rather than open so the test can pause and resume the same
        // instance.
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("intent_cache_passcode", oldKey)).setup();
        BillingActivity settings = controller.get();
        // The SD-card toggle is stored when the screen is left.
        click(settings, R.id.settingExternal);
        assertFalse(app.isStoreExternalEnabled());
        // Pausing is what stores the toggle: before it the application still reports false, after
        // it true.
        controller.pause();
        assertTrue(app.isStoreExternalEnabled());
        // Resumed again because the remaining clicks go to this same settings instance.
        controller.resume();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingDestruction).getVisibility());
        for (Object[] row : rows) {
            click(settings, (Integer) row[0]);
            // The intent is consumed here, so the next iteration reads only its own row's started
            // activity.
            Intent started = nextStarted();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals(oldKey, started.getStringExtra("intent_cache_passcode"));
            // The screen is built from the exact intent settings started, so it runs with the key
            // settings forwarded.
            ActivityController<? extends Activity> screen =
                    Robolectric.buildActivity(((Class<?>) row[1]).asSubclass(Activity.class), started).setup();
            screen.get().onBackPressed();
            // Back on each sub-screen finishes it rather than starting another screen.
            assertTrue(screen.get().isFinishing());
        }
        click(settings, R.id.settingHelp);
        Intent help = nextStarted();
        assertEquals(FullGuideActivity.class.getName(), help.getComponent().getClassName());
        // The default is true, so this passes only if the help intent carries the extra set to
        // false.
        assertFalse(help.getBooleanExtra("FIRSTGUIDE", true));
        click(settings, R.id.settingSupport);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Support starts a chooser wrapping the mail intent; the wrapped intent is read out to
        // check its type and recipient.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The first recipient must be the app's own string resource.
        assertEquals(app.getString(R.string.settingSupportEmailTo), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Without the security pack, Spy and Secured offer the purchase instead of a screen.
        click(settings, R.id.settingSpy);
        // Null shows that no activity started; the popup asserted next is the only response.
        assertNull(nextStarted());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The language row closes settings and opens the language screen.
        click(settings, R.id.settingLanguage);
        assertEquals(LanguageActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Settings itself finishes, in addition to starting the language screen.
        assertTrue(settings.isFinishing());
    }

    /**
     * Assumes the drawable is a GradientDrawable and returns its color for the default state,
     * which distinguishes the on and off switch images.
     */
    private static int color(Drawable d) {
        return ((GradientDrawable) d).getColor().getDefaultColor();
    }

    private static int color(Activity a, int row) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the switch
        // image at the row's right.
        return color(((TextView) a.findViewById(row)).getCompoundDrawables()[2]);
    }

    @Test
    public void twoSoundTogglesAreStored() {
        SoundActivity sound = open(SoundActivity.class);
        // Only the safe and destruction toggles are clicked; indicator and deletion are expected
        // on without a click of their own.
        click(sound, R.id.soundSafe);
        click(sound, R.id.soundDestruction);
        assertTrue(app.isSoundIndicatorActive());
        assertFalse(app.isSoundSafeActive());
        assertTrue(app.isSoundDeletionActive());
        assertFalse(app.isSoundDestructionActive());
        // Coming back shows the stored states.
        SoundActivity again = open(SoundActivity.class);
        // Colors are compared because the drawable objects differ between the resource and the
        // view.
        assertEquals(color(app.getDrawable(R.drawable.switch_off)), color(again, R.id.soundSafe));
        assertEquals(color(app.getDrawable(R.drawable.switch_on)), color(again, R.id.soundIndicator));
        // A click on the reopened screen flips the stored safe state back to true.
        click(again, R.id.soundSafe);
        assertTrue(app.isSoundSafeActive());
    }

    @Test
    public void pickingEspanolRestartsTheScreenUnderEs() {
        LanguageActivity language = open(LanguageActivity.class);
        // One click switches the locale, stores the index, finishes the screen and starts it
        // again.
        click(language, R.id.languageEspanol);
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
        // The default 0 in getInt makes the assertion fail if nothing was stored; 2 is the index
        // stored for Spanish.
        assertEquals(2, app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE).getInt("languageIndex", 0));
        assertTrue(language.isFinishing());
        Intent restarted = nextStarted();
        assertEquals(LanguageActivity.class.getName(), restarted.getComponent().getClassName());
        // Built from the restart intent to check that the new instance runs under "es".
        LanguageActivity again = Robolectric.buildActivity(LanguageActivity.class, restarted).setup().get();
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
        // The check mark is the right-hand drawable, present on the chosen row only.
        assertNotNull(((TextView) again.findViewById(R.id.languageEspanol)).getCompoundDrawables()[2]);
        assertNull(((TextView) again.findViewById(R.id.languageEnglish)).getCompoundDrawables()[2]);
        // Back leads to the settings screen.
        again.onBackPressed();
        // Back from the language screen starts settings anew rather than just finishing.
        assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void twoMinuteTimeoutLocksTheVaultAfterTwoIdleMinutes() {
        LockActivity lock = open(LockActivity.class);
        // The first option stores index 0, the timeout this test's name calls two minutes.
        click(lock, R.id.lockOption1);
        assertEquals(0, app.getLockOptionIndex());
        assertNotNull(((TextView) lock.findViewById(R.id.lockOption1)).getCompoundDrawables()[2]);
        lock.onBackPressed();
        // Consumes the intent back started, so the later null check sees only what the idle vault
        // starts.
        nextStarted();

        BillingActivity vault = open(BillingActivity.class);
        // 100 s of looper time is below the 120 s timeout, so the vault stays open and nothing
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertFalse(vault.isFinishing());
        assertNull(nextStarted());
        // 100 + 25 = 125 s passes 120 s: the vault finishes and the clock screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(vault.isFinishing());
        assertEquals(ClockActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void choosingNeverWhileACheckIsPendingDoesNotLock() {
        // Index 0 is set first, so a two-minute check is already pending when Never is chosen.
        app.setLockOptionIndex(0);
        LockActivity lock = open(LockActivity.class);
        click(lock, R.id.lockOption5);
        // The fifth option stores index 4; 30 minutes of looper time later the screen is still
        // open and nothing started.
        assertEquals(4, app.getLockOptionIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse(lock.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * Opens the purchase popup from the security segment, checks its positive button reads "buy"
     * and presses it, then idles so the result is applied.
     */
    private void buy(BillingActivity settings) {
        click(settings, R.id.settingSecuritySegment);
        // The latest dialog is the one the segment click just showed.
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.btn_buy), popup.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void packStaysLockedUntilTheStandInAnswersAPurchase() {
        // Play answers the billing action; here the stand-in stands in for it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // A resolve entry for the billing bind action, so the app's lookup of a billing service
        // finds one.
        ResolveInfo play = new ResolveInfo();
        play.serviceInfo = new ServiceInfo();
        play.serviceInfo.packageName = "com.android.vending";
        play.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, play);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"),
                Robolectric.setupService(BillingStandInService.class).onBind(null));
        BillingActivity settings = open(BillingActivity.class);
        TextView title = settings.findViewById(R.id.settingSecuritySegmentTitle);
        assertEquals(app.getString(R.string.setting_header_41), title.getText().toString());

        buy(settings);
        assertFalse(app.getBooleanSetting(AppFeatures.keys[2]));
        assertEquals(app.getString(R.string.setting_header_41), title.getText().toString());

        // Only after answerPurchase does the second buy turn keys[2] and keys[4] on and change the
        // title to setting_header_4.
        BillingStandInService.answerPurchase("package_security");
        buy(settings);
        assertTrue(app.getBooleanSetting(AppFeatures.keys[2]));
        assertTrue(app.getBooleanSetting(AppFeatures.keys[4]));
        assertEquals(app.getString(R.string.setting_header_4), title.getText().toString());
        // Now the row opens its screen instead of the popup.
        click(settings, R.id.settingSpy);
        assertNotNull(nextStarted());
        // Notes stay locked: only the security pack was bought.
        assertFalse(app.getBooleanSetting(AppFeatures.keys[3]));
    }

    @Test
    public void selfDestructionSwitchAndMethodAreKept() {
        DestructionActivity destruction = open(DestructionActivity.class);
        click(destruction, R.id.destructionActivated);
        click(destruction, R.id.destructMethod1);
        assertTrue(app.isSelfDestructionActive());
        DestructionActivity again = open(DestructionActivity.class);
        assertNull(((TextView) again.findViewById(R.id.destructMethod0)).getCompoundDrawables()[2]);
        assertNotNull(((TextView) again.findViewById(R.id.destructMethod1)).getCompoundDrawables()[2]);
    }

    // Drags a hand of the code screen's face from angle a to angle b (degrees from 12 o'clock).
    private void drag(View face, float a, float b) {
        // The centre of the face and a radius of one third of its width keep all three touch
        // points inside the face.
        float cx = face.getWidth() / 2f, cy = face.getHeight() / 2f, r = face.getWidth() / 3f;
        // All three events share the down time t; event times t, t+1, t+2 keep them in order.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The move lands halfway between the angles, e.g. 120° for a drag from 0 to 240.
        float[] angles = {a, (a + b) / 2, b};
        for (int i = 0; i < 3; i++) {
            double rad = Math.toRadians(angles[i]);
            MotionEvent e = MotionEvent.obtain(t, t + i, actions[i],
                    (float) (cx + r * Math.sin(rad)), (float) (cy - r * Math.cos(rad)), 0);
            face.dispatchTouchEvent(e);
            // Recycling returns the event to MotionEvent's pool once it has been dispatched.
            e.recycle();
        }
    }

    /**
     * Encodes a blank PNG of the given size with the JVM's ImageIO; the widths differ per file, so
     * a decoded width identifies which photo it is.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads the whole decrypted stream into memory in 4 KB chunks; try-with-resources closes the
     * decrypting stream and the file under it.
     */
    private static byte[] decrypt(File f, String key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = CryptoUtils.decryptStream(new FileInputStream(f), key)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void changingTheTimeReEncryptsEveryPhoto() throws Exception {
        // Two photos stored under 10:25.
        ContentsDao dao = new ContentsDao(app);
        File[] files = new File[2];
        int[] widths = {20, 30};
        byte[][] plain = {png(widths[0], 10), png(widths[1], 15)};
        for (int i = 0; i < 2; i++) {
            files[i] = new File(app.getFilesDir(), "photo" + i);
            // Encrypted under oldKey, the key the vault holds at 10:25, as a stored photo would
            // be.
            try (OutputStream out = CryptoUtils.encryptStream(new FileOutputStream(files[i]), oldKey)) {
                out.write(plain[i]);
            }
            ContentItem item = new ContentItem();
            item.setPath(files[i].getAbsolutePath());
            item.setDate(System.currentTimeMillis());
            // The DAO is opened and closed around each insert.
            dao.open();
            dao.insert(item);
            dao.close();
        }

        // Settings > Passcode: drag the minute hand to 40, the hour hand to 7, tap the centre twice.
        CodeActivity code = open(CodeActivity.class);
        View face = code.findViewById(R.id.settings_code_face);
        // Both drags start at 12. 240° of 360 on the minute hand is 240 / 6 = 40 minutes; 210° on
        // the hour hand is 210 / 30 = 7 hours, giving "07:40".
        drag(face, 0, 240);
        drag(face, 0, 210);
        assertEquals("07:40", ((TextView) code.findViewById(R.id.settings_code_time)).getText().toString());
        click(code, R.id.settings_code_center);
        // The first tap on the centre queues no service; only the second does.
        assertNull(shadowOf(app).peekNextStartedService());
        click(code, R.id.settings_code_center);
        // Taking the queued start here consumes it, so the loop below sees only later starts.
        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), queued.getComponent().getClassName());
        Intent vaultIntent = nextStarted();
        assertEquals(SafeActivity.class.getName(), vaultIntent.getComponent().getClassName());
        assertTrue(code.isFinishing());

        // The service runs the queued job; the vault follows it and saves the new time.
        ServiceController<BackgroundService> service =
                Robolectric.buildService(BackgroundService.class, queued).create().startCommand(0, 1);
        // The vault is brought up from the started intent, as the system would after the code
        // screen finishes.
        Robolectric.buildActivity(SafeActivity.class, vaultIntent).setup();
        String newKey = TimeLockApplication.computeTimeKey(7, 40);
        // Polls up to 500 rounds of 100 ms looper time plus 10 ms real sleep, stopping as soon as
        // the application's key equals the key for 7:40.
        for (int i = 0; i < 500 && !newKey.equals(TimeLockApplication.getTimeKey()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The system hands every later start of the service to the running one.
            for (Intent again; (again = shadowOf(app).getNextStartedService()) != null; ) {
                // Start ids continue from 2, so each delivered start gets a fresh, rising id.
                service.withIntent(again).startCommand(0, i + 2);
            }
            // Real time for work on threads other than the main looper.
            Thread.sleep(10);
        }
        assertEquals(newKey, TimeLockApplication.getTimeKey());
        // The default "" makes the comparison fail if nothing was saved.
        String stored = app.getSharedPreferences("passcode", Context.MODE_PRIVATE).getString("storedPassword", "");
        assertEquals(ClockActivity.buildPasscode(7, 40), stored);
        assertFalse(stored.equals(ClockActivity.buildPasscode(10, 25)));
        for (int i = 0; i < 2; i++) {
            // Decrypting with the new key must give back the exact original bytes, and decoding
            // them must give the original width (20 or 30).
            byte[] bytes = decrypt(files[i], newKey);
            assertTrue(Arrays.equals(plain[i], bytes));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertEquals(widths[i], bitmap.getWidth());
        }
    }
}
