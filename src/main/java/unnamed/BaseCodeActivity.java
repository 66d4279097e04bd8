/*
 * Lets the user set a new time passcode by turning two clock hands and confirming the same time
 * twice with the centre button. The touch listener keeps hour and minute current and redraws
 * through showTime. The click listener compares keys from computeTimeKey. On a match that differs
 * from the current passcode, it hands the old and new keys to BackgroundService and returns to
 * SafeActivity.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.ClockActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.SafeActivity;
import com.jalletor.timelockphotos.TimeLockApplication;
import com.renneza.timelock.pro.android.data.service.BackgroundService;

/**
 * Change passcode: the user drags the hands of a clock face to the new time and taps the centre,
 * twice, as on the clock screen. The re-encryption of the vault under the new time key is then
 * queued in BackgroundService, and the vault is opened again to follow it.
 */
public class BaseCodeActivity extends AutoLockActivity {

	// The time shown on the face: 12-hour, as the clock picks it (0..11, 0..59).
	int hour;
	int minute;
	// Time key of the first pick, waiting for the same time a second time.
	String pendingKey;

	/**
	 * Set on ACTION_DOWN: which hand was grabbed, whether the grab counts, and the finger and hand
	 * angles at that moment. Later moves then turn the hand by the finger's offset instead of
	 * jumping to the finger.
	 */
	boolean hourDragged;
	boolean dragging;
	float touchStartAngle;
	float grabAngle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The time can only change from an open time lock: without its key (none yet, or the one
		// the clock clears it to) the clock asks for the time first.
		if (getPasscode().isEmpty() || getPasscode().equals(TimeLockApplication.computeTimeKey(-1, -1))) {
			startActivity(new Intent(this, ClockActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_settings_code);
		findViewById(R.id.settings_code_face).setOnTouchListener(new HandTouchListener());
		findViewById(R.id.settings_code_center).setOnClickListener(new CenterClickListener());
		showTime();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the closing screen slides out to the right.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	private void showTime() {
		((TextView) findViewById(R.id.settings_code_time)).setText(String.format("%02d:%02d", hour, minute));
		View hourHand = findViewById(R.id.settings_code_hour);
		View minuteHand = findViewById(R.id.settings_code_minute);
		// Both hands turn about the centre of the face, which is their bottom end.
		hourHand.setPivotX(hourHand.getLayoutParams().width / 2f);
		hourHand.setPivotY(hourHand.getLayoutParams().height);
		minuteHand.setPivotX(minuteHand.getLayoutParams().width / 2f);
		minuteHand.setPivotY(minuteHand.getLayoutParams().height);
		hourHand.setRotation(Angles.hoursToDegrees(hour));
		minuteHand.setRotation(Angles.minutesToDegrees(minute));
	}

	/**
	 * Clockwise angle from 12 o'clock, in degrees, of a point seen from the face centre.
	 */
	static float angleOf(float x, float y) {
		// atan2(x, -y) puts 0 at the top and grows clockwise because screen y points down: a point
		// straight right, (100, 0), gives 90, and one straight left gives -90, raised to 270.
		float angle = (float) Math.toDegrees(Math.atan2(x, -y));
		return angle < 0 ? angle + 360 : angle;
	}

	private static float normalize(float angle) {
		// Brings any angle into 0..360, e.g. -30 becomes 330 and 370 becomes 10.
		while (angle < 0) {
			angle += 360;
		}
		while (angle >= 360) {
			angle -= 360;
		}
		return angle;
	}

	class HandTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touch coordinates are taken relative to the view's centre before the angle is
			// computed.
			float angle = angleOf(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f);
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// As on the clock: the hand nearest the touch, within 15 degrees, is grabbed.
				float hourAngle = Angles.hoursToDegrees(hour);
				float minutesAngle = Angles.minutesToDegrees(minute);
				// Shortest way round the dial: a hand at 350 and a touch at 10 are 340 apart one
				// way and 20 the other, so the distance is 20.
				float hourDist = Math.min(Math.abs(hourAngle - angle), 360 - Math.abs(hourAngle - angle));
				float minutesDist = Math.min(Math.abs(minutesAngle - angle), 360 - Math.abs(minutesAngle - angle));
				// On a tie the minute hand is taken.
				hourDragged = hourDist < minutesDist;
				dragging = Math.min(hourDist, minutesDist) <= 15;
				grabAngle = hourDragged ? hourAngle : minutesAngle;
				touchStartAngle = angle;
				// Returning false when no hand is close enough declines the gesture, so no drag
				// begins.
				return dragging;
			}
			if (!dragging) {
				return false;
			}
			// The hand follows the finger from where it was grabbed and snaps to whole hours
			// and minutes.
			angle = normalize(angle - touchStartAngle + grabAngle);
			if (hourDragged) {
				// % 12 and % 60 fold a value rounded up to the top of the dial back to 0, keeping
				// hour in 0..11 and minute in 0..59.
				hour = Math.round(Angles.degreesToHours(angle)) % 12;
			} else {
				minute = Math.round(Angles.degreesToMinutes(angle)) % 60;
			}
			// The final move still sets the time before the drag ends.
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				dragging = false;
			}
			showTime();
			return true;
		}
	}

	class CenterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String key = TimeLockApplication.computeTimeKey(hour, minute);
			// The first tap stores the key. A second tap with the same key confirms; a different
			// one discards the stored key, so the user starts again.
			if (pendingKey == null) {
				pendingKey = key;
				Toast.makeText(BaseCodeActivity.this, R.string.settings_code_repeat, Toast.LENGTH_SHORT).show();
			} else if (!pendingKey.equals(key)) {
				pendingKey = null;
				Toast.makeText(BaseCodeActivity.this, R.string.settings_code_retry, Toast.LENGTH_SHORT).show();
			} else {
				pendingKey = null;
				changePasscode(hour, minute, key);
			}
		}
	}

	private void changePasscode(int newHour, int newMinute, String newKey) {
		String oldKey = getPasscode();
		// Choosing the current time again starts no work.
		if (oldKey.equals(newKey)) {
			Toast.makeText(this, R.string.settings_code_same, Toast.LENGTH_SHORT).show();
			return;
		}
		// ReencryptTask re-encrypts every item and memo from the old key to the new one; the vault's
		// FileTaskActivity shows its progress and saves the new time when it is done.
		BackgroundService.startPasscodeChange(this, oldKey, newKey, newHour, newMinute);
		Toast.makeText(this, R.string.settings_code_started, Toast.LENGTH_SHORT).show();

		Intent intent = new Intent(this, SafeActivity.class);
		// CLEAR_TOP closes screens above an existing SafeActivity; the old key goes along because
		// the vault stays under it until the task finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("intent_cache_passcode", oldKey);
		startActivity(intent);
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
