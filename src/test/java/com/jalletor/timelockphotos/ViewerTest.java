/*
 * Exercises the vault's full-screen viewer under Robolectric with a paused main looper. Every test
 * starts from three items that the setup encrypts and records the way an import does. Tests open
 * the viewer at a pager position through open, which builds the activity and drains posted work.
 * They then either poll with waitFor while background decryption finishes, or advance the fake
 * clock to fire timed behaviour such as the slideshow, hiding the header and the idle lock. The
 * share dialog is the single entry for slideshow, delete, save and email, picked by item index.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;

import com.renneza.timelock.pro.android.data.service.BackgroundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.ContentsDao;
import unnamed.FileCopier;
import unnamed.FoldersDao;
import unnamed.GifAnimationDrawable;

/** The vault viewer (ViewActivity) over a folder holding a GIF, a photo and a video. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ViewerTest {
    /** A 4x4 GIF of three frames, red, green and blue, 100 ms each. */
    private static final String GIF = "R0lGODlhBAAEAIEAAP8AAAD/AAAA/////yH/C05FVFNDQVBFMi4wAwEAAAAh+QQECgAAACwAAAAABAAEAAACCgQIECBAgAABAgUAIfkEBAoAAAAsAAAAAAQABAAAAgpMmDBhwoQJEyYFACH5BAQKAAAALAAAAAAEAAQAAAIKlChRokSJEiVKBQA7";

    private TimeLockApplication app;
    /**
     * photo is both the expected plaintext of the photo item and the thumbnail bytes of every
     * item; video is a byte pattern that only needs to survive a round trip unchanged.
     */
    private byte[] photo, video;
    /**
     * Tests that close the viewer call pause, stop and destroy on this controller, so it must hold
     * the viewer built last, whether by open or by the vault test.
     */
    private ActivityController<ViewActivity> controller;

    /**
     * Runs before every test, so each test sees exactly three fresh items under the same time key.
     */
    @Before
    public void storeThreeItems() throws Exception {
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        // Every file that store encrypts uses this key, so the viewer can decrypt only while the
        // key stays as set here.
        TimeLockApplication.updateTimeKey(10, 30);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Columns 0 to 3 stay red and columns 4 to 7 turn blue in all 8 rows, so the leftmost
        // pixel is red and the rightmost is blue at any scale that keeps left-to-right order.
        for (int y = 0; y < 8; y++) for (int x = 4; x < 8; x++) bitmap.setPixel(x, y, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so decoding gives back the exact red and blue the pixel checks compare
        // against.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        photo = png.toByteArray();
        video = new byte[5000];
        // Each byte is i*7 cut to 8 bits, for example i=40 gives 280, stored as 24, so a wrong
        // offset anywhere in the 5000 bytes breaks the byte-for-byte compare.
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        // Newest first in the folder: the GIF, then the photo, then the video.
        store("gif", Base64.decode(GIF, Base64.DEFAULT), 0, 3000);
        store("photo", photo, 0, 2000);
        // Kind 0 covers both the GIF and the photo and kind 1 marks the video; the last-page
        // delete test relies on only kind 0 being left.
        store("video", video, 1, 1000);
    }

    /** The import's storing: the file AES-encrypted with the time key, a plain thumbnail, a record. */
    private void store(String name, byte[] data, int kind, long timestamp) throws Exception {
        File source = new File(app.getCacheDir(), name + ".src");
        // The plain source goes to the cache dir; only the encrypted copy lands in the files dir
        // under the bare name, which the delete test looks for.
        Files.write(source.toPath(), data);
        File encrypted = new File(app.getFilesDir(), name);
        FileCopier.copyEncryptNew(source, encrypted, TimeLockApplication.getTimeKey(), null, null);
        // The thumbnail is stored unencrypted under the item name plus "3", always holding the
        // photo's PNG.
        File thumbnail = new File(app.getFilesDir(), name + "3");
        Files.write(thumbnail.toPath(), photo);
        // The path array is the encrypted file first and the thumbnail second; the timestamp sets
        // the item's place in the folder order.
        app.storeItem(new String[]{encrypted.getPath(), thumbnail.getPath()}, kind,
                new ContentsDao(app), new FoldersDao(app), timestamp, 0);
    }

    /** As SafeFolderActivity.openItem starts it on a tap. */
    private ViewActivity open(int position) {
        Intent intent = new Intent(app, ViewActivity.class);
        intent.putExtra(ViewActivity.EXTRA_POSITION, position);
        // The folder extra is 0, the same folder that app.getContents(0) reads in the assertions.
        intent.putExtra("folder", 0);
        // setup runs create, start and resume; the idle that follows runs work the activity posted
        // during those steps.
        controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs every task that is already due without moving the fake clock, so delayed tasks such
        // as the 3 s timers stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Decryption runs in real time on other threads while its results are posted to the paused
        // looper, so each round both sleeps 20 ms and advances the looper 20 ms. 300 rounds give
        // about 6 s before the final assert fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Drawable photoOf(ViewActivity activity, int position) {
        // Pager pages carry their position as their view id, so position 1 finds the photo's page.
        View page = activity.findViewById(R.id.pager).findViewById(position);
        return ((android.widget.ImageView) page.findViewById(R.id.photo)).getDrawable();
    }

    private static String title(ViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    private static void chooseShareOption(ViewActivity activity, int which) {
        activity.findViewById(R.id.share).performClick();
        idle();
        // The share tap opens a list dialog; the tests use item 0 for slideshow, 1 for delete, 2
        // for save to gallery and 3 for email.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(which);
        idle();
    }

    private static View withTag(View view, int tag) {
        // Depth-first search for a shown view tagged with the Integer form of the id; isShown
        // skips views that are hidden themselves or through an ancestor, and the search returns
        // null when nothing matches.
        if (view.isShown() && Integer.valueOf(tag).equals(view.getTag())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withTag(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void tappingTheSecondItemInTheVaultOpensTheViewerOnItsDecryptedPixels() throws Exception {
        SafeActivity vault = Robolectric.buildActivity(SafeActivity.class, new Intent(app, SafeActivity.class)
                .putExtra("intent_cache_passcode", TimeLockApplication.getTimeKey())).setup().get();
        ServiceController<BackgroundService> service = null;
        // Index 1 in the newest-first contents is the photo, so this is the id the vault grid tags
        // that cell with.
        int second = app.getContents(0).get(1).getId();
        // Polls up to 100 rounds until the photo's cell is shown. Each round hands every queued
        // service start to one BackgroundService, created only once, with a rising start id, then
        // advances the looper 100 ms.
        for (int i = 0; i < 100 && withTag(vault.getWindow().getDecorView(), second) == null; i++) {
            // The vault's first resume waits for the import service (which the OS would run).
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(BackgroundService.class, next).create();
                service.withIntent(next).startCommand(0, i + 1);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        withTag(vault.getWindow().getDecorView(), second).performClick();
        // Tapping the cell only records an intent for ViewActivity, so the test builds the viewer
        // from that same intent to check its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(ViewActivity.class, intent).setup();
        ViewActivity activity = controller.get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // The title is position plus one over the item count: position 1 of 3 reads "2/3".
        assertEquals("2/3", title(activity));
        waitFor(() -> photoOf(activity, 1) instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photoOf(activity, 1)).getBitmap();
        // Sampling the middle row at both edges checks that the red left half and the blue right
        // half decrypted in place.
        assertEquals(Color.RED, shown.getPixel(0, shown.getHeight() / 2));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 1, shown.getHeight() / 2));
    }

    @Test
    public void aPhotoSeenBeforeIsDecryptedByTheImageLoaderOnTheNextVisit() throws Exception {
        ViewActivity first = open(1);
        waitFor(() -> photoOf(first, 1) instanceof BitmapDrawable);
        // Destroying the first viewer before reopening means the second one can only show the
        // photo by loading it again.
        controller.pause().stop().destroy();
        ViewActivity again = open(1);
        waitFor(() -> photoOf(again, 1) instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photoOf(again, 1)).getBitmap();
        // The top-right pixel lies in the blue half of the source bitmap.
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() - 1, 0));
    }

    @Test
    public void gifAnimatesThroughItsFrames() throws Exception {
        ViewActivity activity = open(0);
        waitFor(() -> photoOf(activity, 0) instanceof GifAnimationDrawable);
        GifAnimationDrawable gif = (GifAnimationDrawable) photoOf(activity, 0);
        assertEquals(3, gif.getNumberOfFrames());
        // The GIF page's play control must be visible before the click starts the animation.
        View play = activity.findViewById(R.id.pager).findViewById(0).findViewById(R.id.gif);
        assertTrue(play.isShown());
        play.performClick();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int frame = 0; frame < 3; frame++) {
            assertEquals(colours[frame], ((BitmapDrawable) gif.getCurrent()).getBitmap().getPixel(1, 1));
            // Advancing 110 ms, just over the 100 ms frame delay, moves the drawable to the next
            // frame before the next colour check at pixel (1,1).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        }
    }

    @Test
    public void videoPlaysFromItsDecryptedCopy() throws Exception {
        ViewActivity activity = open(2);
        View page = activity.findViewById(R.id.pager).findViewById(2);
        // Tapping the video area starts decryption; waitFor then polls until a path has been
        // handed to the VideoView.
        page.findViewById(R.id.videoClickable).performClick();
        VideoView videoView = page.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(videoView);
        waitFor(() -> shadow.getVideoPath() != null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // The file the VideoView plays must hold exactly the original 5000 bytes, and the
        // thumbnail must be hidden once playback starts.
        assertArrayEquals(video, Files.readAllBytes(new File(shadow.getVideoPath()).toPath()));
        assertEquals(View.GONE, page.findViewById(R.id.thumbnail).getVisibility());
    }

    @Test
    public void slideshowTurnsAPageEveryThreeSecondsUntilStopped() {
        ViewActivity activity = open(1);
        // Share item 0 starts the slideshow from the photo at position 1.
        chooseShareOption(activity, 0);
        ViewPager pager = activity.findViewById(R.id.pager);
        View stop = activity.findViewById(R.id.stopSlideshow);
        assertEquals(View.VISIBLE, stop.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        // From the last page, 2 of 3, the slideshow wraps to the first page.
        assertEquals(0, pager.getCurrentItem());
        stop.performClick();
        assertEquals(View.GONE, stop.getVisibility());
        // After the stop tap, 6.1 s covers two more 3 s turns, and the page must not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void deleteRemovesTheItemFromTheVault() throws Exception {
        ViewActivity activity = open(1);
        File encrypted = new File(app.getFilesDir(), "photo");
        assertTrue(encrypted.exists());
        chooseShareOption(activity, 1);
        // The title turning "2/2" shows the deletion has finished and the pager has reloaded.
        waitFor(() -> "2/2".equals(title(activity)));
        assertFalse(encrypted.exists());
        assertEquals(2, app.getContents(0).size());
        // The count is checked in the in-memory list and in the database rows alike.
        assertEquals(2, new ContentsDao(app).queryRange(0, 100).size());
    }

    @Test
    public void saveToGalleryWritesTheDecryptedCopyAndScansIt() throws Exception {
        // Saving and emailing both need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewActivity activity = open(1);
        chooseShareOption(activity, 2);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() > 0);
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(pictures, saved.getParentFile());
        // The saved copy goes to the public Pictures directory as "timelockphotos", digits and
        // ".png", holding the photo's plain bytes, and it is handed to the media scanner.
        assertTrue(saved.getName().matches("timelockphotos\\d+\\.png"));
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void emailSendsTheDecryptedCopyAndRemovesItOnClose() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewActivity activity = open(1);
        chooseShareOption(activity, 3);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so the mail intent comes from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertArrayEquals(photo, Files.readAllBytes(new File(stream.getPath()).toPath()));
        // The decrypted copy in public storage goes when the viewer closes.
        controller.pause().stop().destroy();
        assertFalse(new File(stream.getPath()).exists());
    }

    /** Backing out of the share dialog leaves the idle lock running. */
    @Test
    public void cancellingTheShareDialogKeepsTheIdleLock() {
        app.getSharedPreferences("setting", 0).edit().putInt("lock_option_index", 0).commit(); // 2 minutes
        ViewActivity activity = open(1);
        activity.findViewById(R.id.share).performClick();
        idle();
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        // The idle time is measured on the wall clock, which the test cannot move: the last touch is set back.
        activity.lastInteractionTime -= 121000;
        // Three fake minutes give the lock check time to run; it compares the moved-back touch
        // time with the 2-minute limit, finishes the viewer and starts ClockActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(activity.isFinishing());
        assertEquals(ClockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerHidesAfterThreeIdleSecondsAndReturnsOnTouch() {
        ViewActivity activity = open(1);
        View header = activity.findViewById(R.id.header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // 3.1 s without input passes the 3 s hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.INVISIBLE, header.getVisibility());
        // Calling onUserInteraction directly stands for a touch and must show the header again at
        // once.
        activity.onUserInteraction();
        assertEquals(View.VISIBLE, header.getVisibility());
    }

    @Test
    public void deletingTheLastPageStepsBackToTheNewLastPage() throws Exception {
        ViewActivity activity = open(2);
        chooseShareOption(activity, 1);
        waitFor(() -> "2/2".equals(title(activity)));
        // Deleting the video at position 2 leaves two items, so the pager steps back to index 1,
        // the new last page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        for (TimeLockApplication.ContentRecord left : app.getContents(0)) assertEquals(0, left.getType());
    }

    @Test
    public void comingBackFromAnotherScreenKeepsTheShownPage() {
        ViewActivity activity = open(0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // A full background-and-return cycle must not reset the pager to the position the intent
        // gave.
        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("3/3", title(activity));
    }
}
