/*
 * Robolectric tests of the vault screen, SafeActivity: importing photos, a video and a camera
 * shot, date headers and thumbnails, folders, delete and export, the upsell popup, cursor closing
 * and the idle lock after dismissed dialogs. The nested Media provider is registered under the
 * "media" authority and serves the static rows list that unlock fills with two PNGs and a video
 * byte pattern. pump plays the system's part: it advances the looper, hands every queued service
 * start to one BackgroundService controller with rising start ids, and sleeps so worker threads
 * progress. waitFor repeats pump until a condition holds, which is how each test waits on the
 * vault's asynchronous work.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.luminous.pick.CustomGalleryActivity;
import com.renneza.timelock.pro.android.data.service.BackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import unnamed.ContentsDao;
import unnamed.FoldersDao;
import unnamed.ContentItem;
import unnamed.MediaItemWrapper;

/** The time-lock vault (SafeActivity): browse, import, folders, delete, export, upsell. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VaultTest {
    /** The device's MediaStore: rows made for the run, files on disk. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test and the provider instance Robolectric creates share one list; unlock
         * clears and refills it before each test.
         */
        static final List<Object[]> rows = new ArrayList<>(); // _id, kind (0 image, 1 video), path, date

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The URI path chooses the kind: any path containing "/video/" returns kind 1 rows,
            // every other path kind 0 rows.
            boolean video = uri.getPath().contains("/video/");
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                if ((int) r[1] != (video ? 1 : 0)) continue;
                // A numeric last segment selects one id: ".../video/media/3" returns only row 3,
                // while a collection URI returns every row of that kind.
                if (uri.getLastPathSegment().matches("\\d+") && (long) r[0] != Long.parseLong(uri.getLastPathSegment())) continue;
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    out[i] = projection[i].equals("_id") ? r[0] : projection[i].equals("_data") ? r[2]
                            : projection[i].equals("_display_name") ? new File((String) r[2]).getName() : r[3];
                c.addRow(out);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Looks up the id regardless of kind and opens the file read-only; an unknown id
            // throws FileNotFoundException.
            for (Object[] r : rows)
                if ((long) r[0] == Long.parseLong(uri.getLastPathSegment()))
                    return ParcelFileDescriptor.open(new File((String) r[2]), ParcelFileDescriptor.MODE_READ_ONLY);
            throw new java.io.FileNotFoundException(uri.toString());
        }

        static String scanned; // a file the system was asked to index (a camera output)

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Records the argument, the path the vault wants indexed, and always answers with the
            // image URI ending in 100.
            scanned = arg;
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/100"));
            return out;
        }

        /**
         * These operations do nothing: they return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    TimeLockApplication app; // also used by SecurityTest
    /**
     * One controller for the whole test, created lazily by pump, so later starts reach the running
     * service as they would on a device.
     */
    ServiceController<BackgroundService> service;
    /**
     * Counts up across pump calls, giving each delivered start a new id.
     */
    int startId;
    byte[] red, green, video;

    @Before
    public void unlock() throws Exception {
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        // Every test starts with the key for 10:30 in place, the key openRoot passes to the vault.
        TimeLockApplication.updateTimeKey(10, 30);
        // The provider is registered before the rows are filled; each test sees exactly these
        // three rows.
        Robolectric.setupContentProvider(Media.class, "media");
        Media.rows.clear();
        red = png(Color.RED);
        green = png(Color.GREEN);
        video = new byte[3000];
        // A repeating pattern (each index times 13, cut to a byte), so the video's bytes differ
        // from the PNGs and from stored encrypted data.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 13);
        long now = System.currentTimeMillis();
        // Ids 1 and 2 are images and id 3 the video; all three carry the current time, so they
        // fall under today's header.
        Media.rows.add(new Object[]{1L, 0, write("red.png", red), now});
        Media.rows.add(new Object[]{2L, 0, write("green.png", green), now});
        Media.rows.add(new Object[]{3L, 1, write("clip.mp4", video), now});
    }

    static byte[] png(int color) {
        // A solid 120 × 120 image, so the centre pixel of any decoded thumbnail is exactly the
        // color used.
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    String write(String name, byte[] data) throws Exception {
        // Files live in the external cache dir; the absolute path becomes the row's _data.
        File f = new File(app.getExternalCacheDir(), name);
        Files.write(f.toPath(), data);
        return f.getAbsolutePath();
    }

    /** The OS's part: idle the main thread and hand started services their start commands. */
    void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // The first queued start creates the service; later ones reuse it.
            if (service == null) service = Robolectric.buildService(BackgroundService.class, next).create();
            service.withIntent(next).startCommand(0, ++startId);
        }
        // Real time for worker threads, then an idle runs what they posted to the main looper.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 pumps of at least 300 ms of looper time each; the final assert fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) pump();
        assertTrue(condition.getAsBoolean());
    }

    /** As the clock's openVault starts it (folder 0) or a folder tap (SafeFolderActivity.openFolder). */
    SafeActivity open(Intent intent) throws InterruptedException {
        SafeActivity a = Robolectric.buildActivity(SafeActivity.class, intent).setup().get();
        pump();
        // Up to 50 more pumps until the list shows rows; returns even if it is still empty.
        for (int i = 0; i < 50 && rows(a).isEmpty(); i++) pump();
        return a;
    }

    SafeActivity openRoot() throws InterruptedException {
        // No folder extra is given, which opens the root folder.
        return open(new Intent(app, SafeActivity.class).putExtra("intent_cache_passcode", TimeLockApplication.getTimeKey()));
    }

    static List<TimeLockApplication.ListItem> rows(SafeActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<TimeLockApplication.ListItem> out = new ArrayList<>();
        // A list without an adapter yields an empty result rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add((TimeLockApplication.ListItem) list.getAdapter().getItem(i));
        return out;
    }

    static List<TimeLockApplication.ContentRecord> records(TimeLockApplication app, int folder) {
        return app.getContents(folder);
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, root included; returns the first match in child order, or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Add > the n-th option of the add dialog. */
    void addOption(SafeActivity a, int which) {
        a.findViewById(R.id.add).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The item index picks the option: 0 Photos, 1 the video picker, 2 Take a photo.
        shadowOf(d).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add > Photos: the multi-pick gallery, the given rows ticked, Done. */
    void importPhotos(SafeActivity a, int... positions) throws InterruptedException {
        addOption(a, 0);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomGalleryActivity.class.getName(), pick.getComponent().getClassName());
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = find(gallery.getWindow().getDecorView(), GridView.class);
        // The position is passed as both position and id of the clicked cell.
        for (int p : positions) grid.performItemClick(grid.getChildAt(p), p, p);
        // The first Button found depth-first in the gallery is taken as Done.
        find(gallery.getWindow().getDecorView(), Button.class).performClick();
        // Hands the gallery's result intent back to the vault as its activity result.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
    }

    void dismissUpsell() {
        // The same flag the upsell test shows being stored after its check box is ticked; set
        // beforehand, it keeps the popup from covering later dialogs.
        app.getSharedPreferences("ad", 0).edit().putBoolean("ifile", true).commit();
    }

    @Test
    public void importShowsTodayShelfWithThumbnailsAndEncryptsFiles() throws Exception {
        dismissUpsell();
        SafeActivity a = openRoot();
        importPhotos(a, 0, 1);
        // The video option uses a GET_CONTENT pick; the result URI points at provider row 3.
        addOption(a, 1);
        Intent getVideo = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, getVideo.getAction());
        shadowOf(a).receiveResult(getVideo, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/3")));
        // Add > Take a photo: the camera app writes its picture where EXTRA_OUTPUT says
        addOption(a, 2);
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Only call sets scanned, so by now the vault has passed the camera's output path to the
        // provider.
        File shot = new File(Media.scanned);
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), red);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Four records: two photos, the video and the camera shot.
        waitFor(() -> records(app, 0).size() == 4);
        assertFalse(shot.exists()); // a capture is moved into the vault
        waitFor(() -> rows(a).stream().anyMatch(r -> r instanceof TimeLockApplication.ContentGroupItem));

        String today = new TimeLockApplication.DateHeaderItem(System.currentTimeMillis()).getTitle();
        List<TimeLockApplication.ListItem> rows = rows(a);
        int found = -1;
        for (int i = 0; i < rows.size(); i++) if (today.equals(rows.get(i).getTitle())) found = i;
        final int header = found;
        assertTrue("a header for today", header >= 0);
        // The row after today's header holds all four items.
        assertEquals(4, rows.get(header + 1).getCount());

        // the shelf's slots show the decoded thumbnails of the two photos
        ListView list = a.findViewById(R.id.list);
        waitFor(() -> {
            // Subtracting the first visible position turns the adapter position into a child index
            // of the list.
            View shelf = list.getChildAt(header + 1 - list.getFirstVisiblePosition());
            int colored = 0;
            for (int id : new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4}) {
                ImageView img = shelf.findViewById(id);
                if (img.getDrawable() instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
                    int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
                    if (c == Color.RED || c == Color.GREEN) colored++;
                }
            }
            // Three colored slots: the red and green photos and the red camera shot; the video's
            // slot has no red or green centre.
            return colored == 3;
        });

        // stored files are encrypted, not the plain bytes
        for (TimeLockApplication.ContentRecord r : records(app, 0)) {
            byte[] stored = Files.readAllBytes(new File(r.getFilePath()).toPath());
            assertTrue(stored.length > 0);
            // A stored file equal to any plain input would mean it was not encrypted.
            assertFalse(Arrays.equals(stored, red) || Arrays.equals(stored, green) || Arrays.equals(stored, video));
        }
    }

    /** The view of a shelf slot whose tag is the given id (content id, or -folder id). */
    static View slot(SafeActivity a, int tag) {
        ListView list = a.findViewById(R.id.list);
        // Only visible slot containers count, and the tag must be an Integer equal to the given
        // id; a hidden slot or one with another tag is skipped.
        for (int r = 0; r < list.getChildCount(); r++)
            for (int id : new int[]{R.id.img1container, R.id.img2container, R.id.img3container, R.id.img4container}) {
                View v = list.getChildAt(r).findViewById(id);
                if (v != null && v.getVisibility() == View.VISIBLE && Integer.valueOf(tag).equals(v.getTag())) return v;
            }
        return null;
    }

    int folderNamed(String name) {
        // Searches the application's folder cache by name; 0 means no such folder yet, which the
        // waits treat as not ready.
        for (unnamed.FolderDetail f : app.getFolderCache().values())
            if (name.equals(f.getName())) return f.getId();
        return 0;
    }

    /** The name dialog (activity_safe_folder_name): type a name, OK. */
    static void typeName(String name) {
        // Idle first so the name dialog opened by the preceding click exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = find(d.getWindow().getDecorView(), EditText.class);
        field.setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String caption(View slot) {
        // Child 1 of a slot container is its caption TextView.
        return ((TextView) ((ViewGroup) slot).getChildAt(1)).getText().toString();
    }

    @Test
    public void folderCreateImportRenameDeleteItemAndExport() throws Exception {
        dismissUpsell();
        // Marks external storage as mounted, since the export writes to the public Pictures
        // folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        SafeActivity root = openRoot();
        root.findViewById(R.id.folder).performClick();
        typeName("Trip");
        waitFor(() -> folderNamed("Trip") != 0 && slot(root, -folderNamed("Trip")) != null);
        int trip = folderNamed("Trip");
        assertEquals("Trip", caption(slot(root, -trip)));

        // tap the folder: it opens as a vault folder, and imports go into it
        slot(root, -trip).performClick();
        Intent openTrip = shadowOf(root).getNextStartedActivity();
        // Tapping the folder starts a vault for it, with the folder id in the "folder" extra.
        assertEquals(trip, openTrip.getIntExtra("folder", 0));
        SafeActivity inTrip = open(openTrip);
        importPhotos(inTrip, 0, 1);
        waitFor(() -> records(app, trip).size() == 2 && slot(inTrip, records(app, trip).get(1).getId()) != null);
        // The root stays empty: the imports went into the folder that was open.
        assertTrue(records(app, 0).isEmpty());

        // long-press a photo, Delete, Yes
        int gone = records(app, trip).get(0).getId();
        // performLongClick returns true only if a listener handled it, which puts the slot into
        // selection for the Delete button.
        assertTrue(slot(inTrip, gone).performLongClick());
        inTrip.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> records(app, trip).size() == 1);
        assertNull(slot(inTrip, gone));

        // long-press the other one, Save: its decrypted bytes land in the public Pictures folder
        TimeLockApplication.ContentRecord kept = records(app, trip).get(0);
        assertTrue(slot(inTrip, kept.getId()).performLongClick());
        inTrip.findViewById(R.id.save).performClick();
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // Waits until exactly one non-empty file is in Pictures and the latest dialog is closed.
        waitFor(() -> pictures.listFiles() != null && pictures.listFiles().length == 1 && pictures.listFiles()[0].length() > 0
                && !((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing());
        byte[] exported = Files.readAllBytes(pictures.listFiles()[0].toPath());
        assertTrue(Arrays.equals(exported, red) || Arrays.equals(exported, green));
        // The exported file must differ from the stored one, which is still encrypted.
        assertFalse(Arrays.equals(exported, Files.readAllBytes(new File(kept.getFilePath()).toPath())));

        // back at the root: long-press the folder, Rename, "Beach"
        assertTrue(slot(root, -trip).performLongClick());
        // Item 0 of the folder's options is Rename; the later delete test uses item 1 for Delete.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        typeName("Beach");
        waitFor(() -> slot(root, -trip) != null && "Beach".equals(caption(slot(root, -trip))));
    }

    @Test
    public void upsellPopupShowsAndNextOpensSettings() throws Exception {
        // No dismissUpsell here, so the vault shows its popup when opened.
        SafeActivity root = openRoot();
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(app.getString(R.string.ifile_advertise_text),
                ((TextView) popup.findViewById(R.id.message)).getText().toString());
        ((android.widget.CheckBox) popup.findViewById(R.id.check)).setChecked(true);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unnamed.BillingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("ad", 0).getBoolean("ifile", false));
    }

    @Test
    public void specialFoldersOfferNoRenameOrDelete() throws Exception {
        dismissUpsell();
        SafeActivity root = openRoot();
        // A slot whose tag is −2147483644, the negative of a folder id found in the folder cache.
        waitFor(() -> slot(root, -2147483644) != null);
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(slot(root, -2147483644).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Long-pressing it shows no new dialog: the latest dialog is still the one from before.
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        assertTrue(app.getFolderCache().containsKey(2147483644));
    }

    /** Items of one local day share one date header, outside UTC too. */
    @Test
    public void itemsOfOneLocalDayShareOneHeader() {
        // The JVM default zone is saved here and restored in finally, so later tests keep their
        // zone.
        TimeZone utc = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            ContentsDao contents = new ContentsDao(app);
            // Dec 10, 2026 at 08:00, 10:00 and 20:00 in Tokyo: 23:00 on Dec 9 to 11:00 on Dec 10 UTC.
            for (int hour : new int[] {8, 10, 20}) {
                ContentItem item = new ContentItem();
                item.setPath(write(hour + ".png", red));
                // GregorianCalendar uses the default zone, so the three times are local Tokyo
                // hours.
                item.setDate(new GregorianCalendar(2026, Calendar.DECEMBER, 10, hour, 0).getTimeInMillis());
                contents.insert(item);
            }
            app.refreshFolderContents(contents, new FoldersDao(app), 0);
            long headers = app.getFolderById(0).getLabels().stream()
                    .filter(l -> l instanceof TimeLockApplication.DateHeaderItem).count();
            // Grouping by UTC day would give two headers here, because 08:00 in Tokyo is the
            // previous day in UTC.
            assertEquals(1, headers);
        } catch (Exception e) {
            // Checked exceptions from the DAO and file writes are rethrown as test failures.
            throw new AssertionError(e);
        } finally {
            TimeZone.setDefault(utc);
        }
    }

    /** The add dialog counts from 1 to the total, as the task's counter runs past both ends. */
    @Test
    public void progressCountStaysWithinTheTask() throws Exception {
        dismissUpsell();
        SafeActivity a = openRoot();
        // Left unfinished: the results are not pumped, so the dialog stays up while the broadcasts
        // below arrive.
        importPhotos(a, 0, 1); // the add dialog is up and listens for progress
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int current : new int[] {0, 3}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("my-event")
                    .putExtra("working", true).putExtra("listTotal", 2).putExtra("listCurrent", current));
            shadowOf(Looper.getMainLooper()).idle();
            // With a total of 2, a current of 0 must show 1 and a current of 3 must show 2; the
            // count is kept between 1 and the total.
            String expected = app.getString(R.string.safe_add_percentage_processing, current == 0 ? 1 : 2, 2);
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith(expected));
        }
    }

    /** Refreshing a folder leaves no cursor of the vault's tables open. */
    @Test
    public void folderRefreshClosesItsCursors() throws Exception {
        ContentsDao contents = new ContentsDao(app);
        ContentItem item = new ContentItem();
        item.setPath(write("kept.png", red));
        contents.insert(item);
        // Reset so only cursors left open by this refresh are reported.
        org.robolectric.shadows.ShadowCloseGuard.reset();
        app.refreshFolderContents(contents, new FoldersDao(app), 0);
        for (Throwable open : org.robolectric.shadows.ShadowCloseGuard.getErrors())
            for (StackTraceElement e : open.getStackTrace())
                assertFalse(e.toString(), e.getMethodName().equals("queryRange"));
    }

    /** A dialog closed with no choice (No, back) gives the idle timer back, so the idle vault locks. */
    @Test
    @Config(instrumentedPackages = "unnamed.AutoLockActivity") // its idle timer then runs on the looper's clock
    public void dialogsClosedWithoutAChoiceLetTheIdleVaultLock() throws Exception {
        dismissUpsell();
        app.setLockOptionIndex(0); // two minutes
        SafeActivity first = openRoot();
        importPhotos(first, 0);
        first.findViewById(R.id.folder).performClick();
        typeName("Trip");
        // Waits until the folder exists and the single photo is stored in the root.
        waitFor(() -> folderNamed("Trip") != 0 && records(app, 0).size() == 1);
        // the folder's options: back; the folder's Delete: No; Add: back; a photo's Delete: No
        for (int step = 0; step < 4; step++) {
            // A fresh root each step, since the previous step's vault has finished.
            SafeActivity a = openRoot();
            int trip = folderNamed("Trip"), photo = records(app, 0).get(0).getId();
            waitFor(() -> slot(a, -trip) != null && slot(a, photo) != null);
            // Steps 0 and 1 long-press the folder, step 2 presses Add, step 3 selects the photo
            // and presses Delete.
            if (step < 2) assertTrue(slot(a, -trip).performLongClick());
            else if (step == 2) a.findViewById(R.id.add).performClick();
            else {
                assertTrue(slot(a, photo).performLongClick());
                a.findViewById(R.id.delete).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (step == 1) {
                // Item 1 of the folder's options is Delete; its confirmation dialog becomes the
                // latest one.
                shadowOf(d).clickOnItem(1);
                d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            }
            // Even steps cancel the dialog as back does; odd steps press No.
            if (step % 2 == 0) d.cancel();
            else d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Three minutes of looper time exceed the two-minute timeout, so the vault must have
            // finished.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
            assertTrue("step " + step, a.isFinishing());
        }
    }

    /** A deleted folder leaves the folder tree that a rebuilt parent (or the Wi-Fi page) lists. */
    @Test
    public void deletedFolderLeavesTheFolderTree() throws Exception {
        dismissUpsell();
        SafeActivity root = openRoot();
        root.findViewById(R.id.folder).performClick();
        typeName("Trip");
        waitFor(() -> folderNamed("Trip") != 0 && slot(root, -folderNamed("Trip")) != null);
        int trip = folderNamed("Trip");
        assertTrue(slot(root, -trip).performLongClick());
        // Item 1 is Delete, confirmed with the positive button below.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> slot(root, -trip) == null);
        assertNull(app.getFolderById(trip));
        // The root folder's subfolder list must drop the deleted folder as well as the cache.
        assertTrue(app.getFolderById(0).getSubFolders().stream().noneMatch(f -> f.getId() == trip));
    }

    /** The gallery's selection marks follow its mode when its rows are drawn again. */
    @Test
    public void galleryMarksFollowTheModeOnRedraw() {
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class,
                new Intent(CustomGalleryActivity.ACTION_MULTIPLE_PICK)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = find(gallery.getWindow().getDecorView(), GridView.class);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgQueueMultiSelected).getVisibility());
        ((unnamed.GalleryAdapter) grid.getAdapter()).setMultiSelect(false);
        ((unnamed.GalleryAdapter) grid.getAdapter()).notifyDataSetChanged();
        // After leaving multi-select and redrawing, the same cell's mark must be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgQueueMultiSelected).getVisibility());
    }
}
