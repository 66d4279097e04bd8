/*
 * Settings screen for the app lock. Every toggle writes a boolean preference through one shared
 * editor and commits at once; a tap on a row flips its switch, and that switch's listener does the
 * saving. Changing the lock mode first shows the current lock through verifyLock, and
 * onActivityResult routes by request code. A passcode result switches to passcode mode; a passed
 * check before a pattern change opens pattern creation, whose success switches to pattern mode.
 * onStop schedules a check that closes this and related screens once another app is on top, a call
 * is active or the screen is off. skipAutoLock spares the screen while the user visits the
 * Accessibility settings.
 */
package calculator.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.vault.MainActivity;
import com.calculator.vault.SettingActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalletor.timelockphotos.R;

import java.util.Timer;
import java.util.TimerTask;

import secret.applock.lockpattern.LockPatternActivity;

import unnamed.CalculatorLockActivity;
import unnamed.PackageHider;
import unnamed.AppLockUtil;
import unnamed.SetPasswordActivity;

public class ApplockSettingActivity
  extends Activity
  implements View.OnClickListener
{
  /**
   * Set in onCreate; used as the Context for a toast in onActivityResult and for the top-package
   * check in onStop's timer.
   */
  public static ApplockSettingActivity instance;
  SwitchCompat vibrateSwitch;
  String faceDownUrl;
  Sensor sensor;
  SharedPreferences.Editor editor;
  /**
   * Refreshed in onCreate and again in every onStart, because the user may switch the service on
   * in system settings and come back; onDestroy reads it.
   */
  boolean accessibilityEnabled;
  /**
   * Set to true on the first face-down event and never cleared here, so the face-down action fires
   * at most once per instance.
   */
  boolean faceDownHandled;
  View passcodeView;
  View patternView;
  SwitchCompat instaLockSwitch;
  PowerManager powerManager;
  /**
   * Read from the "selectedPos" preference: 0 opens the home screen, 1 launches the saved package,
   * 2 opens the saved URL; any other value does nothing.
   */
  public int faceDownAction;
  /**
   * Set just before the Accessibility settings open, so the onStop timer does not close the
   * screens for that trip; onStart clears it.
   */
  boolean skipAutoLock;
  SharedPreferences prefs;
  /**
   * Stays null unless the "faceDown" preference is on; the null checks in onResume and onStop
   * depend on this.
   */
  SensorManager sensorManager;
  SwitchCompat soundSwitch;
  SwitchCompat stealthSwitch;
  TelephonyManager telephonyManager;
  TextView tvAccessibility;
  TextView tvFrozen;
  TextView tvLockTiming;
  TextView tvPasscodeMode;
  TextView tvNewFakeCover;
  TextView tvNewIntruder;
  SwitchCompat uninstallSwitch;
  View nightModeView;
  InterstitialAd interstitialAd;
  private SensorEventListener sensorListener = new FaceDownListener();
  /**
   * Request code for passing the current lock before a new pattern is created.
   */
  private int patternRequestCode = 998;
  private final int passcodeRequestCode;
  private final int newPatternRequestCode;
  
  public ApplockSettingActivity()
  {
    this.passcodeRequestCode = 987;
    this.newPatternRequestCode = 654;
  }
  
  class BackClickListener
    implements View.OnClickListener
  {
    BackClickListener() {}
    
    public void onClick(View view)
    {
      // When an ad is ready, going back waits for the ad to close. A new ad is then loaded for the
      // next back press.
      if (ApplockSettingActivity.this.interstitialAd.isLoaded())
      {
        ApplockSettingActivity.this.interstitialAd.setAdListener(new AdListener()
        {
          public void onAdClosed()
          {
            super.onAdClosed();
            ApplockSettingActivity.this.loadInterstitialAd();
            ApplockSettingActivity.this.onBackPressed();
          }
        });
        ApplockSettingActivity.this.interstitialAd.show();
        return;
      }
      ApplockSettingActivity.this.onBackPressed();
    }
  }
  
  public void loadInterstitialAd()
  {
    // Replaces the field with a fresh ad object each call, so a listener set on the old one no
    // longer applies.
    this.interstitialAd = new InterstitialAd(this);
    this.interstitialAd.setAdUnitId(getString(R.string.interestial));
    AdRequest adRequest = new AdRequest.Builder().build();
    this.interstitialAd.loadAd(adRequest);
  }
  
  class InstaLockListener
    implements CompoundButton.OnCheckedChangeListener
  {
    InstaLockListener() {}
    
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
      // commit writes synchronously, so the value is stored before any other screen reads it.
      ApplockSettingActivity.this.editor.putBoolean("instaLock", isChecked);
      ApplockSettingActivity.this.editor.commit();
    }
  }
  
  class SoundCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    SoundCheckListener() {}
    
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
      ApplockSettingActivity.this.editor.putBoolean("sound_flag_app", isChecked);
      ApplockSettingActivity.this.editor.commit();
    }
  }
  
  class SoundToggleClickListener
    implements View.OnClickListener
  {
    SoundToggleClickListener() {}
    
    public void onClick(View view)
    {
      // Flipping the switch fires SoundCheckListener, which stores the new value.
      ApplockSettingActivity.this.soundSwitch.setChecked(!ApplockSettingActivity.this.soundSwitch.isChecked());
    }
  }
  
  class StealthCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    StealthCheckListener() {}
    
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
      ApplockSettingActivity.this.editor.putBoolean("stealthMode", isChecked);
      ApplockSettingActivity.this.editor.commit();
    }
  }
  
  class VibrateCheckListener
    implements CompoundButton.OnCheckedChangeListener
  {
    VibrateCheckListener() {}
    
    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
      ApplockSettingActivity.this.editor.putBoolean("vib_flag_app", isChecked);
      ApplockSettingActivity.this.editor.commit();
    }
  }
  
  /**
   * The toggle rows only flip their switches; each switch's listener does the saving. The
   * exception is the uninstall row, whose listener also updates the installer lock.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.rlLockMode:
      showLockModeDialog();
      break;
    case R.id.rlChangePasscode:
      // The app lock's passcode is the calculator password.
      startActivityForResult(new Intent(getApplicationContext(), SetPasswordActivity.class), 121);
      break;
    case R.id.rlChangePattern:
      // The current lock must be passed first, as a pattern if "isPattern" is set, otherwise
      // through the calculator; success under request code 998 continues in startPatternSetup.
      verifyLock(this.patternRequestCode, this.prefs.getBoolean("isPattern", false));
      break;
    case R.id.rlVibrate:
      this.vibrateSwitch.setChecked(!this.vibrateSwitch.isChecked());
      break;
    case R.id.rlStealth:
      this.stealthSwitch.setChecked(!this.stealthSwitch.isChecked());
      break;
    case R.id.rlInstaLock:
      this.instaLockSwitch.setChecked(!this.instaLockSwitch.isChecked());
      break;
    case R.id.rlUninstall:
      this.uninstallSwitch.setChecked(!this.uninstallSwitch.isChecked());
      break;
    case R.id.rlAccessibility:
      // Set before leaving, so the onStop timer sees the flag when this activity goes to the
      // background.
      this.skipAutoLock = true;
      startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
      break;
    }
  }

  /** Passcode mode is set once the calculator code is entered (987); pattern mode once the current lock is passed (998), then a new pattern is drawn (654). */
  void showLockModeDialog()
  {
    // Choice 0 (Passcode) always checks through the calculator, even when a pattern is the current
    // lock. Choice 1 (Pattern) checks with whichever lock is current.
    new AlertDialog.Builder(this).setTitle("Lock with").setItems(new CharSequence[] { "Passcode", "Pattern" }, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        if (which == 0) {
          ApplockSettingActivity.this.verifyLock(ApplockSettingActivity.this.passcodeRequestCode, false);
        } else {
          ApplockSettingActivity.this.verifyLock(ApplockSettingActivity.this.patternRequestCode, ApplockSettingActivity.this.prefs.getBoolean("isPattern", false));
        }
      }
    }).show();
  }

  /** Shows the lock (the pattern or the calculator) for this app; it returns RESULT_OK on the right code. */
  void verifyLock(int requestCode, boolean withPattern)
  {
    // The pattern lock is opened in compare mode against the saved pattern; otherwise the
    // calculator lock is shown.
    Intent lock = withPattern ? new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class) : new Intent(this, CalculatorLockActivity.class);
    // Passes this app's own package name under the service's package extra.
    lock.putExtra(MyAppLockService.EXTRA_PACKAGE, getPackageName());
    startActivityForResult(lock, requestCode);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // For request 121, only a result other than RESULT_OK is reported. A successful 121
    // matches no other branch and gets only the super call.
    if ((requestCode == 121) && (resultCode != RESULT_OK)) {
      Toast.makeText(instance, "Password did not changed ", Toast.LENGTH_LONG).show();
    }
    else if (requestCode == this.passcodeRequestCode)
    {
      if (resultCode == RESULT_OK)
      {
        Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
        this.editor.putBoolean("isPattern", false);
        this.editor.commit();
        this.tvPasscodeMode.setText("Passcode");
        this.patternView.setVisibility(View.GONE);
        this.passcodeView.setVisibility(View.VISIBLE);
      }
      else
      {
        Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
      }
    }
    else if (requestCode == this.newPatternRequestCode)
    {
      if (resultCode == RESULT_OK)
      {
        this.editor.putBoolean("isPattern", true);
        this.editor.commit();
        this.tvPasscodeMode.setText("Pattern");
        this.patternView.setVisibility(View.VISIBLE);
        this.passcodeView.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
      }
    }
    else if ((requestCode == this.patternRequestCode) && (resultCode == RESULT_OK)) {
      startPatternSetup();
    }
    // Reached after every branch, including codes this screen does not handle.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_applock_setting);
    loadInterstitialAd();
    this.nightModeView = findViewById(R.id.viewNightMode);
    AppLockUtil.applyNightMode(this.nightModeView);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Assigned before any listener or timer can read it.
    instance = this;
    this.powerManager = ((PowerManager)getSystemService(POWER_SERVICE));
    this.telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
    // One editor is shared by every listener and callback, each committing its own key.
    this.editor = this.prefs.edit();
    this.tvPasscodeMode = ((TextView)findViewById(R.id.textView6));
    this.patternView = findViewById(R.id.rlChangePattern);
    this.passcodeView = findViewById(R.id.rlChangePasscode);
    this.tvAccessibility = ((TextView)findViewById(R.id.tvAccessibility));
    this.tvNewFakeCover = ((TextView)findViewById(R.id.tvNewFakeCover));
    this.tvNewIntruder = ((TextView)findViewById(R.id.tvNewIntruder));
    this.tvFrozen = ((TextView)findViewById(R.id.tvFrozen));
    this.tvLockTiming = ((TextView)findViewById(R.id.tvLockTiming));
    this.soundSwitch = ((SwitchCompat)findViewById(R.id.swSound));
    this.vibrateSwitch = ((SwitchCompat)findViewById(R.id.swVibrate));
    this.stealthSwitch = ((SwitchCompat)findViewById(R.id.swStealth));
    this.instaLockSwitch = ((SwitchCompat)findViewById(R.id.swInstaLock));
    this.uninstallSwitch = ((SwitchCompat)findViewById(R.id.swUninstall));
    // All eight rows send their clicks to onClick, which switches on the view id.
    for (int row : new int[] { R.id.rlLockMode, R.id.rlChangePasscode, R.id.rlChangePattern, R.id.rlVibrate, R.id.rlStealth, R.id.rlInstaLock, R.id.rlUninstall, R.id.rlAccessibility }) {
      findViewById(row).setOnClickListener(this);
    }
    // The face-down action runs only when the "faceDown" preference is on, as in MainActivity.
    this.faceDownAction = this.prefs.getInt("selectedPos", 0);
    // The accelerometer is looked up only when face-down is enabled; otherwise sensorManager stays
    // null and nothing is registered.
    if (this.prefs.getBoolean("faceDown", false))
    {
      this.sensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
      this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
    this.tvPasscodeMode.setTypeface(AppLockUtil.typeface);
    boolean isPattern = this.prefs.getBoolean("isPattern", false);
    this.tvPasscodeMode.setText(isPattern ? "Pattern" : "Passcode");
    // Exactly one of the two views is shown.
    this.patternView.setVisibility(isPattern ? View.VISIBLE : View.GONE);
    this.passcodeView.setVisibility(isPattern ? View.GONE : View.VISIBLE);
    this.accessibilityEnabled = AppLockUtil.isAccessibilityEnabled(getApplicationContext());
    this.tvAccessibility.setText("Turn on Accessibility Service");
    if (this.accessibilityEnabled) {
      this.tvAccessibility.setText("Enabled");
    }
    int fakeCoverVisibility;
    // Defaults to true, so the "new" badge shows until the preference is stored as false.
    if (this.prefs.getBoolean("tvNewFakeCover", true)) {
      fakeCoverVisibility = View.VISIBLE;
    } else {
      fakeCoverVisibility = View.GONE;
    }
    this.tvNewFakeCover.setVisibility(fakeCoverVisibility);
    int intruderVisibility;
    if (this.prefs.getBoolean("tvNewIntruder", true)) {
      intruderVisibility = View.VISIBLE;
    } else {
      intruderVisibility = View.GONE;
    }
    this.tvNewIntruder.setVisibility(intruderVisibility);
    if (this.prefs.getBoolean("isFrozen", false)) {
      // frozenTime is shown as stored; with no value the text ends after "until ".
      this.tvFrozen.setText("Disabled until " + this.prefs.getString("frozenTime", ""));
    }
    String lockTiming;
    // Defaults to "Immediately" when the preference was never written.
    if (this.prefs.getBoolean("immediately", true)) {
      lockTiming = "Immediately";
    } else {
      lockTiming = "After screen turns off";
    }
    this.tvLockTiming.setText(lockTiming);
    this.tvLockTiming.setTypeface(AppLockUtil.typeface);
    this.tvFrozen.setTypeface(AppLockUtil.typeface);
    // Checked states are set before the listeners are attached, so loading the screen does not
    // write the preferences back.
    this.stealthSwitch.setChecked(this.prefs.getBoolean("stealthMode", false));
    this.soundSwitch.setChecked(this.prefs.getBoolean("sound_flag_app", true));
    this.vibrateSwitch.setChecked(this.prefs.getBoolean("vib_flag_app", false));
    this.soundSwitch.setOnCheckedChangeListener(new SoundCheckListener());
    this.vibrateSwitch.setOnCheckedChangeListener(new VibrateCheckListener());
    this.stealthSwitch.setOnCheckedChangeListener(new StealthCheckListener());
    findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
    findViewById(R.id.rlSound).setOnClickListener(new SoundToggleClickListener());
    ((TextView)findViewById(R.id.textView2)).setTypeface(AppLockUtil.typeface);
    ((TextView)findViewById(R.id.textView4)).setTypeface(AppLockUtil.typeface);
    ((TextView)findViewById(R.id.textView5)).setTypeface(AppLockUtil.typeface);
    ((TextView)findViewById(R.id.textView6)).setTypeface(AppLockUtil.typeface);
    // Same order here: state first, listener after, so the initial setChecked does not reach the
    // installer-lock code.
    this.uninstallSwitch.setChecked(this.prefs.getBoolean("uninstallProtection", false));
    this.instaLockSwitch.setChecked(this.prefs.getBoolean("instaLock", false));
    this.instaLockSwitch.setOnCheckedChangeListener(new InstaLockListener());
    this.uninstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton button, boolean isChecked)
      {
        ApplockSettingActivity.this.editor.putBoolean("uninstallProtection", isChecked);
        ApplockSettingActivity.this.editor.commit();
        PackageHider packageHider = new PackageHider(ApplockSettingActivity.this.getApplicationContext());
        // Uninstall protection locks the system package installer
        String installerPackage;
        // Picks the package name of the system installer by Android version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          installerPackage = "com.google.android.packageinstaller";
        } else {
          installerPackage = "com.android.packageinstaller";
        }
        // Stores the installer's lock state as 1 for locked and 0 for unlocked.
        packageHider.updateLockState(installerPackage, isChecked ? 1 : 0);
        if (isChecked)
        {
          // MyAppLockService's list is checked first, so at most one service's in-memory list
          // changes; when both are null only the preference and PackageHider record the change.
          if (MyAppLockService.lockedPackages != null) {
            MyAppLockService.lockedPackages.add(installerPackage);
          } else if (WindowChangeDetectingService.lockedPackages != null) {
            WindowChangeDetectingService.lockedPackages.add(installerPackage);
          }
        }
        else if (MyAppLockService.lockedPackages != null) {
          MyAppLockService.lockedPackages.remove(installerPackage);
        } else if (WindowChangeDetectingService.lockedPackages != null) {
          WindowChangeDetectingService.lockedPackages.remove(installerPackage);
        }
      }
    });
  }
  
  protected void onDestroy()
  {
    // When accessibility is on, closing the screen sends the lock-service broadcast.
    if (this.accessibilityEnabled) {
      sendBroadcast(new Intent(AppLockUtil.LOCK_SERVICE_ACTION));
    }
    super.onDestroy();
  }
  
  protected void onPause()
  {
    // Plays the exit animation as this screen leaves.
    overridePendingTransition(0, R.anim.exit);
    super.onPause();
  }
  
  protected void onResume()
  {
    try
    {
      // Registration errors are swallowed, and the screen carries on without the face-down
      // feature.
      if (this.sensorManager != null) {
        this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    catch (Exception exception) {}
    super.onResume();
  }
  
  protected void onStart()
  {
    this.accessibilityEnabled = AppLockUtil.isAccessibilityEnabled(getApplicationContext());
    this.tvAccessibility.setText("Turn on Accessibility Service");
    if (this.accessibilityEnabled) {
      this.tvAccessibility.setText("Enabled");
    }
    // Stores the current accessibility state as "isAccess" on every start.
    this.editor.putBoolean("isAccess", this.accessibilityEnabled);
    this.editor.commit();
    // Reached when coming back from the Accessibility settings; the flag is cleared, and the lock
    // service is signalled if it is now enabled.
    if (this.skipAutoLock)
    {
      this.skipAutoLock = false;
      if (this.accessibilityEnabled) {
        sendBroadcast(new Intent(AppLockUtil.LOCK_SERVICE_ACTION));
      }
    }
    super.onStart();
  }
  
  protected void onStop()
  {
    try
    {
      if (this.sensorManager != null) {
        this.sensorManager.unregisterListener(this.sensorListener);
      }
    }
    catch (Exception exception) {}
    if (this.telephonyManager != null) {
      // Close the settings screens once the app leaves the foreground or the screen turns off
      new Timer().schedule(new TimerTask()
      {
        public void run()
        {
          try
          {
            if (((AppLockUtil.isCallActive(ApplockSettingActivity.this.telephonyManager)) || (!AppLockUtil.getTopPackageName(ApplockSettingActivity.instance).equals(ApplockSettingActivity.this.getPackageName()))) && (!ApplockSettingActivity.this.skipAutoLock))
            {
              if (MainActivity.instance != null) {
                MainActivity.instance.finish();
              }
              if (SettingActivity.instance != null) {
                SettingActivity.instance.finish();
              }
              if (ListApplicationActivity.instance != null) {
                ListApplicationActivity.instance.finish();
              }
              ApplockSettingActivity.this.finish();
            }
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
          // Checked separately from the branch above and regardless of skipAutoLock. With the
          // screen off, the calculator lock is opened before the screens close, so coming back
          // needs the code.
          if (!AppLockUtil.isScreenOn(ApplockSettingActivity.this.powerManager))
          {
            ApplockSettingActivity.this.startActivity(new Intent(ApplockSettingActivity.this.getApplicationContext(), CalculatorLockActivity.class));
            if (MainActivity.instance != null) {
              MainActivity.instance.finish();
            }
            if (SettingActivity.instance != null) {
              SettingActivity.instance.finish();
            }
            if (ListApplicationActivity.instance != null) {
              ListApplicationActivity.instance.finish();
            }
            ApplockSettingActivity.this.finish();
          }
        }
      }, 500L);
    }
    super.onStop();
  }
  
  /**
   * Used after the current lock was passed under the pattern-change request code.
   */
  public void startPatternSetup()
  {
    // The result arrives in onActivityResult under newPatternRequestCode (654).
    startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), this.newPatternRequestCode);
  }
  
  class FaceDownListener
    implements SensorEventListener
  {
    FaceDownListener() {}
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    
    public void onSensorChanged(SensorEvent event)
    {
      try
      {
        // values[2] is the acceleration on the device's z axis in m/s², about -9.8 when the screen
        // faces the ground.
        float z = event.values[2];
        // Reacts once when the device is laid face down
        if (((z <= 9.0F) || (z >= 10.0F)) && (z > -10.0F) && (z < -9.0F) && (!ApplockSettingActivity.this.faceDownHandled))
        {
          ApplockSettingActivity.this.faceDownHandled = true;
          if (ApplockSettingActivity.this.faceDownAction == 1) {
            // Launches the package saved under "Package_Name".
            AppLockUtil.launchApp(ApplockSettingActivity.this.getApplicationContext(), ApplockSettingActivity.this.getPackageManager(), ApplockSettingActivity.this.prefs.getString("Package_Name", null));
          }
          if (ApplockSettingActivity.this.faceDownAction == 2)
          {
            // The URL stored under "URL_Name" is opened with a VIEW intent.
            ApplockSettingActivity.this.faceDownUrl = ApplockSettingActivity.this.prefs.getString("URL_Name", null);
            ApplockSettingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApplockSettingActivity.this.faceDownUrl)));
          }
          if (ApplockSettingActivity.this.faceDownAction == 0)
          {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK is added so the home screen opens in its own task.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplockSettingActivity.this.startActivity(homeIntent);
          }
        }
      }
      catch (Exception exception) {}
    }
  }
}
