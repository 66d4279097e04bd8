/*
 * Prefills the field with the stored regEmail. On save it trims the entry, checks it against the
 * platform's e-mail pattern and stores it; an invalid entry keeps the screen open with an error on
 * the field. The back row acts like the system back key, leaving the stored value and the result
 * unchanged.
 */
package com.calculator.vault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

import unnamed.AppLockUtil;

/**
 * Recovery e-mail: a valid address is stored as regEmail and the screen returns RESULT_OK.
 */
public class SetEmailActivity extends Activity {

    EditText emailField;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_email);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppLockUtil.applyNightMode(findViewById(R.id.viewNightMode));
        emailField = (EditText) findViewById(R.id.etEmail);
        emailField.setText(prefs.getString("regEmail", ""));
        findViewById(R.id.btnSaveEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailField.setError("Enter a valid e-mail address");
                    return;
                }
                // commit writes synchronously, so the value is stored before the result goes back.
                prefs.edit().putString("regEmail", email).commit();
                Toast.makeText(getApplicationContext(), "Recovery e-mail saved", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
