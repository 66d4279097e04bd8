/*
 * A calculator screen that doubles as a lock. The keypad works as a four-function calculator, and
 * after "=" the display is compared with the stored password, which opens the vault or lets a
 * locked package through, and with its reverse, which opens the app list. The key handlers share
 * currentInput, accumulator, runningResult, quotient and operator. Each operator key first settles
 * a different pending operator through onClickListenerEqual, which calls that operator's handler
 * back with a null view. onCreate loads the password, starts billing, and when fingerprint unlock
 * is enabled and possible it creates a keystore key and cipher and starts listening; onResume and
 * onPause restart and stop that listening.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import calculator.applock.ListApplicationActivity;
import calculator.applock.MyAppLockService;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.calculator.vault.MainActivity;
import com.jalletor.timelockphotos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CalculatorLockActivity extends Activity {

	/**
	 * lastKey0 to lastKey9 hold the tag of the digit key last pressed. password is the unlock code
	 * and reversedPassword its characters in reverse order, e.g. 1234 gives 4321;
	 * onClickListenerEqual compares the display with both.
	 */
	String operandText, lastKey0, lastKey1, lastKey2, lastKey3, lastKey4,
			lastKey5, lastKey6, lastKey7, lastKey8, lastKey9, password,
			reversedPassword;
	/**
	 * Number parsed from the display by the minus, multiply and divide keys; text that fails to
	 * parse gives 0 and a toast.
	 */
	float operand;
	boolean needEqual;
	TextView resultView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Identifies the SetPasswordActivity request, so onActivityResult acts only on that result.
	 */
	int requestCode = 143;
	RippleView digitButton0, digitButton1, digitButton2, digitButton3,
			digitButton4, digitButton5, digitButton6, digitButton7,
			digitButton8, digitButton9, plusButton, minusButton,
			multiplyButton, divideButton, deleteButton, resetButton;

	Button equalButton;
	/**
	 * The billing values are read from string resources in onCreate; productId is static, so
	 * BillingCallback reads it through the class.
	 */
	private static String licenseKey = null;
	private static String billingId = null;
	private static String productId = "";
	private BillingProcessor billingProcessor;

	Integer counter = 0;
	/**
	 * divideCount is 0 until the first division after a reset, which lets onClickListenerDivide
	 * take its first operand as the dividend.
	 */
	int zeroCount = 0, divideCount;
	String tempText = "", tempText2 = "", tempText3 = "", tempText4 = "",
			tempText5 = "", tempText6 = "", tempText7 = "", pendingText = "",
			currentInput = "";
	/**
	 * operator holds the pending operator character. It is '=' after equals and ' ' after reset,
	 * and before any key it is the char default.
	 */
	int flag = 1;
	char operator;
	/**
	 * accumulator, runningResult and quotient are set equal after each operation, so the next
	 * operator continues from the same value. Reset puts accumulator to 0 and the other two to 1,
	 * the neutral values for adding, multiplying and dividing.
	 */
	Float accumulator = 0.0f, quotient = 1.0f, runningResult = 1.0f;
	EditText inputField;

	Vibrator vibrator;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private Cipher cipher;
	/**
	 * Alias under which initKeyStore generates the AES key and initCipher fetches it again.
	 */
	public static final String DEFAULT_KEY_NAME = "sample_key";
	private FingerprintManager.CryptoObject cryptoObject;
	private FingerprintAuthHelper fingerprintHelper;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// One preferences object and one editor are shared by onCreate and by the callbacks.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();

		licenseKey = getResources().getString(R.string.lic_key);
		billingId = getResources().getString(R.string.billing_id);
		productId = getResources().getString(R.string.prod_id);
		// The BillingProcessor is created only when the billing service is available, so
		// billingProcessor stays null otherwise and BillingCallback is never attached.
		AppConstants.isBillingEnabled = BillingProcessor.isIabServiceAvailable(this);
		if (AppConstants.isBillingEnabled) {
			billingProcessor = new BillingProcessor(this, licenseKey, billingId, new BillingCallback());
		}
		AppLockUtil.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
		setContentView(R.layout.calc_lock);
		bindViews();
		// The locker directory lies inside the app's private files directory, and currentPath
		// starts there.
		AppConstants.lockerPath = getFilesDir() + "/locker1762";
		AppConstants.currentPath = AppConstants.lockerPath;
		AppConstants.restorePath = Environment.getExternalStorageDirectory() + "/"
				+ getResources().getString(R.string.app_name);
		AppLockUtil.setNightMode(getApplicationContext(), prefs.getBoolean("isNightMode", false));
		// With no stored password the code is "0000"; its reverse is computed once here and again
		// in onActivityResult.
		password = prefs.getString("mpass", "0000");
		reversedPassword = (new StringBuffer(password)).reverse().toString();

		// save the default background bitmap if none exists yet
		if (prefs.getString("mpass", "000").length() != 4) {
			// This branch runs when the stored password isn't four characters long, which includes
			// a fresh install, because the default read in the condition has three. The display
			// size is used to load the asset wallpaper at screen dimensions.
			File f=new File(getFilesDir() + "/lock_bg.jpg");
			DisplayMetrics metrics=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if(!f.exists()) {
				Bitmap bitmap = AppLockUtil.loadAssetBitmap(this, "bg/wallpaper1.jpg", metrics.widthPixels,metrics.heightPixels);
				saveBitmap(CalculatorLockActivity.this, bitmap);
			}
			// First run: the calculator password is set before the calculator can open anything.
			startActivityForResult(new Intent(this, SetPasswordActivity.class), requestCode);
		}

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		needEqual = prefs.getBoolean("needEqual", false);

		// Fingerprint unlock is tried only when the "isFinger" preference is on. Each failing
		// check shows a toast and leaves only the calculator code as the way in.
		if (prefs.getBoolean("isFinger", false)) {

			keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

			if (!fingerprintManager.isHardwareDetected()) {
				Toast.makeText(getApplicationContext(),
						"FingerPrint Hardware not found", Toast.LENGTH_LONG)
						.show();
			} else if (!keyguardManager.isKeyguardSecure()
					|| !fingerprintManager.hasEnrolledFingerprints()) {
				Toast.makeText(this,
						"Register at least one fingerprint in Settings",
						Toast.LENGTH_LONG).show();
			} else if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this,
						"Fingerprint authentication permission not enabled",
						Toast.LENGTH_LONG).show();
			} else {

				// initKeyStore generates the key under DEFAULT_KEY_NAME, and initCipher
				// initialises an AES/CBC cipher with it. Only when that succeeds does listening
				// start, with a CryptoObject wrapping the cipher.
				initKeyStore();
				if (initCipher()) {
					cryptoObject = new FingerprintManager.CryptoObject(cipher);
					fingerprintHelper = new FingerprintAuthHelper(
							CalculatorLockActivity.this);
					fingerprintHelper.startAuth(fingerprintManager, cryptoObject,
							new FingerprintCallback());
					// The hint appears once, because the flag is cleared and committed the first
					// time it is shown.
					if (prefs.getBoolean("isFirstFinger", true)) {
						prefsEditor.putBoolean("isFirstFinger", false);
						prefsEditor.commit();
						Toast.makeText(getApplicationContext(),
								"Hint: you can also use fingerprint",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		}
	}


	/**
	 * Binds the display and the keys of the layout. Each key shows its tag as its label.
	 */
	private void bindViews() {
		inputField = (EditText) findViewById(R.id.calc_input);
		resultView = (TextView) findViewById(R.id.calc_result);
		inputField.setTypeface(AppLockUtil.typeface);
		resultView.setTypeface(AppLockUtil.typeface);
		digitButton0 = bindKey(R.id.calc_key0, R.color.calc_lock_key);
		digitButton1 = bindKey(R.id.calc_key1, R.color.calc_lock_key);
		digitButton2 = bindKey(R.id.calc_key2, R.color.calc_lock_key);
		digitButton3 = bindKey(R.id.calc_key3, R.color.calc_lock_key);
		digitButton4 = bindKey(R.id.calc_key4, R.color.calc_lock_key);
		digitButton5 = bindKey(R.id.calc_key5, R.color.calc_lock_key);
		digitButton6 = bindKey(R.id.calc_key6, R.color.calc_lock_key);
		digitButton7 = bindKey(R.id.calc_key7, R.color.calc_lock_key);
		digitButton8 = bindKey(R.id.calc_key8, R.color.calc_lock_key);
		digitButton9 = bindKey(R.id.calc_key9, R.color.calc_lock_key);
		bindKey(R.id.calc_point, R.color.calc_lock_key);
		plusButton = bindKey(R.id.calc_plus, R.color.calc_lock_operator);
		minusButton = bindKey(R.id.calc_minus, R.color.calc_lock_operator);
		multiplyButton = bindKey(R.id.calc_multiply, R.color.calc_lock_operator);
		divideButton = bindKey(R.id.calc_divide, R.color.calc_lock_operator);
		deleteButton = bindKey(R.id.calc_del, R.color.calc_lock_operator);
		resetButton = bindKey(R.id.calc_reset, R.color.calc_lock_operator);
		equalButton = (Button) findViewById(R.id.calc_equal);
		equalButton.setTypeface(AppLockUtil.typeface);
	}

	/**
	 * Looks up a RippleView and uses its tag as the label. It applies the given background color
	 * resource and the shared text color, sets 26dp converted to pixels as the text size, and
	 * recenters the key.
	 */
	private RippleView bindKey(int id, int colorId) {
		RippleView key = (RippleView) findViewById(id);
		key.setText((String) key.getTag());
		key.setColor(getResources().getColor(colorId));
		key.setTextColor(getResources().getColor(R.color.calc_lock_text));
		key.setTextSize(AppLockUtil.dpToPx(26, this));
		key.recenter();
		return key;
	}

	/**
	 * Opens the app-lock list with the grow and shrink transition, then finishes this screen so
	 * back doesn't return to the calculator.
	 */
	private void openListApplication() {
		startActivity(new Intent(this, ListApplicationActivity.class));
		this.overridePendingTransition(R.anim.grow_from_middle,
				R.anim.shrink_to_middle);
		finish();
	}

	/** Leaving the app from here shows the exit page of promoted apps (promo). */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, com.jalletor.timelockphotos.ActivityMainGift.class));
		super.onBackPressed();
	}

	/**
	 * After '=' the first digit resets the calculator so a new number starts. A zero pressed on an
	 * empty entry sets it to "0" instead of appending, and later zeros append, so 0 pressed twice
	 * gives "00".
	 */
	public void onClickListener0(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}

		if (!currentInput.isEmpty()) {
			lastKey0 = (String) digitButton0.getTag();
			currentInput += lastKey0;

			inputField.setText(currentInput);
		} else
			inputField.setText(currentInput = "0");
	}

	private void openMainActivity() {
		// As the app lock's lock (see MyAppLockService), the right code lets the guarded package through.
		String lockedPackage = getIntent().getStringExtra(MyAppLockService.EXTRA_PACKAGE);
		if (lockedPackage != null) { MyAppLockService.letThrough(lockedPackage); setResult(RESULT_OK); finish(); return; }
		// Without a locked package the vault opens and this screen finishes.
		startActivity(new Intent(this, MainActivity.class));
		this.overridePendingTransition(R.anim.grow_from_middle,
				R.anim.shrink_to_middle);
		finish();
	}

	/**
	 * Keys 1 to 9 append their key's tag to currentInput and show it. After '=' they reset first,
	 * so the next number starts from a cleared state.
	 */
	public void onClickListener1(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}

		lastKey1 = (String) digitButton1.getTag();
		currentInput += lastKey1;

		inputField.setText(currentInput);
	}

	public void onClickListener2(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		if (operator == '=') {
			onClickListenerEqual(equalButton);
		}

		lastKey2 = (String) digitButton2.getTag();
		currentInput += lastKey2;

		inputField.setText(currentInput);
	}

	public void onClickListener3(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey3 = (String) digitButton3.getTag();
		currentInput += lastKey3;

		inputField.setText(currentInput);
	}

	public void onClickListener4(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey4 = (String) digitButton4.getTag();
		currentInput += lastKey4;

		inputField.setText(currentInput);
	}

	public void onClickListener5(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey5 = (String) digitButton5.getTag();
		currentInput += lastKey5;

		inputField.setText(currentInput);
	}

	public void onClickListener6(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey6 = (String) digitButton6.getTag();
		currentInput += lastKey6;

		inputField.setText(currentInput);
	}

	public void onClickListener7(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey7 = (String) digitButton7.getTag();
		currentInput += lastKey7;

		inputField.setText(currentInput);
	}

	public void onClickListener8(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey8 = (String) digitButton8.getTag();
		currentInput += lastKey8;

		inputField.setText(currentInput);
	}

	public void onClickListener9(View v) {
		if (operator == '=') {
			onClickListenerReset(resetButton);
		}
		lastKey9 = (String) digitButton9.getTag();
		currentInput += lastKey9;

		inputField.setText(currentInput);
	}

	/**
	 * Adds the displayed number to accumulator, so the sum is parsed from the display rather than
	 * from currentInput. For 5 + 3 =, the "+" key makes accumulator 0+5 = 5, shows "5 +" and puts
	 * "0" in the display; "=" then calls this with a null view, giving 5+3 = 8, which stays on
	 * screen.
	 */
	public void onClickListenerPlus(View v) {

		if (operator == '-')
			onClickListenerEqual(minusButton);
		else if (operator == '*')
			onClickListenerEqual(multiplyButton);
		else if (operator == '/')
			onClickListenerEqual(divideButton);

		operator = '+';
		if (!currentInput.isEmpty()) {

			try {
				accumulator = accumulator
						+ Float.parseFloat(inputField.getText().toString());
			} catch (Exception e) {
				Toast.makeText(this, "this calculation not possible",
						Toast.LENGTH_LONG).show();
				accumulator = 0f;
			}

			// "#.####" keeps at most four decimals and drops trailing zeros, so 8.0 shows "8" and
			// 2.5 shows "2.5".
			inputField.setText(new DecimalFormat("#.####").format(accumulator));
			runningResult = accumulator;
			quotient = accumulator;
			currentInput = "";
		} else {
			inputField.setText(new DecimalFormat("#.####").format(accumulator));
			runningResult = accumulator;
			quotient = accumulator;
			currentInput = "";
		}
		resultView.setText((new StringBuilder()).append(
				inputField.getText().toString()).append(" ").append(operator)
				.toString());

		// A null view means the call came from onClickListenerEqual, so the result stays in the
		// display for the password check.
		if (v != null)
			inputField.setText("0");
	}

	/**
	 * Subtracts the current entry, working from currentInput rather than the display. For 9 - 4 =,
	 * the "-" key makes accumulator 9-0 = 9, and "=" then gives 9-4 = 5.
	 */
	public void onClickListenerMinus(View v) {

		if (operator == '+')
			onClickListenerEqual(plusButton);
		else if (operator == '*')
			onClickListenerEqual(multiplyButton);
		else if (operator == '/')
			onClickListenerEqual(divideButton);

		operator = '-';
		operandText = inputField.getText().toString();

		try {

			operand = Float.parseFloat(operandText);

		} catch (Exception e) {

			Toast.makeText(this, "this calculation not possible",
					Toast.LENGTH_LONG).show();
			operand = 0f;

		}

		// With nothing typed and accumulator at 0, the key starts a negative number: "-" goes into
		// currentInput, so a following 3 gives "-3".
		if (currentInput.isEmpty() && accumulator == 0.0f) {
			currentInput += "-";

		} else if (!currentInput.isEmpty()) {

			// While accumulator is 0, the entry becomes the first operand as entry minus 0;
			// otherwise the entry is taken from accumulator.
			if (accumulator == 0.0f) {
				try {

					accumulator = Float.parseFloat(currentInput) - accumulator;

				}

				catch (Exception e) {
					Toast.makeText(this, "this calculation not possible",
							Toast.LENGTH_LONG).show();
					accumulator = 0f;
				}

				inputField
						.setText(new DecimalFormat("#.####").format(accumulator));
				runningResult = accumulator;
				quotient = accumulator;
				currentInput = "";
			} else {

				try {

					accumulator = accumulator - Float.parseFloat(currentInput);
				}

				catch (Exception e) {
					Toast.makeText(this, "this calculation not possible",
							Toast.LENGTH_LONG).show();
					accumulator = 0f;
				}

				inputField
						.setText(new DecimalFormat("#.####").format(accumulator));
				runningResult = accumulator;
				quotient = accumulator;
				currentInput = "";
			}
		}
		resultView.setText((new StringBuilder()).append(
				inputField.getText().toString()).append(" ").append(operator)
				.toString());

		if (v != null)
			inputField.setText("0");
	}

	/**
	 * Multiplies runningResult by the displayed number. runningResult is 1 after reset, so the
	 * first operand becomes the product itself: 3 * gives 1*3 = 3, and 4 = then gives 3*4 = 12.
	 * Without a fresh entry the displayed text is kept unchanged.
	 */
	public void onClickListenerMultiply(View v) {

		if (operator == '/')
			onClickListenerEqual(divideButton);
		else if (operator == '+')
			onClickListenerEqual(plusButton);
		else if (operator == '-')
			onClickListenerEqual(minusButton);

		operator = '*';
		operandText = inputField.getText().toString();

		try {
			operand = Float.parseFloat(operandText);
		} catch (Exception e) {
			Toast.makeText(this, "this calculation not possible",
					Toast.LENGTH_LONG).show();
			operand = 0f;
		}

		if (!currentInput.isEmpty()) {
			runningResult *= operand;
			accumulator = runningResult;
			quotient = accumulator;
			inputField.setText(new DecimalFormat("#.####")
					.format(runningResult));
			currentInput = "";
		} else {
			inputField.setText(operandText);
			currentInput = "";
		}
		resultView.setText((new StringBuilder()).append(
				inputField.getText().toString()).append(" ").append(operator)
				.toString());

		if (v != null)
			inputField.setText("0");

	}

	/**
	 * Divides by the displayed number. For 8 / 2 =, the "/" key makes quotient 8/1 = 8 and sets
	 * divideCount, and "=" then gives 8/2 = 4.
	 */
	public void onClickListenerDivide(View v) {

		if (operator == '+')
			onClickListenerEqual(plusButton);
		else if (operator == '-')
			onClickListenerEqual(minusButton);
		else if (operator == '*')
			onClickListenerEqual(multiplyButton);

		operator = '/';
		operandText = inputField.getText().toString();

		try {
			resultView.setText((new StringBuilder()).append(
					inputField.getText().toString()).append(" ")
					.append(operator).toString());
			operand = Float.parseFloat(operandText);
		} catch (Exception e) {
			Toast.makeText(this, "this calculation not possible",
					Toast.LENGTH_LONG).show();
			operand = 0f;
		}

		// A quotient of exactly 1 counts as having no dividend yet. On the first division after a
		// reset the entry is divided into 1's place (entry/1); after that, quotient is divided by
		// the entry.
		if (!currentInput.isEmpty() && quotient == 1.0f) {
			if (divideCount == 0) {
				quotient = operand / quotient;
				divideCount++;
			} else {

				quotient = quotient / operand;
			}

			accumulator = quotient;
			runningResult = quotient;
			inputField.setText(new DecimalFormat("#.####").format(quotient));
			currentInput = "";
		} else if (!currentInput.isEmpty() && quotient != 1.0f) {

			try {
				quotient = quotient / operand;
			} catch (Exception e) {
				Toast.makeText(this, "cant divide by zero", Toast.LENGTH_LONG)
						.show();
			}
			accumulator = quotient;
			runningResult = quotient;
			inputField.setText(new DecimalFormat("#.####").format(quotient));
			currentInput = "";
		}

		else {
			inputField.setText(operandText);
			currentInput = "";
		}
		resultView.setText((new StringBuilder()).append(
				inputField.getText().toString()).append(" ").append(operator)
				.toString());

		if (v != null)
			inputField.setText("0");
	}

	/**
	 * Applies the pending operator with a null view, then compares the formatted result with both
	 * codes. The code can therefore be calculated as well as typed: with password 1234, typing
	 * 1000 + 234 = shows "1234" and opens. An intermediate result reached while chaining operators
	 * is checked in the same way.
	 */
	public void onClickListenerEqual(View v) {
		if (operator == '+')
			onClickListenerPlus(null);
		else if (operator == '-')
			onClickListenerMinus(null);
		else if (operator == '*')
			onClickListenerMultiply(null);
		else if (operator == '/')
			onClickListenerDivide(null);

		// the password opens the vault, the reversed password the app list
		if (inputField.getText().toString().equals(password))
			openMainActivity();
		else if (inputField.getText().toString().equals(reversedPassword))
			openListApplication();
		// A display of 11223344 closes this activity.
		if (inputField.getText().toString().equals("11223344")) {
			finish();
		}
		// Setting '=' makes the next digit key start a new calculation through reset.
		operator = '=';
		resultView.setText("");

	}

	/**
	 * Restores the neutral starting values and the display "0", and clears the operator and
	 * divideCount so the next division takes a fresh dividend.
	 */
	public void onClickListenerReset(View v) {
		currentInput = "";
		counter = 0;
		resultView.setText("");
		accumulator = 0f;
		runningResult = 1f;
		quotient = 1f;
		operator = ' ';
		divideCount = 0;
		inputField.setText(new DecimalFormat("#.####").format(accumulator));
	}

	/**
	 * Removes the last character of the entry, e.g. "125" becomes "12"; removing the last one
	 * leaves an empty display. On an already empty entry the key acts as a full reset.
	 */
	public void onClickListener_del(View v) {

		if (!"".equals(currentInput)) {
			StringBuilder str = new StringBuilder(80);
			str.append(currentInput);
			str.deleteCharAt(str.length() - 1);
			currentInput = str.toString();
			inputField.setText(currentInput);

		}

		else {
			onClickListenerReset(null);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result of the request made with requestCode is handled. Success takes the new
		// password from the "pass" extra, and anything else closes the app.
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = this.prefs.edit();
			// The "pass" extra must be present in the result, since the reversal below needs a
			// non-null string. The new code replaces the one read in onCreate for this screen's
			// comparisons, and every key is then recentered.
			editor.putBoolean("isFirstTime", false);
			editor.commit();
			password = data.getStringExtra("pass");
			reversedPassword = new StringBuffer(password).reverse().toString();
			Toast.makeText(this, "Enter or Calculate password to open Locker",
					Toast.LENGTH_LONG).show();
			LockerLauncher.launch(this);
			digitButton0.recenter();
			digitButton1.recenter();
			digitButton2.recenter();
			digitButton3.recenter();
			digitButton4.recenter();
			digitButton5.recenter();
			digitButton6.recenter();
			digitButton7.recenter();
			digitButton8.recenter();
			digitButton9.recenter();
			deleteButton.recenter();
			divideButton.recenter();
			minusButton.recenter();
			multiplyButton.recenter();
			plusButton.recenter();
			resetButton.recenter();
		} else if (requestCode == this.requestCode && resultCode != RESULT_OK) {
			Toast.makeText(this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Adds a decimal point only when the entry has none, and a second point is ignored. On an
	 * empty entry it writes "0.", so pressing . then 5 gives "0.5", which parses.
	 */
	public void onClickListenerPoint(View v) {

		boolean hasPoint = false;
		if (currentInput != null) {
			for (int i = 0; i < currentInput.length(); i++) {
				if (currentInput.charAt(i) == '.') {
					hasPoint = true;
					break;
				}
			}

		}

		if (hasPoint == false) {
			if (currentInput.isEmpty()) {
				currentInput += "0.";
			} else
				currentInput += ".";
		}

		inputField.setText(currentInput);

	}

	/**
	 * Handles the listening started in onCreate: success opens the same target as the correct
	 * code, and a failed attempt vibrates for 100 ms.
	 */
	class FingerprintCallback implements FingerprintAuthHelper.AuthListener {

		@Override
		public void onAuthSuccess() {
			openMainActivity();
		}

		@Override
		public void onAuthFailure() {
			vibrator.vibrate(100);
		}
	}

	/**
	 * Same behaviour as FingerprintCallback, attached when onResume restarts listening.
	 */
	class FingerprintResumeCallback implements FingerprintAuthHelper.AuthListener {

		@Override
		public void onAuthSuccess() {
			openMainActivity();
		}

		@Override
		public void onAuthFailure() {
			vibrator.vibrate(100);
		}
	}

	@Override
	protected void onResume() {
		// Listening restarts only when onCreate created a helper, which needs every fingerprint
		// check and initCipher to pass, and when its cancellationSignal is set.
		if (fingerprintHelper != null && fingerprintHelper.cancellationSignal != null) {
			fingerprintHelper.resetListening();
			fingerprintHelper.startAuth(fingerprintManager, cryptoObject, new FingerprintResumeCallback());
		}
		// The chosen lock background, files/lock_bg.jpg, is the calculator's background.
		Drawable lockBg = Drawable.createFromPath(getFilesDir() + "/lock_bg.jpg");
		// createFromPath returns null when the file is missing or can't be decoded, and the layout
		// keeps its own background then. The file is written asynchronously by saveBitmap on first
		// run, so an early onResume may find nothing yet.
		if (lockBg != null) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setBackground(lockBg);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Listening stops while the screen is hidden, and onResume starts it again.
		if (fingerprintHelper != null && fingerprintHelper.cancellationSignal != null) {
			fingerprintHelper.stopListening();
		}
		super.onPause();
	}

	/**
	 * Compresses the bitmap as JPEG at quality 100 into files/lock_bg.jpg on a background thread.
	 * A write failure is only printed, leaving no background file.
	 */
	void saveBitmap(final Context context, final Bitmap bitmap) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				try (FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"))) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Opens AndroidKeyStore and an AES generator from it, then generates a CBC/PKCS7 key that
	 * requires user authentication, so only a fingerprint-authenticated CryptoObject can use it.
	 * Failures in getting the generator or creating the key become RuntimeException, while a
	 * failed keystore lookup is only printed.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void initKeyStore() {

		try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			keyGenerator = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}

		try {
			keyStore.load(null);
			keyGenerator.init(new KeyGenParameterSpec.Builder(DEFAULT_KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT
							| KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Builds an AES/CBC/PKCS7 cipher, reloads the keystore and initialises the cipher for
	 * encryption with the stored key. It returns true only when that succeeds; any failure shows a
	 * toast and returns false, and onCreate then skips fingerprint listening.
	 */
	public boolean initCipher() {
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		boolean result = false;
		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(DEFAULT_KEY_NAME, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			result = true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Faile to init cifer",
					Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	/**
	 * Copies the purchase state into preferences: "hideAd" is true when productId is purchased,
	 * and initialisation also stores the price text. The purchase and error callbacks leave
	 * preferences unchanged.
	 */
	class BillingCallback implements BillingProcessor.IBillingHandler {

		@Override
		public void onProductPurchased(String product,
				TransactionDetails details) {
		}

		@Override
		public void onPurchaseHistoryRestored() {
			boolean isHide = CalculatorLockActivity.this.billingProcessor
					.isPurchased(CalculatorLockActivity.productId);
			prefsEditor.putBoolean("hideAd", isHide);
			prefsEditor.commit();
		}

		@Override
		public void onBillingError(int errorCode, Throwable error) {
		}

		@Override
		public void onBillingInitialized() {
			SkuDetails sku = CalculatorLockActivity.this.billingProcessor
					.getPurchaseListingDetails(CalculatorLockActivity.productId);
			// Nothing is written when no listing details come back for productId.
			if (sku != null) {
				boolean isHide = CalculatorLockActivity.this.billingProcessor
						.isPurchased(CalculatorLockActivity.productId);
				CalculatorLockActivity.this.prefsEditor.putString("price",
						sku.priceText);
				CalculatorLockActivity.this.prefsEditor.putBoolean("hideAd",
						isHide);
				CalculatorLockActivity.this.prefsEditor.commit();
			}
		}
	}
	public interface Callback{
		public void perform();
	}
}
