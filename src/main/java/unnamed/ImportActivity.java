package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;

/**
 * Imports a recorded file as an encrypted memo. The recorder's result is stored and only handled on
 * the next onResumeLoad, which runs on every resume.
 */
public class ImportActivity extends NotesListActivity {
	private String pendingName = null;
	private String pendingSource = null;
	private void openRecorder() {
		Intent intent = VoiceRecordBase.createIntent(this, true);
		// Request code 100 is not checked on return; any OK result is taken.
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			String source = VoiceRecordBase.getVoicePath(data);
			String name = VoiceRecordBase.getVoiceName(data);
			// An empty or missing source leaves any earlier pending import untouched.
			if (source != null && source.length() > 0) {
				pendingSource = source;
				pendingName = name;
			}
		}
	}

	@Override
	protected void onResumeLoad() {
		// The pending fields are cleared once the import starts, so a later resume reloads the
		// list instead of importing again.
		if (pendingSource != null && pendingSource.length() > 0) {
			importFile(pendingSource, pendingName);
			pendingSource = null;
			pendingName = null;
		} else {
			super.onResumeLoad();
		}
	}

	// source is the recorded file to import, name the name given to the memo
	private void importFile(final String source, final String name) {
		getProgressDialog().setMessage(getString(R.string.safe_add_processing));
		getProgressDialog().show();

		// The idle timer stays suspended until onImportDone or onPause dismisses the dialog.
		suspendIdleTimer();

		loadTask = new AsyncTaskAdapter() {
			@Override
			protected Object doInBackground(Object[] params) {
				return importInBackground((Void[]) params);
			}

			protected Integer importInBackground(Void... params) {
				// With no source there is nothing to do, and this counts as success (0).
				if (source == null)
					return 0;

				done = 1;

				boolean copyExternal = ((TimeLockApplication) getApplication())
						.isStoreExternalEnabled();
				total = 1;

				reportProgress(-1, -1);
				File srcFile = new File(source);
				File destFile = new File(ThumbnailHelper.createTempPaths(ImportActivity.this, copyExternal)[0]);

				boolean error;
				try {
					reportStep(41);

					FileCopier.copyEncryptWithProgress(srcFile, destFile,
							TimeLockApplication.getTimeKey(), this);
					// the copy only logs its failures: without an output the source must stay
					if (!destFile.exists()) throw new java.io.IOException("not encrypted");

					VoiceMemo memo = new VoiceMemo();
					memo.setDate(System.currentTimeMillis());
					if (name != null && name.length() > 0)
						memo.setName(name);
					else memo.setName("test name");
					memo.setPath(destFile.getAbsolutePath());
					// A negative row id from the insert counts as failure (1): the unrecorded copy is
					// dropped and the source kept, as on a failed copy.
					error = ((VoiceMemoStore) getStore()).insertVoiceMemo(memo) < 0;
					if (error) throw new java.io.IOException("not recorded");
				} catch (Exception e) {
					e.printStackTrace();
					// keep the source, drop the partial copy
					try {
						destFile.delete();
					} catch (Exception ex) {
					}
					return 1;
				}
				// The source is removed only after the encrypted copy and the insert have both run
				// without an exception.
				try {
					srcFile.delete();
				} catch (Exception ex) {
				}
				return error ? 1 : 0;
			}

			@Override
			protected void onPostExecute(Object o) {
				onImportDone((Integer) o);
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
					publishImportProgress((Integer[])values);
				}

			protected void publishImportProgress(Integer... progress) {
				super.onProgressUpdate(progress);
				// Indexes [1] and [2] fill the percentage text. [3] and [4] are bytes done and
				// total, shown in MiB, with negative values shown as "?"; e.g. 5242880 shows as
				// 5.00.
				if (progress[0] <= 8888 && isProgressShowing()) {
					String info = String.format(getString(R.string.safe_add_percentage_processing),
							progress[1], progress[2]);
					if (progress[3] >= 0 || progress[4] >= 0) {
						String curSize = String.format("%.2f",
								progress[3] / (1024F * 1024F));
						String totalSize = String.format("%.2f", progress[4]
								/ (1024F * 1024F));
						info += "\n"
								+ (progress[3] < 0 ? "?" : curSize)
								+ "/"
								+ (progress[4] < 0 ? "?" : totalSize);
					}
					getProgressDialog().setMessage(info);
				}
			}

			protected void onImportDone(Integer result) {
				// If onPause already dismissed the dialog, the idle timer has already been resumed
				// there.
				if (isProgressShowing()) {
					getProgressDialog().dismiss();
					resumeIdleTimer();
				}
				// A cancelled import skips the reload here; onResumeLoad reloads the list on resume.
				if (!isCancelled()) {
					// a failed import (1) keeps its source
					if (result == 0) try {
						File file = new File(source);
						file.delete();
					} catch (Exception ignored) {
					}
					loadNotes();
				}
			}
		};
		BaseActivity.executeTask(loadTask);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setupListeners();
    }

	private void setupListeners() {
		View.OnClickListener listener = new AddClickListener();
		findViewById(R.id.add).setOnClickListener(listener);
	}

	class AddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			openRecorder();
		}
	}
}
