package unnamed;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;

/**
 * Tap to play a memo. Encrypted audio is decrypted to a temp file whose path is kept in the memo's
 * title, then played with MediaPlayer; the temp file is deleted when playback stops.
 */
public class VoicePlaybackActivity extends ImportActivity {
	private final AdapterView.OnItemClickListener itemClickListener = new ItemClickListener();
	private VoiceMemo playingNote = null;
	private AlertDialog preparingDialog;

	private Drawable playIcon;

	@Override
	protected void onPause() {
		super.onPause();
		if (isPreparingShowing()) {
			getPreparingDialog().dismiss();
			resumeIdleTimer();
		}
		// stopPlayback also clears playingNote, so after a resume no row is marked as playing.
		if (playingNote != null) stopPlayback();
	}

	@Override
	protected void bindList() {
		super.bindList();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener);
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id wins over the position when they differ; a negative id is ignored.
			if (position != id) position = (int) id;
			if (position < 0) return;
			selectNote(position);
		}
	}

	private void selectNote(int position) {
		VoiceMemo note = getNotes().get(position);
		// Tapping the playing memo stops it. Tapping another memo stops the current one first, so
		// at most one player exists.
		if (playingNote != null
				&& playingNote.getRecordId() == note.getRecordId()) {
			stopPlayback();
			playingNote = null;
		} else {
			stopPlayback();
			playingNote = note;
			startPlayback();
		}
		// The refresh redraws the play icon on the selected row.
		refreshAdapter();
	}

	@Override
	protected void bindExtra(int position, int type, View view) {
		TextView dateView = ((TextView) view.findViewById(R.id.date));
		// Rows are matched by record id, not by object, because a reload replaces the memo
		// objects.
		if (playingNote != null && getNotes().get(position).getRecordId() == playingNote.getRecordId())
		dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, getPlayIcon(), null);
		else
			dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private Drawable getPlayIcon() {
		if (playIcon == null) playIcon = getResources().getDrawable(
				R.drawable.play50);
		return playIcon;
	}

	MediaPlayer player = null;

	private void startPlayback() {
		prepareAudio();
	}

	private boolean isPreparingShowing() {
		return preparingDialog != null && preparingDialog.isShowing();
	}

	private AlertDialog getPreparingDialog() {
		if (preparingDialog == null)
			preparingDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.view_play_preprocessing)
					.setCancelable(false).create();
		return preparingDialog;
	}

	private void prepareAudio() {
		if (playingNote == null) return;
		// A null title means the memo is not decrypted yet. A memo that is already decrypted plays
		// at once.
		if (playingNote.getTitle() == null) {
			// decrypt to temp file
			getPreparingDialog().setMessage(
					getString(R.string.view_play_preprocessing));
			getPreparingDialog().show();
			suspendIdleTimer();
			PrepareAudioTask task = new PrepareAudioTask();
			BaseActivity.executeTask(task);
		} else {
			playAudio();
		}
	}

	class PrepareAudioTask extends ProgressCallback {
		// The memo and copy of this task: playingNote is cleared or replaced when the user leaves
		// or picks another memo while the copy runs.
		private final VoiceMemo memo = playingNote;
		private File temp;

		@Override
		protected Object doInBackground(Object[] params) {
			return decryptToTempFile((Void[]) params);
		}

		protected Integer decryptToTempFile(Void... params) {
			int error = 0;
			try {
				temp = File.createTempFile("voice", null);
				// The title is set before copying and reset to null on any exception, so the next
				// tap decrypts again.
				memo.setTitle(temp.getAbsolutePath());
				// Removed when playback stops, or in onDecryptDone when nothing plays it; VM exit
				// is the last resort.
				temp.deleteOnExit();
				FileCopier.copyDecryptWithProgress(memo.getPath(), temp,
						TimeLockApplication.getTimeKey(), this);
			} catch (Exception e) {
				error = -1;
				memo.setTitle(null);
			}
			return error;
		}

		@Override
		protected void onPostExecute(Object o) {
			onDecryptDone((Integer) o);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			publishDecryptProgress((Integer[])progress);
		}

		protected void publishDecryptProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			// Index [1] is bytes done and [2] is total, shown in MiB, with negative values shown
			// as "?"; e.g. 1048576 shows as 1.00.
			if (progress[0] <= 8888 && isPreparingShowing()) {
				String info = getString(R.string.view_play_preprocessing);
				if (progress[1] >= 0 || progress[2] >= 0) {
					String curSize = String.format("%.2f", progress[1]
							/ (1024F * 1024F));
					String totalSize = String.format("%.2f", progress[2]
							/ (1024F * 1024F));
					info += "\n"
							+ (progress[1] < 0 ? "?" : curSize)
							+ "/"
							+ (progress[2] < 0 ? "?" : totalSize);
				}
				getPreparingDialog().setMessage(info);
			}
		}
		protected void onDecryptDone(Integer result) {
			// If onPause already dismissed the dialog or the memo is no longer the selected one,
			// the result is dropped, its copy deleted, and nothing plays.
			if (memo != playingNote) {
				if (temp != null) temp.delete();
				memo.setTitle(null);
			} else if (isPreparingShowing()) {
				getPreparingDialog().dismiss();
				resumeIdleTimer();
				if (result < 0)
					new AlertDialog.Builder(VoicePlaybackActivity.this)
							.setNeutralButton(R.string.btn_ok1, null)
							.setMessage(R.string.view_decrypt_fail).create()
							.show();
				else
					playAudio();
			}
		}
	}

	private void playAudio() {
		// MediaPlayer.create returns null when the file cannot be prepared; nothing plays in that
		// case.
		player = MediaPlayer.create(this, Uri.fromFile(new File(playingNote.getTitle())));
		if (player != null)
			player.start();
	}

	private void stopPlayback() {
		try {
			// Also called when no player exists; the resulting exception is ignored.
			player.release();
		} catch (Exception ignored) {
		}
		player = null;
		// The decrypted copy goes with the playback; the next play decrypts again.
		if (playingNote != null && playingNote.getTitle() != null) {
			new File(playingNote.getTitle()).delete();
			playingNote.setTitle(null);
		}
		playingNote = null;
	}
}
