/*
 * Settings screen for the calculator vault. Rows open the passcode, e-mail recovery, uninstall
 * protection, lock background and remove-ads flows, and dialogs set the slideshow interval, night
 * mode and a face-down action, all saved through one shared SharedPreferences editor. Face-down
 * choices are written by saveFaceDown, read back into sensor fields by watchFaceDown, and acted on
 * by FaceDownListener, which is registered in onResume and unregistered in onStop. Billing
 * callbacks store the price and the hideAd flag, and a used interstitial ad is replaced by a newly
 * loaded one after it closes. One second after the screen stops, a timer task closes this screen
 * and MainActivity if a call is active or another package is on top, and opens the calculator lock
 * if the screen is off.
 */
package com.calculator.vault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jalletor.timelockphotos.CodeActivity;
import com.jalletor.timelockphotos.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import calculator.applock.BackGroundsActivity;
import unnamed.AppConstants;
import unnamed.AppLockUtil;
import unnamed.CalculatorLockActivity;

@SuppressLint("NewApi")
public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, BillingProcessor.IBillingHandler {

	/**
	 * Static handle set in onCreate and passed to AppLockUtil.loadPreferences.
	 */
	public static SettingActivity instance;
	private BillingProcessor billingProcessor;
	/**
	 * These three values are read from string resources in onCreate before the BillingProcessor is
	 * built; productId is used by the purchase row and by every billing callback.
	 */
	private static String licenseKey = null;
	private static String billingId = null;
	private static String productId = "";

	Sensor sensor;
	/**
	 * True only while face-down is on and an accelerometer exists; it guards every register and
	 * unregister call, since sensorManager is fetched only in that case.
	 */
	boolean sensorEnabled;
	/**
	 * Read by watchFaceDown from "selectedPos", with 0 as the default.
	 */
	public int selectedPosition;
	/**
	 * Set on the first face-down reading; while it is true, further readings run no action.
	 */
	boolean sensorTriggered;

	String urlName;
	boolean urlOpened = false;

	InterstitialAd interstitialAd;

	SwitchCompat nightSwitch;

	TextView emailText;
	TextView intervalText;
	SensorManager sensorManager;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	View nightModeView;
	RelativeLayout adContainer;

	SharedPreferences prefs;
	/**
	 * One editor is shared by all handlers, so values put by chooseFaceDownApp and askFaceDownUrl
	 * are written only when saveFaceDown commits.
	 */
	SharedPreferences.Editor editor;

	private AdView adView;

	private SensorEventListener sensorListener = new FaceDownListener();

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		// The listener is registered again in onResume, so it listens only while this screen is in
		// the foreground.
		if (sensorEnabled) {
			sensorManager.unregisterListener(sensorListener);
		}
		if (telephonyManager != null) {
			// The check runs once, one second after stopping, on the Timer's own thread rather
			// than the UI thread.
			new Timer().schedule(new SecurityCheckTask(), 1000);
		}
	}
	View.OnClickListener tagToastListener = new TagToastClickListener();
	/**
	 * Shows the clicked view's tag as a long toast; the tag must be a String or the cast throws.
	 */
	class TagToastClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Toast.makeText(getApplicationContext(), (String) view.getTag(),
					Toast.LENGTH_LONG).show();

		}

	}

	class SecurityCheckTask extends TimerTask {

		@Override
		public void run() {
			try {
				// A call in progress, or any other package on top, closes both this screen and
				// MainActivity.
				if (AppLockUtil.isInCall(telephonyManager)
						|| !AppLockUtil.getTopPackageName(getApplicationContext()).equals(
								getPackageName())) {
					MainActivity.instance.finish();
					SettingActivity.this.finish();

				}
				// With the screen off, CalculatorLockActivity is started first and then both vault
				// screens close; both checks can fire in the same run.
				if (!AppLockUtil.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(),
							CalculatorLockActivity.class));
					MainActivity.instance.finish();
					SettingActivity.this.finish();

				}
			} catch (Exception e) {
				// Any exception from these checks is printed and the task ends.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onPause() {
		// Runs on every pause, giving the leaving transition R.anim.exit with no enter animation.
		overridePendingTransition(0, R.anim.exit);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
		if (sensorEnabled) {
			// Uses the sensor chosen by watchFaceDown; this is paired with the unregister in
			// onStop.
			sensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);

		}

	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must be set first, because every findViewById below depends on it, including
		// the one inside watchFaceDown.
		setContentView(R.layout.activity_setting);
		loadInterstitialAd();

		adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("210BB1C5AA938C04CF0A0E5410D44A80").build();
		adView.loadAd(adRequest);
		adContainer = (RelativeLayout) findViewById(R.id.rl_ad);
		instance = SettingActivity.this;

		licenseKey = getResources().getString(R.string.lic_key);
		billingId = getResources().getString(R.string.billing_id);
		productId = getResources().getString(R.string.prod_id);

		// billingProcessor stays null when billing is disabled; onClick and onActivityResult check
		// for null, and the billing callbacks come only from a constructed processor.
		if (AppConstants.isBillingEnabled)
			billingProcessor = new BillingProcessor(this, licenseKey,
					billingId, this);

		findViewById(R.id.toolbar1)
				.setBackgroundColor(
						getResources().getColor(R.color.toolbar_color_unselected));

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// prefs must be ready before the text rows and watchFaceDown read from it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();

		nightModeView = findViewById(R.id.viewNightMode);

		findViewById(R.id.settingPasscode).setOnClickListener(this);
		findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
		findViewById(R.id.rl_recovery).setOnClickListener(this);
		findViewById(R.id.rlNightMode).setOnClickListener(this);
		findViewById(R.id.rl_interval).setOnClickListener(this);
		findViewById(R.id.rl_rateApp).setOnClickListener(this);
		findViewById(R.id.rlBack).setOnClickListener(this);
		findViewById(R.id.rlHint).setOnClickListener(this);

		nightSwitch = ((SwitchCompat) this.findViewById(R.id.night_btn));
		// Loads the preferences into AppLockUtil before the switch reads isNightMode.
		AppLockUtil.loadPreferences(instance);
		nightSwitch.setChecked(AppLockUtil.isNightMode);

		nightModeView.setVisibility(View.GONE);
		AppLockUtil.applyNightMode(nightModeView);
		// The listener is attached after setChecked, so setting the initial state does not fire
		// onCheckedChanged and rewrite the preference.
		nightSwitch.setOnCheckedChangeListener(this);

		emailText = (TextView) findViewById(R.id.textView5);
		emailText.setText(prefs.getString("regEmail",
				"you did not set any e-mailId to recover password"));
		emailText.setTypeface(AppLockUtil.typeface);

		intervalText = (TextView) findViewById(R.id.tvIntervalTime);
		intervalText.setTypeface(AppLockUtil.typeface);
		// With no interval saved, the default of 2 is shown as "2 sec".
		intervalText.setText(new StringBuilder(String.valueOf(prefs.getInt(
				"interval", 2))).append(" sec").toString());

		// Only reads the face-down state here; the registration itself happens in onResume, which
		// follows onCreate.
		watchFaceDown();
		findViewById(R.id.rlFaceDown).setOnClickListener(this);
		findViewById(R.id.rlLockBackground).setOnClickListener(this);
		findViewById(R.id.rlRemoveAds).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.rlBack:
			// The ad listener is set before show so that closing the ad continues the back
			// navigation, and loadInterstitialAd replaces the used ad. If no ad is loaded, the
			// screen goes back at once.
			if (interstitialAd.isLoaded()) {
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						loadInterstitialAd();
						SettingActivity.this.onBackPressed();
					}
				});
				interstitialAd.show();
			} else
				SettingActivity.this.onBackPressed();

			break;
		case R.id.rlLockBackground:
			// The calculator lock's background: the chooser returns once it is saved.
			startActivityForResult(new Intent(getApplicationContext(), BackGroundsActivity.class)
					.putExtra("fromLock", true), 88);
			break;
		case R.id.rlRemoveAds:
			// The remove-ads purchase; onProductPurchased stores hideAd.
			if (billingProcessor != null && billingProcessor.isInitialized())
				billingProcessor.purchase(this, productId);
			else
				showToast("Purchases are not available");
			break;
		case R.id.rlHint:

			break;
		case R.id.rlFaceDown:
			showFaceDownDialog();
			break;
		case R.id.rl_interval: {
			showIntervalDialog();
			break;
		}
		case R.id.rl_recovery: {
			Intent i = new Intent(getApplicationContext(),
					SetEmailActivity.class);
			i.putExtra("fromReset", true);
			// Request code 87 makes onActivityResult refresh the recovery e-mail when
			// SetEmailActivity returns RESULT_OK.
			startActivityForResult(i, 87);
			overridePendingTransition(R.anim.activitychange,
					android.R.anim.fade_out);
			break;
		}

		case R.id.rlNightMode: {

			// Flipping the switch fires onCheckedChanged, which saves the new state.
			nightSwitch.setChecked(nightSwitch.isChecked() ? false : true);

			break;
		}
		case R.id.rl_rateApp:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ getPackageName())));

			break;
		case R.id.rl_uninstall_protection: {

			// Writes "isNew" as false before the uninstall protection screen opens.
			editor.putBoolean("isNew", false);
			editor.commit();

			startActivity(new Intent(getApplicationContext(),
					UninstallProtectionActivity.class));
			break;
		}
		case R.id.settingPasscode:

			// Same ad pattern as the back row: the passcode screen opens after the ad closes, or
			// at once when no ad is loaded.
			if (interstitialAd.isLoaded()) {
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						loadInterstitialAd();
						startActivity(new Intent(getApplicationContext(),
								CodeActivity.class));
						overridePendingTransition(R.anim.activitychange, 0);
					}
				});
				interstitialAd.show();
			} else {
				startActivity(new Intent(getApplicationContext(),
						CodeActivity.class));
				overridePendingTransition(R.anim.activitychange, 0);
			}

			break;
		}

	}

	@Override
	@SuppressLint("NewApi")
	public void onCheckedChanged(CompoundButton button,
			boolean isChecked) {
		switch (button.getId()) {

		case R.id.night_btn:
			// Updates the shared static flag and the preference; the commit after the switch
			// writes it.
			AppLockUtil.isNightMode = isChecked;
			editor.putBoolean("isNightMode", isChecked);
			if (!isChecked) {
				// Turning off only fades the overlay to transparent and leaves its visibility as
				// it is; turning on makes it visible before fading it to full opacity.
				nightModeView.animate().alpha(0.0f);
				break;
			}
			nightModeView.setVisibility(View.VISIBLE);
			nightModeView.animate().alpha(1.0f);
			break;

		}

		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing processor gets the first claim on the result; otherwise request 87 with
		// RESULT_OK reloads "regEmail" into the e-mail row.
		if (billingProcessor != null
				&& billingProcessor.handleActivityResult(requestCode,
						resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);

		} else {

			if (requestCode == 87 && resultCode == Activity.RESULT_OK) {

				emailText
						.setText(prefs.getString("regEmail",
								"you did not set any e-mailId to recover password"));

			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBillingInitialized() {
		// If the product details are found, caches the price text and whether the product is
		// owned, under "price" and "hideAd".
		SkuDetails productDetails = billingProcessor.getPurchaseListingDetails(productId);
		if (productDetails != null) {
			Log.d("main", productDetails.priceText);
			boolean hideAd = billingProcessor.isPurchased(productId);
			editor.putString("price", productDetails.priceText);
			editor.putBoolean("hideAd", hideAd);
			editor.commit();
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		// A restored purchase history rewrites "hideAd" from the current ownership.
		boolean hideAd = billingProcessor.isPurchased(productId);
		editor.putBoolean("hideAd", hideAd);
		editor.commit();
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		showToast("Product Purchased: " + productId);
		editor.putBoolean("hideAd", true);
		editor.commit();
		adContainer.setVisibility(View.GONE);
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void loadInterstitialAd() {

		// A new InterstitialAd is built on each call, because a shown interstitial cannot be shown
		// again; its ad unit id comes from R.string.sound_indicator.
		interstitialAd = new InterstitialAd(SettingActivity.this);
		interstitialAd.setAdUnitId(getString(R.string.sound_indicator));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

	}

	@SuppressLint("NewApi")
	private void showIntervalDialog() {
		// intervalValues and items are parallel by index: choosing "1 min" (which 6) shows that
		// label and stores 60 under "interval".
		final int[] intervalValues = new int[] { 1, 2, 4, 8, 20, 40, 60 };
		AlertDialog.Builder builder;
		// Uses the Material light alert theme on Lollipop and later, and the default theme
		// otherwise.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this,
					android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		final CharSequence[] items = { "1 sec", "2 sec", "4 sec", "8 sec",
				"20 sec", "40 sec", "1 min" };
		builder.setTitle("Select Slideshow Interval");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intervalText.setText(items[which]);
				editor.putInt("interval", intervalValues[which]);
				editor.commit();

			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/** Face down: Off, or the action the sensor listeners run (0 home screen, 1 an app, 2 a web page). */
	private void showFaceDownDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.calcset_face_down)
				.setItems(R.array.calcset_face_down_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dialog rows are offset by one from the stored positions: row 0 (Off)
						// saves -1 and row 1 saves 0 (home screen). Rows 2 and 3 first ask for an
						// app or an address, which then save 1 or 2.
						if (which == 2)
							chooseFaceDownApp();
						else if (which == 3)
							askFaceDownUrl();
						else
							saveFaceDown(which - 1);
					}
				}).show();
	}

	private void chooseFaceDownApp() {
		final PackageManager pm = getPackageManager();
		// Lists launcher activities; labels[i] belongs to apps.get(i), so the clicked index picks
		// the package. An empty list gives an empty dialog.
		final List<ResolveInfo> apps = pm.queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		CharSequence[] labels = new CharSequence[apps.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = apps.get(i).loadLabel(pm);
		new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The package name is put on the shared editor and committed by saveFaceDown(1).
				editor.putString("Package_Name", apps.get(which).activityInfo.packageName);
				saveFaceDown(1);
			}
		}).show();
	}

	private void askFaceDownUrl() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		// The dialog is shown before getButton is called, because getButton returns the button
		// only once the dialog is showing. The null positive listener is replaced below, so the
		// dialog does not close on its own.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.calcset_face_down_url)
				.setView(input).setNegativeButton(R.string.btn_cancel, null)
				.setPositiveButton(R.string.btn_ok1, null).show();
		// The dialog stays open on an empty address.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = input.getText().toString().trim();
				if (url.isEmpty()) {
					showToast(getString(R.string.calcset_face_down_url_empty));
					return;
				}
				dialog.dismiss();
				// The address is stored trimmed but otherwise as typed; the sensor listener later
				// passes it to Uri.parse.
				editor.putString("URL_Name", url);
				saveFaceDown(2);
			}
		});
	}

	/** Stores the choice, -1 for off, and listens for it on this screen too. */
	private void saveFaceDown(int position) {
		// Off (-1) keeps the old "selectedPos" and changes only the enabled flag.
		editor.putBoolean("faceDown", position >= 0);
		if (position >= 0)
			editor.putInt("selectedPos", position);
		editor.commit();
		// watchFaceDown unregisters any old listener and re-reads the settings; registering here
		// starts listening without waiting for the next onResume.
		watchFaceDown();
		if (sensorEnabled)
			sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/** Reads the face-down setting into the row and the sensor fields; onResume registers the sensor. */
	private void watchFaceDown() {
		// Unregisters first, so turning the setting off or changing it leaves no old registration
		// behind.
		if (sensorEnabled)
			sensorManager.unregisterListener(sensorListener);
		sensorEnabled = false;
		// The label index is 0 (Off) when disabled, otherwise the position plus one; for example,
		// position 2 shows entry 3 of calcset_face_down_actions.
		selectedPosition = prefs.getInt("selectedPos", 0);
		boolean on = prefs.getBoolean("faceDown", false);
		// The face-down action runs only when the "faceDown" preference is on, as in MainActivity.
		if (on) {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// With no accelerometer, sensorEnabled stays false and nothing registers.
			sensorEnabled = sensor != null;
		}
		((TextView) findViewById(R.id.tvFaceDown)).setText(getResources()
				.getStringArray(R.array.calcset_face_down_actions)[on ? selectedPosition + 1 : 0]);
	}

	@Override
	protected void onDestroy() {
		// Releases the banner before super.onDestroy.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();

	}

	class FaceDownListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Runs the configured action once when the device is turned face down
			float z = event.values[2];
			// The accelerometer reads z near -9.8 m/s² when gravity points out of the screen side,
			// that is, when the device lies face down; the -10 to -9 window accepts only that
			// pose.
			if ((z > -10.0F) && (z < -9.0F)) {
				if (!sensorTriggered) {
					sensorTriggered = true;

					// Position 1 launches the saved package through AppLockUtil.launchApp,
					// position 2 opens the saved address with ACTION_VIEW, and position 0 starts
					// the home screen as a new task.
					if (selectedPosition == 1) {
						AppLockUtil.launchApp(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name", null));
					}
					if (selectedPosition == 2) {
						urlName = prefs.getString("URL_Name", null);
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(urlName)));
						// urlOpened records that the address was opened.
						urlOpened = true;
						selectedPosition = 2;
					}

					if (selectedPosition == 0) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

				}
			}
		}
	}

}
