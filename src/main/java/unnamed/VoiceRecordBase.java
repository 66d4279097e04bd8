/*
 * Records one voice clip from the microphone into a file and returns its path, with an optional
 * typed name, as the activity result. Callers build the start intent with createIntent or
 * createIntentWithPath, whose extras choose the output path and whether a name field is shown.
 * Each resume builds and prepares a fresh MediaRecorder. The record button starts it and holds
 * back the idle lock; the stop button releases it and finishes with RESULT_OK, while back or a
 * cancel choice finishes with RESULT_CANCELED. Prepare or start failures offer a retry dialog that
 * resets the recorder and prepares again.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.jalletor.timelockphotos.ActivityVoiceRecord;
import com.jalletor.timelockphotos.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * base code for voice record
 */
public class VoiceRecordBase extends AutoLockActivity implements View.OnClickListener {
	
	/**
	 * The stages of one recording, mapped to view visibility in updateUi; Stopped is handled by
	 * its default branch.
	 */
	public static enum RecordState{
		StartANewRecord,
		Prepared,
		Started,
		Stopped
	}
	
	public static String getVoicePath(Intent i) {
        return i.getStringExtra("voicepath");
    }

    public static String getVoiceName(Intent i) {
        return i.getStringExtra("voicename");
    }
	
	public static Intent createIntent(Context context, boolean needName) {
		return createIntentWithPath(context, null, needName);
	}
	
	public static Intent createIntentWithPath(Context context,
			String path, boolean needName) {
		Intent intent = new Intent(context, ActivityVoiceRecord.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (path!=null) {
			if (isValidPath(path))
				intent.putExtra("voicepath", path);
		}
		// The voicename key holds a boolean in this request intent but the typed name string in
		// the result intent.
		intent.putExtra("voicename", needName);
		return intent;
	}
	
	// every path is accepted
	private static boolean isValidPath(String path) {
		return true;
	}

	private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
    }
	/**
	 * Resolved once by getRecordingPath and kept for the activity's life, so retries and the
	 * result all use the same file.
	 */
	String voicePath;
	private void updateUi(RecordState state) {
		Chronometer timer = (Chronometer) findViewById(R.id.duration);
		switch (state) {
		case StartANewRecord:
			findViewById(R.id.record).setVisibility(View.INVISIBLE);
			findViewById(R.id.stop).setVisibility(View.INVISIBLE);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			timer.setVisibility(View.INVISIBLE);
			break;
		// Prepared shows only the record button and resets the chronometer to zero without running
		// it.
		case Prepared:
			findViewById(R.id.record).setVisibility(View.VISIBLE);
			findViewById(R.id.stop).setVisibility(View.INVISIBLE);
			findViewById(R.id.loading).setVisibility(View.INVISIBLE);
			timer.setBase(SystemClock.elapsedRealtime());
			timer.setVisibility(View.VISIBLE);
			break;
		case Started:
			findViewById(R.id.record).setVisibility(View.INVISIBLE);
			findViewById(R.id.stop).setVisibility(View.VISIBLE);
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
			break;
		default:
			findViewById(R.id.record).setVisibility(View.INVISIBLE);
			findViewById(R.id.stop).setVisibility(View.INVISIBLE);
			findViewById(R.id.loading).setVisibility(View.INVISIBLE);
			timer.stop();
			break;
		}
	}

	private boolean isNameNeeded() {
		boolean needName;
		try {
			// A missing or unreadable extra means no name field is shown.
			needName = getIntent().getBooleanExtra("voicename", false);
		} catch (Exception e) {
			needName = false;
		}
		return needName;
	}

	private String getRecordingPath() {
		if (voicePath==null) {
			String path = null;
			try {
				path = getIntent().getStringExtra("voicepath");
			} catch (Exception e) {
				path = null;
			}
			// With no given path, a new file named after the current millisecond is made in the
			// external cache, then in the internal cache if that fails. If both fail, the path
			// stays null and the next call tries again.
			if (path==null) {
				try {
					File temp = new File(getExternalCacheDir(),
							System.currentTimeMillis()+".voice");
					if (!temp.createNewFile())temp.createNewFile();
					path = temp.getAbsolutePath();
				} catch (Exception e) {
					path = null;
				}
				if (path==null) {
					try {
						File temp = new File(getCacheDir(),
								System.currentTimeMillis()+".voice");
						if (!temp.createNewFile())temp.createNewFile();
						path = temp.getAbsolutePath();
					} catch (Exception e) {
						path = null;
					}
				}
			}
			voicePath = path;
		}
		return voicePath;
	}
    
    /** Layout used as content view **/
    public int getLayoutId() {
    	return R.layout.activity_voice_record;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// The name field is prefilled with the current time, for example 03:15:42 PM, formatted by
		// getTimeFormat.
		if (isNameNeeded()) {
			TextView tv = (TextView) findViewById(R.id.name);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getTimeFormat().format(new Date()));
		}else {
			findViewById(R.id.name).setVisibility(View.GONE);
		}
		findViewById(R.id.record).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		startNewRecord();
	}

	@Override
	public void onPause() {
		super.onPause();
		// the recorder is made again on resume, so none keeps the microphone while away
		releaseRecorder();
		// Releasing the recorder ends any recording, so the idle lock is given back here.
		resumeIdleTimer();
	}
	
	private void startNewRecord() {
		updateUi(RecordState.StartANewRecord);
		if (prepareRecorder()) {
			updateUi(RecordState.Prepared);
		}else {
			// Retry resets the recorder and prepares again, while Cancel finishes with
			// RESULT_CANCELED.
			PrepareRetryListener retry = new PrepareRetryListener();
			new AlertDialog.Builder(this)
			.setMessage("Prepare failed. Try again later.")
			.setPositiveButton("Retry now", retry)
			.setNegativeButton("Cancel record", new PrepareCancelListener())
			.create()
			.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Any click other than record, which here can only be the stop button, stops the
		// recording.
		switch (v.getId()) {
		case R.id.record:
			startRecording();
			break;
		default:
			stopRecording();
			break;
		}
	}

	private void startRecording() {
		if (startRecorder()) {
			updateUi(RecordState.Started);
			// the idle lock must not close the screen while the microphone runs
			suspendIdleTimer();
		}else {
			StartRetryListener retry = new StartRetryListener();
			new AlertDialog.Builder(this)
			.setMessage("Start failed. Problem with recorder. Try again later.")
			.setPositiveButton("Retry now", retry)
			.setNegativeButton("Cancel record", new StartCancelListener())
			.create()
			.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancelRecording();
	}
	
	private void cancelRecording() {
		releaseRecorder();
		setResult(RESULT_CANCELED);
		closeWithAnimation();
	}
	
	private void stopRecording() {
		// Releasing stops the recorder and finishes the file before its path goes into the result.
		updateUi(RecordState.Stopped);
		releaseRecorder();
		Intent data = new Intent();
		String name = "";
		if (isNameNeeded()) {
			try {
				name = ((EditText)findViewById(R.id.name)).getText().toString();
			} catch (Exception e) {
				name = "";
			}
		}
		data.putExtra("voicename", name);
		// Returns the cached path that the recorder wrote to.
		data.putExtra("voicepath", getRecordingPath());
		setResult(RESULT_OK, data);
		closeWithAnimation();
	}
	
	MediaRecorder recorder;
	private boolean prepareRecorder() {
		boolean result = true;
		try {
			// A recorder left over from a failed prepare is reused; releaseRecorder sets the field
			// to null, so the next prepare makes a new one.
			if (recorder == null) {
				recorder = new MediaRecorder();
			}
			// MediaRecorder needs the source set before the format, and the file and encoder after
			// the format, all before prepare; otherwise it throws and this method returns false.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(getRecordingPath());
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private boolean startRecorder() {
		boolean result;
		try {
			recorder.start();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	private void resetRecorder() {
		try {
			// If reset fails, the recorder is released, so startNewRecord builds a new one.
			recorder.reset();
		} catch (Exception e) {
			releaseRecorder();
		}
	}
	
	private void releaseRecorder() {
		try {
			// Each step is tried on its own, so a recorder that never started, or one that is
			// already null, still ends as null without throwing.
			recorder.stop();
		} catch (Exception e) {
		}
		try {
			recorder.release();
		} catch (Exception e) {
		}
		recorder = null;
	}
	
	class PrepareRetryListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetRecorder();
			startNewRecord();
		}
	}
	
	class PrepareCancelListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelRecording();
		}
	}
	
	class StartRetryListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetRecorder();
			startNewRecord();
		}
	}
	
	class StartCancelListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelRecording();
		}
	}

	private SimpleDateFormat timeFormat;
	private SimpleDateFormat getTimeFormat() {
		if (timeFormat==null) {
			// Built once: 12-hour time with an AM/PM marker and a trailing space, for example
			// "03:15:42 PM ".
			timeFormat = new SimpleDateFormat("hh:mm:ss a ");
		}
		return timeFormat;
	}
	
}
