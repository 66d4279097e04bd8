/*
 * Shows the stored voice memos as a list. Each resume calls loadNotes, which shows the progress
 * dialog, suspends the idle timer and runs LoadNotesTask to read every memo off the UI thread.
 * When the task finishes, it dismisses the dialog and resumes the timer. Unless the task was
 * cancelled, it then replaces the list and refreshes the adapter. onPause cancels a running load,
 * and subclasses add per-row work through bindExtra.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotesListActivity extends BaseNoteActivity {
	private static final int[] itemLayout = new int[]{R.layout.activity_notes_item};
	private ArrayList<VoiceMemo> notes;
	/**
	 * Produces month/day/two-digit-year text for each row's date.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	private final ListBinder<VoiceMemo> adapter = new ListBinder<VoiceMemo>(itemLayout) {
		@Override
		public ArrayList<VoiceMemo> getItems() {
			return NotesListActivity.this.getNotes();
		}

		@Override
		public void bindView(int position, int type, View view) {
			// The position indexes the same list that getItems returns, so a row and its data
			// always come from one list.
			VoiceMemo note = NotesListActivity.this.getNotes().get(position);
			String title = note.getName();
			if (title == null || title.length() == 0)
				title = getString(R.string.note_item_notitle);
			((TextView) view.findViewById(R.id.title)).setText(title);
			((TextView) view.findViewById(R.id.date)).setText(formatDate(note.getDate()));
			bindExtra(position, type, view);
		}
	};

	AsyncTaskAdapter<Void, Integer> loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the adapter to R.id.list. Subclasses override bindList to attach listeners
		// after the binding.
		bindList();
	}

	@Override
	protected void onResumeLoad() {
		loadNotes();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadTask != null) {
			// cancel(false) lets a running read finish, but the isCancelled check in
			// onLoadFinished keeps that stale result out of notes.
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	protected void loadNotes() {
		getProgressDialog().setMessage(getString(R.string.view_play_preprocessing));
		getProgressDialog().show();

		suspendIdleTimer();

		loadTask = new LoadNotesTask();
		BaseActivity.executeTask(loadTask);
	}


	protected ArrayList<VoiceMemo> getNotes() {
		// Before the first load finishes, the adapter sees an empty list rather than null.
		if (notes == null) notes = new ArrayList<>();
		return notes;
	}


	protected void bindList() {
		adapter.bindListView(this, R.id.list);
	}

	class LoadNotesTask extends AsyncTaskAdapter {
		ArrayList<VoiceMemo> loadedNotes = null;

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onLoadFinished((Integer) o);
		}

		protected Integer loadInBackground(Void... params) {
			// The range 0 to Integer.MAX_VALUE fetches every memo in one call.
			loadedNotes = ((VoiceMemoStore) getStore()).listVoiceMemos(0, Integer.MAX_VALUE);
			return 0;
		}

		protected void onLoadFinished(Integer result) {
			// If onPause already dismissed the dialog, this check is false, so the idle timer is
			// not resumed a second time.
			if (isProgressShowing()) {
				getProgressDialog().dismiss();
				resumeIdleTimer();
			}
			if (!isCancelled()) {
				// The loaded list replaces the old one whole; nothing is merged.
				notes = loadedNotes;
				refreshAdapter();
			}
		}
	}

	protected void refreshAdapter() {
		adapter.refresh();
	}

	protected void bindExtra(int position, int type, View view) {
	}
	private String formatDate(long date) {
		return dateFormat.format(new Date(date));
	}
}
