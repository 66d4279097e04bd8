package unnamed;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

/**
 * Shared base for the memo screens: one lazily created progress dialog and one memo store per
 * activity.
 */
public class BaseNoteActivity extends AutoLockActivity {
	VoiceMemoStore noteDatabase;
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
		// Subclasses load or import in initApp, so this work runs on every resume, not only on
		// create.
		initApp();
	}

	protected void initApp() {
	}

	protected boolean startSensorHelper() {
		// True only while the dialog exists and is showing. Callers use this to pair dismiss with
		// resumeIdleTimer.
		return progressDialog != null && progressDialog.isShowing();
	}

	protected AlertDialog resumeSensor() {
		if (progressDialog == null) {
			progressDialog = new AlertDialog.Builder(this).setMessage(R.string.safe_add_processing)
					.setCancelable(false).create();
		}
		return progressDialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing the dialog here keeps the idle timer from staying suspended after leaving.
		if (startSensorHelper()) {
			resumeSensor().dismiss();
			resumeIdleTimer();
		}
	}

	@Override
	protected boolean usesStore() {
		return true;
	}

	private VoiceMemoStore getMemoStore() {
		if (noteDatabase == null) {
			noteDatabase = new VoiceMemoStore(this);
		}
		return noteDatabase;
	}

	@Override
	protected ActionComponent getStore() {
		ActionComponent noteDatabase = getMemoStore();
		return noteDatabase;
	}
}
