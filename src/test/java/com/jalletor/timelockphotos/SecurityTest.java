/*
 * Robolectric tests that unlock the vault through a VaultTest helper, reach features through the
 * settings screen, and check the secured-folder password, the intruder photo taken after a wrong
 * clock time, and the import of e-mail attachments. setUp must run first: it unlocks, sets a
 * preference, waits until the app has loaded its settings and buys the security pack. settingsRow
 * clicks one settings row and returns the intent that row started. The dialog helpers type into
 * and confirm dialogs, and the touch helpers turn an angle into a touch on the clock face. Results
 * are read from the "intruder" and "attachment" preferences and from VaultTest.records for
 * numbered folders.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import com.renneza.timelock.emailattachment.PopupActivity;
import unnamed.BillingActivity;

/** Secured-folder password, intruder selfie on a wrong time, e-mail attachments. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecurityTest {
    /**
     * Shared helper: its app, waitFor, openRoot, records and red byte array are reused by every
     * test.
     */
    final VaultTest vault = new VaultTest();
    TimeLockApplication app;

    @Before
    public void setUp() throws Exception {
        vault.unlock();
        app = vault.app;
        app.getSharedPreferences("ad", 0).edit().putBoolean("ifile", true).commit();
        vault.waitFor(() -> app.getSettings() != null); // the app loads its feature settings in the background
        app.purchaseSecurityPack(); // the test's own purchase: the billing stand-in never grants one
    }

    /** Settings (opened by the vault's settings button) > the given row. */
    Intent settingsRow(int row) {
        // The extra intent_cache_passcode carries getTimeKey(); the shadow's next started activity
        // is the row's target, or null if the click started nothing.
        BillingActivity settings = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("intent_cache_passcode", TimeLockApplication.getTimeKey())).setup().get();
        settings.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * field 0 means the first EditText in the dialog's view tree, for dialogs whose field has no
     * id the test uses; any other value is looked up as a view id.
     */
    static void type(AlertDialog d, int field, String text) {
        ((EditText) (field == 0 ? VaultTest.find(d.getWindow().getDecorView(), EditText.class) : d.findViewById(field))).setText(text);
    }

    static void ok(AlertDialog d) {
        // Idling after the click runs the work it posted before the caller asserts.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void securedFolderAsksItsOwnPassword() throws Exception {
        Intent secured = settingsRow(R.id.settingSecured);
        assertEquals(SecureActivity.class.getName(), secured.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<SecureActivity> c = Robolectric.buildActivity(SecureActivity.class, secured).setup();
        // The click toggles, so it runs only when the folder is hidden; clicking a visible folder
        // would hide its slot.
        if (!app.isSecuredFolderVisible()) c.get().findViewById(R.id.securedFolderVisible).performClick();
        c.get().findViewById(R.id.securedFolderPassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog change = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        type(change, R.id.changepassNewPassword, "open sesame");
        type(change, R.id.changepassNewPasswordRepeat, "open sesame");
        ok(change);
        assertFalse(change.isShowing());
        c.pause();
        assertTrue(app.isSecuredFolderPassword());

        SafeActivity root = vault.openRoot();
        // The vault lists the secured folder under slot -Integer.MAX_VALUE, and opening it starts
        // SafeActivity with folder Integer.MAX_VALUE.
        vault.waitFor(() -> VaultTest.slot(root, -Integer.MAX_VALUE) != null);
        VaultTest.slot(root, -Integer.MAX_VALUE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // One letter short: a wrong-password toast appears, the dialog stays open and nothing is
        // started.
        type(ask, 0, "open sesam");
        ok(ask);
        assertEquals(app.getString(R.string.safe_folder_secured_password_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        assertNull(shadowOf(root).getNextStartedActivity());
        type(ask, 0, "open sesame");
        ok(ask);
        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals(SafeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Integer.MAX_VALUE, opened.getIntExtra("folder", 0));
    }

    /** The secured folder's password field hides what is typed. */
    @Test
    public void securedFolderPasswordFieldHidesTheTypedText() throws Exception {
        app.setSecuredFolderPassword(true);
        SafeActivity root = vault.openRoot();
        vault.waitFor(() -> VaultTest.slot(root, -Integer.MAX_VALUE) != null);
        VaultTest.slot(root, -Integer.MAX_VALUE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = VaultTest.find(ask.getWindow().getDecorView(), EditText.class);
        assertTrue(field.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
    }

    /** ClockTest's way of entering a time: drag the hands, tap the centre. */
    static void enterTime(ClockActivity clock, int h, int m) {
        View face = clock.findViewById(R.id.clockBaseView);
        if (m != 0) drag(face, m * 6);
        if (h != 0) drag(face, h * 30);
        clock.findViewById(R.id.clockCenterButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Each drag presses at 0 degrees, the top of the face, then moves and lifts at the target
     * angle.
     */
    static void drag(View face, float to) {
        touch(face, MotionEvent.ACTION_DOWN, 0);
        touch(face, MotionEvent.ACTION_MOVE, to);
        touch(face, MotionEvent.ACTION_UP, to);
    }

    static void touch(View face, int action, float degrees) {
        // The point sits at 70% of the half width; y subtracts the cosine, so 0 degrees is
        // straight up and angles run clockwise. On a face 720 wide, 90 degrees gives centre 360, r
        // 252 and the point (612, 360).
        float centre = face.getWidth() / 2f, r = centre * 0.7f;
        double rad = Math.toRadians(degrees);
        face.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                centre + (float) (r * Math.sin(rad)), centre - (float) (r * Math.cos(rad)), 0));
        // One second of idling after each event lets the view handle the touch before the next
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void wrongTimeWithSpyOnPutsAPhotoInTheIntruderFolder() throws Exception {
        Intent spy = settingsRow(R.id.settingSpy);
        assertEquals(SpyActivity.class.getName(), spy.getComponent().getClassName());
        Robolectric.buildActivity(SpyActivity.class, spy).setup().get().findViewById(R.id.spycamActivated).performClick();
        assertTrue(app.isSpyCameraActivated());

        // the device: a front camera, and the permission granted
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);

        app.getSharedPreferences("helloworld", 0).edit().putBoolean("guide", false).commit();
        // The stored passcode is 10:25, so entering 3:10 below is a wrong time.
        ClockActivity.savePasscode(app, ClockActivity.buildPasscode(10, 25));
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class, new Intent(app, ClockActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A centre tap switches the clock into entry mode when it is not already there.
        if (!clock.passcodeEntry) clock.findViewById(R.id.clockCenterButton).performClick();
        enterTime(clock, 3, 10);

        // the sensor delivers one frame into the still-capture target
        assertNotNull(SpyActivity.intruderCamera);
        // Reflection reaches the modern camera object inside CameraCompat and then its
        // ImageReader; the field names must match that code.
        Field impl = unnamed.CameraCompat.class.getDeclaredField("modernImpl");
        impl.setAccessible(true);
        Object camera = impl.get(SpyActivity.intruderCamera);
        Field readerField = camera.getClass().getDeclaredField("reader");
        readerField.setAccessible(true);
        // The reader exists only after capture has started, so the test waits before taking its
        // surface.
        vault.waitFor(() -> { try { return readerField.get(camera) != null; } catch (Exception e) { return false; } });
        Surface surface = ((ImageReader) readerField.get(camera)).getSurface();
        // Drawing into the reader's surface and posting it delivers one frame for the still
        // capture.
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.MAGENTA);
        surface.unlockCanvasAndPost(canvas);
        // intruderCamera is cleared when capture finishes; by then a .jpg path is in the pending
        // intruder list.
        vault.waitFor(() -> SpyActivity.intruderCamera == null);
        assertTrue(app.getSharedPreferences("intruder", 0).getString("intruders", "").contains(".jpg"));

        // Opening the vault root imports pending intruder photos into folder 2147483642 and
        // empties the list to "[]".
        vault.openRoot();
        vault.waitFor(() -> VaultTest.records(app, 2147483642).size() == 1);
        assertEquals("[]", app.getSharedPreferences("intruder", 0).getString("intruders", ""));
    }

    @Test
    public void sentImageIsKeptInTheAttachmentsFolder() throws Exception {
        // Maps png to image/png so the shared file's kind can be recognised.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        // The manifest must route an image share to PopupActivity.
        assertEquals(PopupActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, send).setup().get();
        // PopupActivity finishes itself once it has handled the share.
        vault.waitFor(popup::isFinishing);
        vault.openRoot();
        vault.waitFor(() -> VaultTest.records(app, 2147483644).size() == 1);
        byte[] stored = java.nio.file.Files.readAllBytes(new File(VaultTest.records(app, 2147483644).get(0).getFilePath()).toPath());
        assertFalse(java.util.Arrays.equals(stored, vault.red));
        // The pending attachment list is emptied once the vault has imported it.
        assertEquals("[]", app.getSharedPreferences("attachment", 0).getString("attachments", ""));
    }

    @Test
    public void attachmentOfUnknownKindIsDroppedWithoutBlockingTheNextOne() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The pdf comes first in the pending list; only the png is imported into folder
        // 2147483644, and both source files are deleted, so the unknown kind does not block the
        // next entry.
        File pdf = new File(app.getFilesDir(), "1doc.pdf"), png = new File(app.getFilesDir(), "2pic.png");
        java.nio.file.Files.write(pdf.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(png.toPath(), vault.red);
        app.getSharedPreferences("attachment", 0).edit().putString("attachments",
                new org.json.JSONArray().put(pdf.getPath()).put(png.getPath()).toString()).commit();
        vault.openRoot();
        vault.waitFor(() -> VaultTest.records(app, 2147483644).size() == 1);
        assertFalse(pdf.exists());
        assertFalse(png.exists());
    }

    /** Turning the device while an attachment is copied keeps it once. */
    @Test
    public void attachmentIsKeptOnceWhenTheDeviceTurns() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        org.robolectric.android.controller.ActivityController<PopupActivity> c = Robolectric.buildActivity(PopupActivity.class, send).setup();
        // Landscape with width and height swapped mimics turning the device while the copy runs.
        android.content.res.Configuration turned = new android.content.res.Configuration(app.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = app.getResources().getConfiguration().screenWidthDp;
        c.configurationChange(turned);
        vault.waitFor(() -> c.get().isFinishing());
        // Exactly one pending entry: the recreated activity does not queue the same attachment
        // again.
        assertEquals(1, new org.json.JSONArray(app.getSharedPreferences("attachment", 0).getString("attachments", "[]")).length());
    }
}
