/*
 * Shows the uninstallProtection preference as a switch. Flipping it, directly or by tapping its
 * row, calls setProtection. That method stores the flag, then locks or unlocks the
 * package-installer package the same way ListApplicationActivity.setLocked handles an app. It is
 * static and takes a Context, so other screens can call it too.
 */
package com.calculator.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.jalletor.timelockphotos.R;

import java.util.List;

import calculator.applock.MyAppLockService;
import calculator.applock.WindowChangeDetectingService;
import unnamed.AppLockUtil;
import unnamed.PackageHider;

/**
 * Uninstall protection: while on, the app lock locks the system package installer, so the app
 * can't be removed without the code (the same switch as in the app lock's settings).
 */
public class UninstallProtectionActivity extends Activity {

    SwitchCompat protectionSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_protection);
        AppLockUtil.applyNightMode(findViewById(R.id.viewNightMode));
        protectionSwitch = (SwitchCompat) findViewById(R.id.swUninstallProtection);
        // The stored value is set before the listener is attached, so showing it does not call
        // setProtection.
        protectionSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("uninstallProtection", false));
        protectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                setProtection(getApplicationContext(), isChecked);
            }
        });
        findViewById(R.id.rlUninstallProtection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the switch fires its listener, so the row needs no call of its own.
                protectionSwitch.setChecked(!protectionSwitch.isChecked());
            }
        });
        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    static void setProtection(Context context, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("uninstallProtection", on).commit();
        // The installer package differs by version: M and later use the first name, earlier
        // versions the second.
        String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "com.google.android.packageinstaller"
                : "com.android.packageinstaller";
        // Stored in PackageHider like any app's lock state, so the lock services pick it up
        // whenever they load their lists.
        new PackageHider(context).updateLockState(installer, on ? 1 : 0);
        // The running service's list, MyAppLockService's first, is edited in place so the change
        // applies without a restart; removing before adding keeps the name in it at most once.
        List<String> running = MyAppLockService.lockedPackages != null
                ? MyAppLockService.lockedPackages : WindowChangeDetectingService.lockedPackages;
        if (running != null) {
            running.remove(installer);
            if (on) {
                running.add(installer);
            }
        }
        // When the accessibility route is not in use, the polling service is started so the lock
        // applies at once; turning protection off starts nothing.
        if (on && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAccess", false)) {
            context.startService(new Intent(context, MyAppLockService.class));
        }
    }
}
