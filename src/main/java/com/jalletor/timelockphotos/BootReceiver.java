/*
 * On every broadcast it gets, it reads the default shared preferences, turns a set "isFrozen" flag
 * into a pending app lock start, and then starts MyAppLockService when "startApplock" is true
 * (true if absent) and "isAccess" is false.
 */
package com.jalletor.timelockphotos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import calculator.applock.MyAppLockService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		boolean isFrozen = settings.getBoolean("isFrozen", false);
		// This change is committed before "startApplock" is read below, so a frozen state leads to
		// a service start unless "isAccess" is true.
		if (isFrozen) {
			editor.putBoolean("isFrozen", false);
			editor.putBoolean("startApplock", true);
			editor.commit();
		}

		boolean loadService = settings.getBoolean("startApplock", true);
		loadService = loadService && !settings.getBoolean("isAccess", false);
		if (loadService) {
			context.startService(new Intent(context, MyAppLockService.class));
		}

		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
		}
	}

}
