/*
 * Lists the stored notes and opens the note detail screen, either for a tapped row or for a newly
 * inserted empty note. LoadNotesTask reads every note in the background and replaces the shared
 * notes list, which the adapter reads through getItems. A new load starts on each resume, and
 * onPause cancels any load still pending so its result is dropped. The note store is created
 * lazily, and the same instance serves the tasks and getStore.
 */
package com.jalletor.timelockphotos;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unnamed.ActionComponent;
import unnamed.AutoLockActivity;
import unnamed.ListBinder;
import unnamed.NoteRecord;
import unnamed.NoteStore;

/**
 * The notes folder: lists the notes, newest first, reloaded on every resume. Add creates an empty
 * note and opens it; a tap on a row opens that note.
 */
public class NotesActivity extends AutoLockActivity {
	private static final int[] itemLayout = new int[]{R.layout.activity_notes_item};
	private ArrayList<NoteRecord> notes = new ArrayList<>();
	private NoteStore noteStore;
	/**
	 * Formatted as month/day/two-digit year, as in the memo list.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	/**
	 * The adapter reads the notes field on every call, so replacing that field and calling refresh
	 * is enough to show a new list.
	 */
	private final ListBinder<NoteRecord> adapter = new ListBinder<NoteRecord>(itemLayout) {
		@Override
		public ArrayList<NoteRecord> getItems() {
			return notes;
		}

		@Override
		public void bindView(int position, int type, View view) {
			NoteRecord note = notes.get(position);
			String title = note.getTitle();
			// A null or empty title shows the placeholder string, so no row is left blank.
			if (title == null || title.length() == 0)
				title = getString(R.string.note_item_notitle);
			((TextView) view.findViewById(R.id.title)).setText(title);
			((TextView) view.findViewById(R.id.date)).setText(dateFormat.format(new Date(note.getDate())));
		}
	};

	/**
	 * Holds the load in progress so onPause can cancel it; it is set back to null when the load
	 * finishes or is cancelled.
	 */
	AsyncTask<Object, Void, ArrayList<NoteRecord>> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		((TextView) findViewById(R.id.title)).setText(R.string.note_screen_title);
		adapter.bindListView(this, R.id.list);
		((ListView) findViewById(R.id.list)).setOnItemClickListener(new ItemClickListener());
		findViewById(R.id.add).setOnClickListener(new AddClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up notes that were created or edited on the detail
		// screen.
		loadTask = new LoadNotesTask();
		executeTask(loadTask, new Object[0]);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadTask != null) {
			// cancel(false) does not interrupt the query, but AsyncTask then skips onPostExecute,
			// so the old result is never applied.
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	private void openNote(long id) {
		startActivity(ActivityNoteDetail.createIntent(this, id));
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	@Override
	protected boolean usesStore() {
		return true;
	}

	/**
	 * Built on first use by whichever caller comes first, a background task or getStore.
	 */
	private NoteStore getNoteStore() {
		if (noteStore == null) {
			noteStore = new NoteStore(this);
		}
		return noteStore;
	}

	@Override
	protected ActionComponent getStore() {
		return getNoteStore();
	}

	class LoadNotesTask extends AsyncTask<Object, Void, ArrayList<NoteRecord>> {
		@Override
		protected ArrayList<NoteRecord> doInBackground(Object... params) {
			// All notes in one call; the titles are decoded with the time key, as the editor does.
			ArrayList<NoteRecord> loaded = getNoteStore().listNotes(0, Integer.MAX_VALUE);
			for (NoteRecord note : loaded) {
				// A note with no stored name keeps a null title, which bindView shows as the
				// placeholder.
				if (note.getName() != null && note.getName().length() > 0)
					note.setTitleDecoded(note.getName(), TimeLockApplication.getTimeKey());
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(ArrayList<NoteRecord> loaded) {
			if (!isCancelled()) {
				// The list is swapped whole on the UI thread, so the adapter never sees a
				// half-filled list.
				notes = loaded;
				adapter.refresh();
			}
			loadTask = null;
		}
	}

	class CreateNoteTask extends AsyncTask<Object, Void, Long> {
		@Override
		protected Long doInBackground(Object... params) {
			NoteRecord note = new NoteRecord();
			note.setDate(System.currentTimeMillis());
			// The new note has only its date set; the returned row id is what openNote passes to
			// the detail screen.
			return getNoteStore().insertNote(note);
		}

		@Override
		protected void onPostExecute(Long id) {
			// A failed insert (-1) opens nothing.
			if (id >= 0)
				openNote(id);
		}
	}

	class AddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			executeTask(new CreateNoteTask(), new Object[0]);
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions outside the current list are ignored instead of throwing.
			if (position < 0 || position >= notes.size()) return;
			openNote(notes.get(position).getId());
		}
	}
}
