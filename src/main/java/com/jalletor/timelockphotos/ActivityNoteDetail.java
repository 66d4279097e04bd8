/*
 * Shows one stored note for editing: the id from the intent is loaded and decoded on a background
 * task, edited in a text field, and saved or deleted by further tasks. Two copies are kept:
 * savedNote is the last loaded or saved state and note is the working copy. Typing sets the
 * working copy's date to the current time, and the back key asks before leaving when that date is
 * later than the saved one. showNote copies the saved date back after filling the views, so text
 * it sets itself does not count as an edit. A pinch on the text field scales its font size, which
 * is kept in shared preferences.
 */
package com.jalletor.timelockphotos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.ActionComponent;
import unnamed.AutoLockActivity;
import unnamed.NoteRecord;
import unnamed.NoteStore;

public class ActivityNoteDetail extends AutoLockActivity implements
        ScaleGestureDetector.OnScaleGestureListener

{

    private ScaleGestureDetector scaleDetector;
    /**
     * baseTextSize is the size in pixels at the start of a pinch; scale is the factor gathered
     * during the current pinch.
     */
    private float baseTextSize, scale;

    /**
     * Working copy edited by the screen and passed to the save task.
     */
    NoteRecord note;
    /**
     * Last state read from or written to the store; the reference for unsaved edits and the note
     * that delete removes.
     */
    NoteRecord savedNote;

    /**
     * Month abbreviation, two-digit day, four-digit year, then 12-hour time with an AM/PM marker.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
    AsyncTask<Long, Void, NoteRecord> loadTask;
    AsyncTask<Object, Void, Boolean> saveTask;
    AsyncTask<Object, Void, Boolean> deleteTask;

    /**
     * Builds the intent this screen needs; onResume closes the screen when the id extra is missing
     * or negative.
     */
    public static Intent createIntent(final Context context, final long noteId) {
        final Intent intent = new Intent(context, ActivityNoteDetail.class);
        intent.putExtra("noteid", noteId);
        return intent;
    }

    NoteStore noteDao;

    /**
     * Closes this activity and animates its exit.
     */
    private void exitWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);

        // All three steps look up views from the layout, so they must follow setContentView.
        setupListeners();
        restoreTextSize();
        getScaleDetector();
    }

    @Override
    public void onBackPressed() {
        // Unsaved when an edit has moved the working date past the saved date; with nothing loaded
        // yet the screen closes at once. The dialog's negative button discards and leaves, and the
        // positive button only dismisses it.
        if (note != null && savedNote != null && note.getDate() > savedNote.getDate()) {
            new AlertDialog.Builder(this).setMessage(R.string.note_item_notsave)
                    .setNegativeButton(R.string.btn_discard, new DiscardClickListener())
                    .setPositiveButton(R.string.btn_cancel, null).create()
                    .show();

        } else {
            exitWithAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        long localNoteId = -1;
        try {
            // A missing extra or any failure reading it leaves -1, which closes the screen.
            localNoteId = getIntent().getLongExtra("noteid", -1);
        } catch (Exception ignore) {
        }

        if (localNoteId < 0) {
            finish();
        } else {
            // On a later resume the working copy is rebuilt from the saved note and shown, so the
            // field reverts to the last saved text; only the first resume, or one after a
            // cancelled load, reads the store.
            if (savedNote != null) {
                note = NoteRecord.copy(savedNote);
                showNote();
            } else {
                loadNote(localNoteId);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The load may be interrupted. Save and delete are cancelled without interrupt so a
        // running database write can finish. Cancelled tasks skip onPostExecute, so savedNote is
        // not updated by them. A delete is kept when the screen is closing, as the delete button
        // closes it at once and a task cancelled before it starts never runs.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (saveTask != null) {
            saveTask.cancel(false);
            saveTask = null;
        }

        if (deleteTask != null && !isFinishing()) {
            deleteTask.cancel(false);
            deleteTask = null;
        }
    }

    /**
     * Formats the given date.
     *
     * @param date date value
     * @return string date
     */
    String formatDate(final long date) {
        return dateFormat.format(new Date(date));
    }


    /**
     * Setup of all the listeners.
     */
    private void setupListeners() {
        ((EditText) findViewById(R.id.content))
                .addTextChangedListener(new ContentTextWatcher());

        findViewById(R.id.save).setOnClickListener(new SaveClickListener());

        findViewById(R.id.delete).setOnClickListener(new DeleteClickListener());
    }


    private void showNote() {
        String title = note.getTitle();
        // A missing or empty title shows a placeholder string instead.
        if (title == null || title.length() <= 0) {
            title = getString(R.string.note_item_notitle);
        }

        final String dateText = formatDate(note.getDate());

        final String text = note.getText();
        String flatContent;
        if (text != null && text.length() > 0) {
            flatContent = text;
        } else {
            flatContent = "";
        }

        ((TextView) findViewById(R.id.content)).setText(flatContent);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.date)).setText(dateText);

        // Resets the date the watcher just bumped while setText replaced the content, so showing a
        // note leaves it clean for onBackPressed; this needs savedNote set, which load and save
        // both do before calling here.
        note.setDate(savedNote.getDate());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // TASKS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    class LoadNoteTask extends AsyncTask<Long, Void, NoteRecord> {


        @Override
        protected NoteRecord doInBackground(final Long... params) {

            // Runs off the main thread; content and name are decoded with the application's time
            // key.
            final NoteRecord note = getNoteDao().getNote(params[0]);
            if (note == null) return null; // no such note: onLoaded closes the screen

            // Empty fields become null so showNote falls back to empty text and the placeholder
            // title.
            if (note.getContent() != null && note.getContent().length() > 0) {
                note.setTextDecoded(note.getContent(), TimeLockApplication.getTimeKey());
            } else {
                note.setText(null);
            }

            if (note.getName() != null && note.getName().length() > 0) {
                note.setTitleDecoded(note.getName(), TimeLockApplication.getTimeKey());
            } else {
                note.setTitle(null);
            }

            return note;
        }


        @Override
        protected void onPostExecute(final NoteRecord data) {
            onLoaded(data);
        }

        protected void onLoaded(final NoteRecord note) {
            super.onPostExecute(note);
            if (note == null) {
                exitWithAnimation();
                return;
            }

            // The store copy becomes the saved reference and a separate copy the working note, so
            // edits never touch savedNote.
            savedNote = note;
            ActivityNoteDetail.this.note = NoteRecord.copy(note);

            if (!this.isCancelled()) {
                showNote();
            }

            // Clearing the field lets onPause skip cancelling a finished task.
            loadTask = null;

        }
    }

    class SaveNoteTask extends AsyncTask<Object, Void, Boolean> {


        @Override
        protected Boolean doInBackground(final Object... params) {

            return save(params);

        }

        protected Boolean save(final Object... params) {
            // This is the activity's working note itself, so its fields are changed in the
            // background before onSaved copies it.
            final NoteRecord note = (NoteRecord) params[0];

            if (note.getText() != null && note.getText().length() > 0) {
                note.setContentEncoded(note.getText(), TimeLockApplication.getTimeKey());

                final String title;
                // The title is the first 20 characters of the text: a 12-character text is used
                // whole, while a 30-character one gives characters 0 to 19.
                if (note.getText().length() <= 20) {
                    title = note.getText();
                } else {
                    title = note.getText().substring(0, 20);
                }
                note.setTitle(title);

                // Text and title are both stored encoded with the time key; the plain forms stay
                // on the object for display.
                note.setNameEncoded(title, TimeLockApplication.getTimeKey());
            } else {
                // Empty text clears all four fields, so an emptied note is stored without content
                // or title.
                note.setText(null);
                note.setContent(null);
                note.setTitle(null);
                note.setName(null);
            }

            // Succeeds when the store reports at least one updated row.
            return getNoteDao().updateNote(note) > 0;
        }

        @Override
        protected void onPostExecute(final Boolean data) {
            onSaved(data);
        }

        protected void onSaved(final Boolean result) {
            super.onPostExecute(result);
            // Only a successful write moves savedNote forward; on failure the working date stays
            // ahead, so back still warns.
            if (result) {
                savedNote = NoteRecord.copy(note);

                if (!this.isCancelled()) {
                    showNote();
                }
            }
            saveTask = null;

        }
    }

    /**
     * Deletes the given object.
     *
     */
    class DeleteNoteTask extends AsyncTask<Object, Void, Boolean> {


        @Override
        protected Boolean doInBackground(final Object... params) {
            return delete(params);
        }

        protected Boolean delete(final Object... params) {
            final NoteRecord note = (NoteRecord) params[0];
            // True when at least one row was deleted; onDeleted exits whatever the result.
            return getNoteDao().deleteNote(note) > 0;
        }

        @Override
        protected void onPostExecute(final Boolean data) {

            onDeleted(data);
        }

        protected void onDeleted(final Boolean result) {
            super.onPostExecute(result);
            // Closes the screen regardless of the result; the delete click has normally already
            // called finish.
            deleteTask = null;

            exitWithAnimation();
        }

    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // LISTENERS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    class DiscardClickListener implements
            android.content.DialogInterface.OnClickListener {


        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Leaves without saving; the working note is dropped with the activity.
            exitWithAnimation();
        }
    }

    class ContentTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {
            if (ActivityNoteDetail.this.note != null) {
                // Marks the working note dirty: any change, typed or set in code, moves its date
                // past savedNote's until showNote resets it.
                note.setDate(System.currentTimeMillis());

            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {

        }

        @Override
        public void afterTextChanged(final Editable s) {

        }
    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Nothing to save until the note has loaded.
            if (note == null) return;
            // The field's text is copied into the working note only here, so typing alone changes
            // just its date.
            note.setText(((EditText) findViewById(R.id.content)).getText().toString());

            saveNote(note);
        }
    }

    class DeleteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Deletes the saved state, since that is what the store holds; before the load
            // completes nothing is deleted.
            if (savedNote != null) deleteNote(savedNote);

            // The activity exits without waiting. onPause keeps the delete of a closing screen,
            // so the delete still runs.
            exitWithAnimation();
        }
    }

    private void loadNote(final long noteId) {
        // Each helper keeps its task in the field that onPause checks and cancels.
        loadTask = new LoadNoteTask();
        executeTask(loadTask, new Long[]{noteId});
    }

    private void saveNote(final NoteRecord note) {
        saveTask = new SaveNoteTask();
        executeTask(saveTask, note);
    }

    private void deleteNote(final NoteRecord note) {
        deleteTask = new DeleteNoteTask();
        executeTask(deleteTask, note);
    }

    private ScaleGestureDetector getScaleDetector() {
        if (scaleDetector == null)
        {
            scaleDetector = new ScaleGestureDetector(this, this);
            // Installed together with the detector, so only once; onCreate calls this method for
            // that effect.
            findViewById(R.id.content).setOnTouchListener(new NoteTouchListener());
        }

        return scaleDetector;
    }

    class NoteTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            getScaleDetector().onTouchEvent(event);

            // Returns false so the text field still gets the event for cursor placement, selection
            // and scrolling.
            return false;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        // The factor builds up over a pinch from 1: with a base of 40 px and factors 1.1 then 1.2,
        // scale becomes 1.32 and the text 52.8 px.
        scale *= detector.getScaleFactor();
        applyTextSize(baseTextSize * scale);
        Log.d("NoteDetail", "onScale   " + detector.getScaleFactor() + "   "+baseTextSize * scale);



        return true;

    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d("NoteDetail", "onScaleBegin   " + detector.getScaleFactor());
        // Each pinch starts from the size stored by the previous one.
        scale = 1;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

        // The final size becomes the new base and is written to preferences.
        saveTextSize(baseTextSize * scale);

    }

    protected void saveTextSize(float newTS) {
        baseTextSize = newTS;
        preferences().edit().putFloat("note_text_size", baseTextSize).commit();
    }

    protected void restoreTextSize() {

        // Without a stored value the field keeps its layout size, read back in pixels as the base.
        if (preferences().contains("note_text_size")) {
            baseTextSize = preferences().getFloat("note_text_size", getDefaultTextSize());
            applyTextSize(baseTextSize);
        } else {
            baseTextSize = getDefaultTextSize();
        }

    }

    private float getDefaultTextSize() {
        EditText et = (EditText) findViewById(R.id.content);
        // getTextSize returns pixels, matching the pixel unit used by applyTextSize.
        return et.getTextSize();
    }

    protected void applyTextSize(float newSz) {
        ((EditText) findViewById(R.id.content)).setTextSize(TypedValue.COMPLEX_UNIT_PX, newSz);

    }

    protected SharedPreferences preferences() {
        // The same file is used for reading and writing, so a size saved by one pinch is restored
        // on the next onCreate.
        return getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }


    @Override
    protected boolean usesStore() {
        return true;
    }

    private NoteStore getNoteDao() {
        // Created on first use, by whichever task or override asks first, and reused after that.
        if (noteDao == null) {
            noteDao = new NoteStore(this);
        }
        return noteDao;
    }

    @Override
    protected ActionComponent getStore() {
        return getNoteDao();
    }
}
