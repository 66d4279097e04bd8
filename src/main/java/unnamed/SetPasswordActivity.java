/*
 * Asks for a four-digit code twice on one screen. Every tap on OK reads and clears the field, then
 * does one of four things: it rejects a code that is not exactly four digits, keeps the first good
 * code, starts over on a mismatch, or on a match commits the code to the default shared
 * preferences and finishes with it as the result. The only state kept between taps is firstCode,
 * along with the prompt text that shows which entry is expected.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

/**
 * Sets the calculator password ("mpass"): a 4-digit code typed twice. On success it is stored and
 * returned in the "pass" extra with RESULT_OK; Back returns no result.
 */
public class SetPasswordActivity extends Activity implements View.OnClickListener {

	// The first code, waiting for the same code a second time.
	String firstCode;
	EditText input;
	TextView prompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_set_password);
		input = (EditText) findViewById(R.id.calc_setpass_input);
		prompt = (TextView) findViewById(R.id.calc_setpass_prompt);
		findViewById(R.id.calc_setpass_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String code = input.getText().toString();
		// Cleared before the check, so a rejected entry never stays on screen.
		input.setText("");
		// A whole-string match: "123", "12345" and "12a4" are all refused and leave firstCode as
		// it was.
		if (!code.matches("[0-9]{4}")) {
			Toast.makeText(this, R.string.calc_setpass_length, Toast.LENGTH_SHORT).show();
		} else if (firstCode == null) {
			firstCode = code;
			prompt.setText(R.string.calc_setpass_again);
		} else if (!firstCode.equals(code)) {
			// A mismatch discards both entries: "1234" followed by "1243" brings the screen back
			// to the first prompt.
			firstCode = null;
			prompt.setText(R.string.calc_setpass_first);
			Toast.makeText(this, R.string.calc_setpass_mismatch, Toast.LENGTH_SHORT).show();
		} else {
			// commit() writes before it returns, so the stored code is already there when the
			// caller gets the result.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("mpass", code).commit();
			setResult(RESULT_OK, new Intent().putExtra("pass", code));
			finish();
		}
	}
}
