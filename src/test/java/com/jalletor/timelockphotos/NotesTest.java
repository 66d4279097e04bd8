/*
 * Exercises the notes and voice memo screens end to end under Robolectric, checking both what
 * screens show and what the stores persist. Background work is awaited with waitFor, which idles
 * the main looper between polls and fails the test on timeout. Notes flow from the list to the
 * detail screen by taking the intent the list started. Voice memos flow from the list to
 * ActivityVoiceRecord started for result, and the result is handed back to the list by hand.
 * NoteStore and VoiceMemoStore are opened fresh to read the database directly after each step.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import unnamed.FileCopier;
import unnamed.NoteRecord;
import unnamed.NoteStore;
import unnamed.SafeDbHelper;
import unnamed.VoiceMemo;
import unnamed.VoiceMemoStore;

/** Notes (NotesActivity, ActivityNoteDetail) and voice memos (VoicesActivity). */
@RunWith(AppTestRunner.class)
public class NotesTest {
    private TimeLockApplication app;

    @Before
    public void unlocked() {
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        // Every test runs with this time key set; the decryption check later reads it back through
        // getTimeKey.
        TimeLockApplication.updateTimeKey(7, 45);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about 6 s (300 × 20 ms); idling after each sleep delivers results that
        // background tasks posted to the main thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // A timeout fails here instead of letting the test continue on stale state.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ListView list, int position) {
        // Builds a fresh row from the adapter (convertView null), so the title reflects current
        // data even when the ListView has not laid out its children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    // ---------------------------------------------------------------- notes

    /** As SafeFolderActivity.openFolder starts the notes folder. */
    private ActivityController<NotesActivity> openNotes() throws InterruptedException {
        Intent intent = new Intent(app, NotesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("folder", 2147483646);
        ActivityController<NotesActivity> c = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        // Returns only once the list has finished loading, so row counts read afterwards are
        // complete.
        waitFor(() -> c.get().loadTask == null);
        return c;
    }

    /** Follows the intent the list started to the note screen and waits for its note. */
    private ActivityController<ActivityNoteDetail> followToNote() throws InterruptedException {
        // The list may start the note screen only after background work, so this waits with peek,
        // which does not consume the intent; the next line takes it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityNoteDetail.class.getName(), open.getComponent().getClassName());
        ActivityController<ActivityNoteDetail> c = Robolectric.buildActivity(ActivityNoteDetail.class, open).setup();
        // Later helpers compare against savedNote, so the screen counts as ready only once it is
        // set.
        waitFor(() -> c.get().savedNote != null);
        return c;
    }

    private static void typeAndSave(ActivityNoteDetail note, String content) throws InterruptedException {
        ((EditText) note.findViewById(R.id.content)).setText(content);
        note.findViewById(R.id.save).performClick();
        // Saving is asynchronous; savedNote's text matching what was typed proves the save has
        // finished.
        waitFor(() -> content.equals(note.savedNote.getText()));
    }

    private void addNote(ActivityController<NotesActivity> list, String content) throws InterruptedException {
        list.get().findViewById(R.id.add).performClick();
        ActivityController<ActivityNoteDetail> note = followToNote();
        typeAndSave(note.get(), content);
        // With the text just saved nothing is unsaved, so back must finish at once without the
        // discard dialog.
        note.get().onBackPressed();
        assertTrue(note.get().isFinishing());
        // Ending the detail lifecycle keeps the next followToNote from seeing a leftover screen.
        note.pause().stop().destroy();
    }

    @Test
    public void addTwoNotesEditOneDeleteTheOtherAndFindTheListAfterRelaunch() throws Exception {
        ActivityController<NotesActivity> list = openNotes();
        // Longer than 20 characters, so the row title below is cut to "Passport number is X".
        addNote(list, "Passport number is X1234567 and it expires in May");
        addNote(list, "Call the dentist");
        // Destroying and reopening the list proves the rows come from the store, not from memory.
        list.pause().stop().destroy();

        list = openNotes();
        ListView rows = list.get().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // The list is newest first, so the note added second is row 0.
        assertEquals("Call the dentist", rowTitle(rows, 0));
        // The title is the first 20 characters of the text.
        assertEquals("Passport number is X", rowTitle(rows, 1));

        rows.performItemClick(null, 1, 1);
        ActivityController<ActivityNoteDetail> note = followToNote();
        assertEquals("Passport number is X1234567 and it expires in May", text(note.get(), R.id.content));
        typeAndSave(note.get(), "Passport renewed");
        // The title follows the new text; at 16 characters it is kept whole.
        assertEquals("Passport renewed", text(note.get(), R.id.title));
        note.pause().stop().destroy();

        rows.performItemClick(null, 0, 0);
        note = followToNote();
        note.get().findViewById(R.id.delete).performClick();
        assertTrue(note.get().isFinishing());
        // The screen finishes before the row is removed in the background, so the store is polled
        // until one note is left.
        waitFor(() -> new NoteStore(app).listNotes(0, 10).size() == 1);
        note.pause().stop().destroy();
        list.pause().stop().destroy();

        list = openNotes();
        rows = list.get().findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Passport renewed", rowTitle(rows, 0));
        assertEquals("Passport renewed", new NoteStore(app).listNotes(0, 10).get(0).getContent());

        // a note whose text is all erased and saved is empty in the store too
        rows.performItemClick(null, 0, 0);
        ActivityNoteDetail erased = followToNote().get();
        ((EditText) erased.findViewById(R.id.content)).setText("");
        erased.findViewById(R.id.save).performClick();
        // Erased text is saved as null rather than an empty string, for both savedNote and the
        // stored content.
        waitFor(() -> erased.savedNote.getText() == null);
        assertNull(new NoteStore(app).listNotes(0, 10).get(0).getContent());
    }

    @Test
    public void backWithUnsavedTextAsksBeforeDiscarding() throws Exception {
        // Inserted straight into the store, so these tests open the detail screen without the
        // list.
        NoteRecord stored = new NoteRecord();
        stored.setDate(1000);
        stored.setContent("Old text");
        stored.setName("Old text");
        long id = new NoteStore(app).insertNote(stored);
        ActivityController<ActivityNoteDetail> c = Robolectric.buildActivity(ActivityNoteDetail.class,
                ActivityNoteDetail.createIntent(app, id)).setup();
        waitFor(() -> c.get().savedNote != null);
        assertEquals("Old text", text(c.get(), R.id.content));
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing()); // nothing changed: closes at once

        ActivityController<ActivityNoteDetail> c2 = Robolectric.buildActivity(ActivityNoteDetail.class,
                ActivityNoteDetail.createIntent(app, id)).setup();
        waitFor(() -> c2.get().savedNote != null);
        ((EditText) c2.get().findViewById(R.id.content)).setText("New text");
        c2.get().onBackPressed();
        // With changed text, back keeps the screen open and asks instead.
        assertFalse(c2.get().isFinishing());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Discard
        idle();
        assertTrue(c2.get().isFinishing());
        // Discarding leaves the stored note untouched.
        assertEquals("Old text", new NoteStore(app).getNote(id).getContent());
    }

    /** Save and Delete tapped while the note's database work still waits for its turn. */
    @Test
    public void saveBeforeTheLoadAndDeleteBeforeItRunsDoNoHarm() throws Exception {
        NoteRecord stored = new NoteRecord();
        stored.setDate(1000);
        stored.setContent("Old text");
        long id = new NoteStore(app).insertNote(stored);
        // Both latches are counted down in finally, so a failed assertion never leaves the shared
        // serial executor blocked for later tests.
        CountDownLatch busy = new CountDownLatch(1), busyAgain = new CountDownLatch(1);
        try {
            // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocked task holds back
            // the note's load until busy is counted down.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> await(busy));
            ActivityController<ActivityNoteDetail> c = Robolectric.buildActivity(ActivityNoteDetail.class,
                    ActivityNoteDetail.createIntent(app, id)).setup();
            // Save is clicked before the load has run; after release the screen must still show
            // the stored text, so the early save did not overwrite it.
            c.get().findViewById(R.id.save).performClick();
            busy.countDown();
            waitFor(() -> c.get().savedNote != null);
            assertEquals("Old text", text(c.get(), R.id.content));

            // Same trick for Delete: the screen finishes and is destroyed before the delete task
            // runs, and the note must still be gone afterwards.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> await(busyAgain));
            c.get().findViewById(R.id.delete).performClick();
            assertTrue(c.get().isFinishing());
            c.pause().stop().destroy();
            busyAgain.countDown();
            waitFor(() -> new NoteStore(app).getNote(id) == null);
        } finally {
            busy.countDown();
            busyAgain.countDown();
        }
    }

    /**
     * An interrupt just ends the wait; the task returns and frees the executor.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void anUnknownNoteClosesTheScreen() throws Exception {
        // No note was inserted with this id, so the screen must finish itself once its lookup
        // finds nothing.
        ActivityController<ActivityNoteDetail> c = Robolectric.buildActivity(ActivityNoteDetail.class,
                ActivityNoteDetail.createIntent(app, 4242)).setup();
        waitFor(() -> c.get().isFinishing());
    }

    // ---------------------------------------------------------------- voice memos

    /** As SafeFolderActivity.openFolder starts the voices folder. */
    private ActivityController<VoicesActivity> openVoices() throws InterruptedException {
        Intent intent = new Intent(app, VoicesActivity.class).putExtra("folder", 2147483645);
        ActivityController<VoicesActivity> c = Robolectric.buildActivity(VoicesActivity.class, intent).setup();
        // While the list works it shows a dialog; any showing dialog counts, so this waits until
        // none is.
        waitFor(() -> !isBusy(c.get()));
        return c;
    }

    private static boolean isBusy(VoicesActivity a) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    private static File voiceFile(Activity recorder) {
        // Looks in external cache first, then internal cache (either may be null), and returns the
        // first .voice file or null.
        for (File dir : new File[]{recorder.getExternalCacheDir(), recorder.getCacheDir()}) {
            File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".voice"));
            if (files != null && files.length > 0) return files[0];
        }
        return null;
    }

    /** Add, name the memo, record (writing what the microphone would), stop, back in the list. */
    private void record(ActivityController<VoicesActivity> list, String name, byte[] sound) throws Exception {
        File voice = recordAndStop(list, name, sound);
        // Done when the recorder's file has been moved out of the cache and the busy dialog has
        // closed.
        waitFor(() -> !voice.exists() && !isBusy(list.get()));
    }

    /** As record, but returns the recording once the list has it back, without waiting for the import. */
    private File recordAndStop(ActivityController<VoicesActivity> list, String name, byte[] sound) throws Exception {
        list.get().findViewById(R.id.add).performClick();
        // Robolectric only records the request; the recorder is built from this intent below.
        ShadowActivity.IntentForResult asked = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(ActivityVoiceRecord.class.getName(), asked.intent.getComponent().getClassName());
        // The list is paused while the recorder is in front and resumed after the result, as in a
        // real hand-off.
        list.pause();
        ActivityController<ActivityVoiceRecord> rec = Robolectric.buildActivity(ActivityVoiceRecord.class, asked.intent).setup();
        ((EditText) rec.get().findViewById(R.id.name)).setText(name);
        rec.get().findViewById(R.id.record).performClick();
        assertEquals(View.VISIBLE, rec.get().findViewById(R.id.stop).getVisibility());
        // The file only exists after Record is tapped. Overwriting it with the given bytes lets
        // the stored copy be compared with them later.
        File voice = voiceFile(rec.get());
        Files.write(voice.toPath(), sound);
        rec.get().findViewById(R.id.stop).performClick();
        assertTrue(rec.get().isFinishing());
        // Robolectric does not pass results between separately built activities, so the recorder's
        // code and intent are handed to the list directly.
        shadowOf(list.get()).receiveResult(asked.intent, shadowOf(rec.get()).getResultCode(),
                shadowOf(rec.get()).getResultIntent());
        rec.pause().stop().destroy();
        list.resume();
        return voice;
    }

    /** Decrypted copies of a sound in the temp folder, made since the given time. */
    private static int plainCopies(byte[] sound, long since) {
        int n = 0;
        // Counts files named voice* in java.io.tmpdir that hold exactly this sound; the 2 s slack
        // allows for coarse file timestamps.
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, name) -> name.startsWith("voice"))) {
            try {
                // A file deleted between listing and reading throws and is not counted.
                if (f.lastModified() >= since - 2000 && Arrays.equals(sound, Files.readAllBytes(f.toPath()))) n++;
            } catch (IOException gone) {
            }
        }
        return n;
    }

    @Test
    public void recordTwoMemosListedNewestFirstEncryptedPlayOneDeleteOne() throws Exception {
        // Two different sounds let each stored file be matched to its memo.
        byte[] first = "first memo sound".getBytes(), second = "second memo sound, longer".getBytes();
        ActivityController<VoicesActivity> c = openVoices();
        assertEquals(app.getString(R.string.folder_voice_title), text(c.get(), R.id.title));
        record(c, "Groceries", first);
        record(c, "Meeting", second);

        ListView rows = c.get().findViewById(R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("Meeting", rowTitle(rows, 0));
        assertEquals("Groceries", rowTitle(rows, 1));
        List<VoiceMemo> stored = new VoiceMemoStore(app).listVoiceMemos(0, 10);
        byte[][] sounds = {second, first};
        for (int i = 0; i < 2; i++) {
            File file = new File(stored.get(i).getPath());
            // The stored file must not contain the plain text of either sound.
            assertFalse(new String(Files.readAllBytes(file.toPath())).contains("memo sound"));
            File plain = new File(app.getCacheDir(), "check" + i);
            FileCopier.copyDecryptNew(file, plain, TimeLockApplication.getTimeKey(), null, null);
            assertArrayEquals(sounds[i], Files.readAllBytes(plain.toPath()));
        }

        // Tap plays the decrypted memo; a second tap stops it.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets a 1000 ms duration so the shadow player can prepare, and each created
        // player is collected for checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        long tapped = System.currentTimeMillis();
        rows.performItemClick(null, 0, 0);
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        TextView date = rows.getAdapter().getView(0, null, rows).findViewById(R.id.date);
        // Index 2 is the end drawable, which the row shows only while its memo plays.
        assertNotNull(date.getCompoundDrawables()[2]);
        assertEquals(1, plainCopies(second, tapped));
        rows.performItemClick(null, 0, 0);
        // The second tap moves the player to END, so it is released and not just paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0, plainCopies(second, tapped)); // the decrypted copy goes with the playback
        date = rows.getAdapter().getView(0, null, rows).findViewById(R.id.date);
        assertNull(date.getCompoundDrawables()[2]);

        // Long press > Delete removes the memo and its file.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1 && !isBusy(c.get()));
        assertEquals("Meeting", rowTitle(rows, 0));
        assertEquals(1, new VoiceMemoStore(app).listVoiceMemos(0, 10).size());
        // stored.get(1) is the Groceries file, removed from disk along with its row.
        assertFalse(new File(stored.get(1).getPath()).exists());
    }

    @Test
    public void aMemoTheStoreCannotTakeKeepsItsRecording() throws Exception {
        ActivityController<VoicesActivity> c = openVoices();
        // The trigger makes every insert into voicememo fail, so the import cannot be stored.
        SQLiteDatabase db = new SafeDbHelper(app).getWritableDatabase(); // the store fails, as on a full disk
        db.execSQL("CREATE TRIGGER full BEFORE INSERT ON voicememo BEGIN SELECT RAISE(FAIL, 'disk full'); END");
        db.close();
        File voice = recordAndStop(c, "Groceries", "memo sound".getBytes());
        waitFor(() -> !isBusy(c.get()));
        assertEquals(0, ((ListView) c.get().findViewById(R.id.list)).getAdapter().getCount());
        // The recording stays in place with its content, not deleted after the failed insert.
        assertEquals("memo sound", new String(Files.readAllBytes(voice.toPath())));
        assertEquals(0, app.getFilesDir().list((d, n) -> n.matches("\\d+")).length); // no unrecorded copy
    }

    @Test
    public void cancellingTheRecorderImportsNothing() throws Exception {
        ActivityController<VoicesActivity> c = openVoices();
        c.get().findViewById(R.id.add).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(c.get()).getNextStartedActivityForResult();
        c.pause();
        ActivityController<ActivityVoiceRecord> rec = Robolectric.buildActivity(ActivityVoiceRecord.class, asked.intent).setup();
        rec.get().onBackPressed();
        assertTrue(rec.get().isFinishing());
        // Back on the recorder reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec.get()).getResultCode());
        // The cancelled result carries no intent, and the list must add nothing for it.
        shadowOf(c.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        c.resume();
        waitFor(() -> !isBusy(c.get()));
        assertEquals(0, ((ListView) c.get().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(0, new VoiceMemoStore(app).listVoiceMemos(0, 10).size());
    }
}
