/*
 * Base screen for the voice memo list. It sets the notes layout and title, closes with a slide
 * animation on back, and calls the onResumeLoad hook on every resume so subclasses can reload. It
 * lazily builds a single non-cancelable progress dialog and a single VoiceMemoStore, which
 * getStore hands out.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

public class BaseNoteActivity extends AutoLockActivity {
	VoiceMemoStore memoStore;
	protected AlertDialog progressDialog;

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		((TextView) findViewById(R.id.title)).setText(R.string.folder_voice_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Subclasses load or import in onResumeLoad, so this work runs on every resume, not only on
		// create.
		onResumeLoad();
	}

	protected void onResumeLoad() {
	}

	protected boolean isProgressShowing() {
		return progressDialog != null && progressDialog.isShowing();
	}

	protected AlertDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new AlertDialog.Builder(this).setMessage(R.string.safe_add_processing)
					.setCancelable(false).create();
		}
		return progressDialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A dialog still showing means its task suspended the idle timer, so the timer is resumed
		// here along with the dismissal.
		if (isProgressShowing()) {
			getProgressDialog().dismiss();
			resumeIdleTimer();
		}
	}

	@Override
	protected boolean usesStore() {
		return true;
	}

	private VoiceMemoStore getMemoStore() {
		// Created on first use and then reused, so every getStore call in the activity works on
		// the same store.
		if (memoStore == null) {
			memoStore = new VoiceMemoStore(this);
		}
		return memoStore;
	}

	@Override
	protected ActionComponent getStore() {
		return getMemoStore();
	}
}
