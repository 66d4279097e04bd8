/*
 * Drives the calculator disguise and the vault behind it through Robolectric. Each test builds
 * CalculatorLockActivity, presses its keys by view id, and follows the intents the shadow
 * application records, building each next screen by hand from the exact intent that was started.
 * Results are handed back with receiveResult, since no screen returns on its own here. setUp runs
 * AsyncTask work on the calling thread and resets the static AppConstants.currentPath and
 * MainActivity.items, which the vault assertions read directly. It also writes the "mpass"
 * preference, the password the calculator compares against; first-run tests remove it.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calculator.vault.FileItem;
import com.calculator.vault.ImportActivity;
import com.calculator.vault.MainActivity;
import com.calculator.vault.MoveFileActivity;
import com.calculator.vault.ViewImageActivity;
import com.calculator.vault.ViewNoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;
import unnamed.AppConstants;
import unnamed.CalculatorLockActivity;
import unnamed.RippleView;
import unnamed.SetPasswordActivity;

/** The calculator disguise lock and the calculator vault behind it. */
@RunWith(AppTestRunner.class)
public class CalculatorTest {
    /**
     * Shared application; its shadow queues every activity and service started, and the helpers
     * pop that queue in order.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Background work of every AsyncTask runs inline on the calling thread. The result
        // callbacks are still posted to the paused main looper, which is why the vault steps call
        // idle after each action.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test. Clearing them keeps the vault at its root folder
        // with an empty item list for the next test.
        AppConstants.currentPath = null;
        MainActivity.items.clear();
        // The calculator password, as the first run stores it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mpass", "0000").commit();
    }

    /**
     * Runs every main-looper task whose time has come, without advancing the looper clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The calculator as the splash opens it. */
    private CalculatorLockActivity calculator() {
        // Built with an explicit intent like a launcher start. setup runs create, start, resume
        // and a first layout, and idle drains anything posted during start-up before the caller
        // looks at the screen.
        CalculatorLockActivity c = Robolectric.buildActivity(CalculatorLockActivity.class,
                new Intent(app, CalculatorLockActivity.class)).setup().get();
        idle();
        return c;
    }

    /**
     * Maps each character to a key view. Operators, '=', 'C' (reset), '<' (delete) and '.' have
     * fixed ids; any other character is looked up by resource name, so '7' finds calc_key7.
     */
    private static void press(Activity a, String keys) {
        for (char k : keys.toCharArray()) {
            int id;
            switch (k) {
                case '+': id = R.id.calc_plus; break;
                case '-': id = R.id.calc_minus; break;
                case '*': id = R.id.calc_multiply; break;
                case '/': id = R.id.calc_divide; break;
                case '=': id = R.id.calc_equal; break;
                case 'C': id = R.id.calc_reset; break;
                case '<': id = R.id.calc_del; break;
                case '.': id = R.id.calc_point; break;
                // getIdentifier returns 0 for a missing name. findViewById then yields null and
                // the click below throws, so an unknown character fails the test at once.
                default: id = a.getResources().getIdentifier("calc_key" + k, "id", a.getPackageName());
            }
            // performClick returns true only when a click listener ran, so this also checks that
            // each key is wired.
            assertTrue(a.findViewById(id).performClick());
        }
    }

    private static String display(Activity a) {
        return ((EditText) a.findViewById(R.id.calc_input)).getText().toString();
    }

    /**
     * 12+30= shows 42 and starts nothing. 8/2*3 gives 12 left to right (8/2=4, then 4*3=12). The
     * stored password followed by = opens MainActivity and finishes the calculator.
     */
    @Test
    public void calculatorComputesAndItsPasswordOpensTheVault() {
        CalculatorLockActivity c = calculator();
        // No Play billing service here: the anjlab library reports none, so nothing is bought.
        assertFalse(AppConstants.isBillingEnabled);
        // No purchase is made, so the ad-hiding preference is never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("hideAd"));
        press(c, "12+30=");
        assertEquals("42", display(c));
        // An ordinary sum must not start any screen; only the password does.
        assertNull(shadowOf(app).getNextStartedActivity());
        press(c, "C8/2*3=");
        assertEquals("12", display(c));
        // C first clears the 12, so the input is exactly 0000 when = is pressed.
        press(c, "C0000=");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.isFinishing());
    }

    /**
     * Types the whole code at once and taps OK. The screen wants the code twice, so callers call
     * this in pairs.
     */
    private static void enter(SetPasswordActivity s, String code) {
        ((EditText) s.findViewById(R.id.calc_setpass_input)).setText(code);
        s.findViewById(R.id.calc_setpass_ok).performClick();
    }

    /**
     * Pops the oldest recorded start. null means nothing was started since the last pop or clear.
     */
    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The first run sets the calculator password; the app-lock settings change it. */
    @Test
    public void firstRunSetsThePasswordAndTheAppLockSettingsChangeIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With mpass gone, the calculator treats the launch as a first run and asks for a password
        // through startActivityForResult.
        prefs.edit().remove("mpass").commit();
        // Back on the password screen returns no result: the calculator closes.
        CalculatorLockActivity first = calculator();
        // The request is read from the calculator's own shadow, so its intent can be replayed as
        // the key of the result.
        ShadowActivity.IntentForResult ask = shadowOf(first).getNextStartedActivityForResult();
        shadowOf(first).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(first.isFinishing());
        // The first run writes lock_bg.jpg into the app's files directory even when the user backs
        // out of the password screen.
        assertTrue(new File(app.getFilesDir(), "lock_bg.jpg").exists());

        // This fresh calculator still finds no mpass, so it asks again.
        CalculatorLockActivity c = calculator();
        ask = shadowOf(c).getNextStartedActivityForResult();
        SetPasswordActivity set = Robolectric.buildActivity(SetPasswordActivity.class, ask.intent).setup().get();
        // A two-digit code is rejected with the length toast before any confirmation step.
        enter(set, "12");
        assertEquals(app.getString(R.string.calc_setpass_length), ShadowToast.getTextOfLatestToast());
        // A second entry that differs from the first shows the mismatch toast; the screen stays
        // open and nothing is stored.
        enter(set, "2580");
        enter(set, "2581");
        assertEquals(app.getString(R.string.calc_setpass_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        assertFalse(prefs.contains("mpass"));
        // Two equal entries store the code in mpass and finish the screen.
        enter(set, "2580");
        enter(set, "2580");
        assertTrue(set.isFinishing());
        assertEquals("2580", prefs.getString("mpass", null));
        // The set screen's result code and intent are passed back to the calculator, as the system
        // would do on return.
        shadowOf(c).receiveResult(ask.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        // Right after setup, typing 0852= starts ListApplicationActivity instead of the vault.
        press(c, "0852=");
        assertEquals(ListApplicationActivity.class.getName(), nextScreen());

        // A relaunch does not ask again; the code opens the vault.
        shadowOf(app).clearNextStartedActivities();
        // The earlier intents were cleared, so nextScreen sees only what this launch starts.
        c = calculator();
        // With mpass set, a launch starts nothing by itself.
        assertNull(nextScreen());
        press(c, "2580=");
        assertEquals(MainActivity.class.getName(), nextScreen());

        // The app-lock settings' Change passcode sets a new code.
        ApplockSettingActivity settings = Robolectric.buildActivity(ApplockSettingActivity.class).setup().get();
        // Change passcode opens the same SetPasswordActivity for a result, with request code 121.
        settings.findViewById(R.id.rlChangePasscode).performClick();
        ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(121, ask.requestCode);
        set = Robolectric.buildActivity(SetPasswordActivity.class, ask.intent).setup().get();
        enter(set, "1470");
        enter(set, "1470");
        // The result is not fed back; the new code is already in mpass, and a new calculator reads
        // it from there.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        shadowOf(app).clearNextStartedActivities();
        c = calculator();
        // The old code now opens nothing. C clears it before the new code is typed.
        press(c, "2580=");
        assertNull(nextScreen());
        press(c, "C1470=");
        assertEquals(MainActivity.class.getName(), nextScreen());
    }

    /** After del empties the input, an operator works with no error toast; "." starts "0.". */
    @Test
    public void editingKeysKeepTheInputValid() {
        // 7 then delete empties the input. + on the empty input is accepted silently, and 5=
        // leaves 5.
        CalculatorLockActivity c = calculator();
        press(c, "7<+5=");
        assertEquals("5", display(c));
        assertNull(ShadowToast.getTextOfLatestToast());
        // C then . shows 0., so 0.5+1 evaluates to 1.5.
        press(c, "C.");
        assertEquals("0.", display(c));
        press(c, "5+1=");
        assertEquals("1.5", display(c));
    }

    /** With fingerprint on but none enrolled, the lock says so instead of making a key. */
    @Test
    public void fingerprintWithoutEnrolledFingerAsksToRegister() {
        // isFinger turns on the fingerprint path. The shadows report hardware present, no enrolled
        // fingers and a secure keyguard, so only the enrolment check fails.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFinger", true).commit();
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sfm = Shadow.extract(fm);
        sfm.setIsHardwareDetected(true);
        sfm.setHasEnrolledFingerprints(false);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        calculator();
        // The toast text is compared as a literal, not through a string resource.
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
    }

    /** A key's long touch fires again after a press that slid off the key; a shadow colour set on a key is drawn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keyLongTouchRearmsAndItsShadowIsDrawn() throws Exception {
        // Native graphics mode makes draw produce real pixels, which the shadow check at the end
        // reads back.
        RippleView key = calculator().findViewById(R.id.calc_key5);
        // A one-element array lets the lambda count firings.
        int[] fired = {0};
        key.setOnLongTouchListener(() -> fired[0]++);
        // The bitmap is 20 pixels wider and taller than the key, and the canvas is shifted by 10.
        // This leaves a 10-pixel margin on every side where a drop shadow can land.
        Bitmap shot = Bitmap.createBitmap(key.getWidth() + 20, key.getHeight() + 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.translate(10, 10);
        // Two rounds are run. The second count of 2 is reached only if sliding off at the end of
        // round one re-armed the key for the next down.
        for (int press = 1; press <= 2; press++) {
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Thread.sleep(650); // held past the long-touch time; the key checks it while drawing
            // Drawing after the 650 ms hold is what raises the count to the round number: 1, then
            // 2.
            key.draw(canvas);
            assertEquals(press, fired[0]);
            // (-50,-50) lies outside the key, so the touch slides off it.
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -50, -50, 0));
        }
        // Clears the earlier draws, so only the shadowed draw is left in the bitmap.
        shot.eraseColor(Color.TRANSPARENT);
        key.setShadowColor(Color.BLACK);
        key.draw(canvas);
        // Reads the pixel one row below the key's bottom edge, at its horizontal centre, shifted
        // by the 10-pixel margin. Any non-zero alpha there can only come from the shadow.
        assertTrue(Color.alpha(shot.getPixel(10 + key.getWidth() / 2, 10 + key.getHeight() + 1)) > 0);
    }

    // ---- the vault ----

    private ActivityController<MainActivity> vault;

    /**
     * Unlocks with 0000 and builds MainActivity from the intent the calculator started. The
     * controller is kept so a test can drive the vault's lifecycle.
     */
    private MainActivity openVault() {
        CalculatorLockActivity c = calculator();
        press(c, "0000=");
        vault = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return vault.get();
    }

    /**
     * Writes a 6x6 PNG of one colour and sets its modified time, which the vault's date sorts
     * read. For example, a at 1,000,000 ms sorts older than b at 2,000,000 ms.
     */
    private static File png(File dir, String name, int color, long modified) throws Exception {
        Bitmap b = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(modified);
        return f;
    }

    /**
     * Reads the vault's static item list in display order, so the assertions can compare it as a
     * bracketed string.
     */
    private static ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem i : MainActivity.items) names.add(i.name);
        return names;
    }

    /**
     * Positions change after every sort, move or delete, so each click looks its position up just
     * before it happens.
     */
    private static int indexOf(String name) {
        return names().indexOf(name);
    }

    /** Starts the screen MainActivity asked for, with the intent it used. */
    private static <T extends Activity> T next(MainActivity m, Class<T> type) {
        // Checks the target class before building, so a wrong screen fails here rather than later.
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Calls the long-click listener directly with a null view, using the position as the id too.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void vaultAddListSortOpenMoveRestoreDelete() throws Exception {
        MainActivity m = openVault();
        ListView list = m.findViewById(R.id.listView1);
        // Files sit in the external Pictures folder. Their times make a, then b, then note, run
        // from oldest to newest.
        File pics = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pics.mkdirs();
        File a = png(pics, "a.png", Color.RED, 1_000_000L);
        File b = png(pics, "b.png", Color.BLUE, 2_000_000L);
        // b's bytes are kept to compare the restored copy byte for byte.
        byte[] bBytes = Files.readAllBytes(b.toPath());
        File note = new File(pics, "note.txt");
        Files.write(note.toPath(), "my secret note".getBytes("UTF-8"));
        note.setLastModified(3_000_000L);

        // Add: tick the three files among those on the storage, then Add to vault.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Add asks for the import screen. peek leaves the intent queued for next() while keeping
        // it for receiveResult later.
        m.findViewById(R.id.add_btn).performClick();
        Intent importIntent = shadowOf(m).peekNextStartedActivity();
        ImportActivity imp = next(m, ImportActivity.class);
        ListView found = imp.findViewById(R.id.calc_import_list);
        // The import list finds exactly the three files written above.
        assertEquals(3, found.getAdapter().getCount());
        for (int i = 0; i < 3; i++) found.performItemClick(null, i, i);
        imp.findViewById(R.id.calc_import_add).performClick();
        idle();
        assertTrue(imp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
        // Import moves rather than copies: the original is gone from storage.
        assertFalse(a.exists());
        // The import result is passed back by hand, after which the vault list holds all three
        // files.
        shadowOf(m).receiveResult(importIntent, Activity.RESULT_OK, null);
        idle();
        File vault = new File(app.getFilesDir(), "locker1762");
        assertEquals(3, list.getAdapter().getCount());
        // getView is called with no recycled row, to check that a row binds the file name.
        View row = list.getAdapter().getView(indexOf("note.txt"), null, list);
        assertEquals("note.txt", ((TextView) row.findViewById(R.id.calc_item_name)).getText().toString());

        // Grid view shows the same three.
        m.findViewById(R.id.grid_style).performClick();
        // Grid style shows the grid over the same three items. List style is switched back before
        // the list is used again.
        AbsListView grid = m.findViewById(R.id.gridView1);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        m.findViewById(R.id.list_style).performClick();

        // Sort: new first, then old first.
        m.findViewById(R.id.rlSort).performClick();
        // Newest first follows the set times: note at 3,000,000, b at 2,000,000, a at 1,000,000.
        m.findViewById(R.id.radioNew).performClick();
        assertEquals("[note.txt, b.png, a.png]", names().toString());
        m.findViewById(R.id.rlSort).performClick();
        m.findViewById(R.id.radioOld).performClick();
        assertEquals("[a.png, b.png, note.txt]", names().toString());

        // Open the note, then an image.
        list.performItemClick(null, indexOf("note.txt"), 0);
        // A text file opens in the note viewer, which shows the file's content.
        ViewNoteActivity noteView = next(m, ViewNoteActivity.class);
        assertEquals("my secret note", ((TextView) noteView.findViewById(R.id.calc_note_text)).getText().toString());
        list.performItemClick(null, indexOf("a.png"), 0);
        ViewImageActivity imageView = next(m, ViewImageActivity.class);
        // An image opens in the image viewer with a drawable set.
        assertNotNull(((ImageView) imageView.findViewById(R.id.calc_image)).getDrawable());

        // Move a.png into a new folder "Trip".
        longPress(list, indexOf("a.png"));
        m.findViewById(R.id.rlMove).performClick();
        // Kept for receiveResult, for the same reason as the import intent.
        Intent moveIntent = shadowOf(m).peekNextStartedActivity();
        MoveFileActivity move = next(m, MoveFileActivity.class);
        ((ListView) move.findViewById(R.id.calc_move_list)).performItemClick(null, 0, 0);
        // Picking row 0 of the move list raises an alert whose view is an EditText for a new
        // folder name.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Trip");
        // Confirming creates Trip, moves a.png into it and finishes the picker once the looper is
        // idled.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(move.isFinishing());
        shadowOf(m).receiveResult(moveIntent, Activity.RESULT_OK, null);
        idle();
        assertTrue(new File(vault, "Trip/a.png").exists());
        // Trip now comes first, followed by the two files that remain at the root.
        assertEquals("[Trip, b.png, note.txt]", names().toString());

        // Restore b.png to the first folder offered, after a Back at the root: no clock opens.
        m.onBackPressed();
        longPress(list, indexOf("b.png"));
        m.findViewById(R.id.rlRestore).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((ListView) chooser.findViewById(R.id.lvDirs)).performItemClick(null, 0, 0);
        // A layout pass before the task's result arrives sees the list as its adapter was told.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight());
        // Idle delivers the restore task's result to the list.
        idle();
        // The file lands in a folder named after the app under external storage, byte-identical to
        // the original, and leaves the vault.
        File restored = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/b.png");
        assertArrayEquals(bBytes, Files.readAllBytes(restored.toPath()));
        assertFalse(new File(vault, "b.png").exists());
        assertNull(shadowOf(m).getNextStartedActivity());

        // Delete the note through its dialog.
        longPress(list, indexOf("note.txt"));
        m.findViewById(R.id.rlDelete).performClick();
        // The file is removed only through the confirm row of the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        // The same layout pass as for restore, made before the task's result arrives.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight());
        idle();
        assertFalse(new File(vault, "note.txt").exists());
        assertEquals("[Trip]", names().toString());

        // A folder opens and Back goes up.
        list.performItemClick(null, 0, 0);
        // Clicking the folder row opens Trip, which lists only a.png.
        idle();
        assertEquals("[a.png]", names().toString());
        m.onBackPressed();
        // Advances the looper a full second, so delayed work from Back runs before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("[Trip]", names().toString());
    }

    /** With the screen off, the vault closes and the calculator opens again. */
    @Test
    public void vaultClosesToCalculatorWhenScreenGoesOff() throws Exception {
        MainActivity m = openVault();
        // The screen is reported off before the vault is stopped.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        vault.pause().stop();
        // Nothing here idles the main looper. Instead the loop polls the real clock for up to 5
        // seconds, 100 ms at a time, until a started activity appears.
        long end = System.currentTimeMillis() + 5000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(CalculatorLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(m.isFinishing());
    }
}
