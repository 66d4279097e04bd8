/*
 * Compares the typed address with regEmail, ignoring case and surrounding spaces. On a match it
 * saves an empty clock passcode, removes the three lockout keys from the alarm preferences and
 * returns to ClockActivity. With no stored address nothing can be reset, and a mismatch only shows
 * a message, with no count of tries.
 */
package com.calculator.vault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalletor.timelockphotos.ClockActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

/**
 * Forgot passcode: a user who gives the recovery e-mail stored by SetEmailActivity (pref regEmail)
 * has the clock passcode cleared, so the clock asks for a new time. Items kept under the old time
 * key cannot be opened with the new one.
 */
public class ResetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_activity_reset);

		final EditText emailField = (EditText) findViewById(R.id.clock_reset_email);
		findViewById(R.id.clock_reset_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPasscode(emailField.getText().toString());
			}
		});
	}

	private void resetPasscode(String email) {
		String regEmail = PreferenceManager.getDefaultSharedPreferences(this).getString("regEmail", "");
		// This check comes first: with an empty regEmail, an empty entry would otherwise match and
		// reset the passcode.
		if (regEmail.trim().length() == 0) {
			Toast.makeText(this, R.string.clock_reset_no_email, Toast.LENGTH_LONG).show();
		} else if (!regEmail.trim().equalsIgnoreCase(email.trim())) {
			Toast.makeText(this, R.string.clock_reset_wrong_email, Toast.LENGTH_SHORT).show();
		} else {
			ClockActivity.savePasscode((TimeLockApplication) getApplication(), "");
			// The wrong-time lockout is lifted too, so the new time can be set at once.
			getSharedPreferences("alarm", 0).edit().remove("passwordFailCount")
					.remove("passwordAttemptCount4Delay").remove("passwordAttemptDate4Delay").commit();
			Toast.makeText(this, R.string.clock_reset_done, Toast.LENGTH_SHORT).show();
			// CLEAR_TOP drops activities above an existing ClockActivity in the task, and finish
			// closes this screen as well.
			startActivity(new Intent(this, ClockActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}
}
