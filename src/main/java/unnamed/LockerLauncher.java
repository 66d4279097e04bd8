/*
 * Static helpers that show the vault's AlertDialogs on a given activity. Each returns early for an
 * activity that is finishing, because a dialog needs a live window. Choices are saved to
 * SharedPreferences: addCount through an editor the caller passes in, and neverRate through the
 * prefs object itself.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The calculator vault's dialogs: how it works (info), the rate request, and the first hint after
 * a password is set.
 */
public class LockerLauncher {

	/**
	 * Shared by showDialog and launch, so both dialogs give the same instructions.
	 */
	private static final String INFO = "Files you add here are moved into the vault and hidden "
			+ "from the gallery. Long press an item to restore, move or delete it. "
			+ "To open the vault, type your password on the calculator and press =.";

	/** The info dialog. "Don't show again" stops it after later adds (addCount). */
	public static void showDialog(final Activity activity, final SharedPreferences.Editor editor) {
		if (activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle("How it works")
				.setMessage(INFO)
				.setPositiveButton("OK", null)
				.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Commits the caller's editor, so any other edits still pending on it are
						// saved too.
						editor.putInt("addCount", 2);
						editor.commit();
					}
				}).show();
	}

	/** Asks for a rating unless the user chose never ("neverRate"). */
	public static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		if (activity == null || activity.isFinishing() || prefs.getBoolean("neverRate", false))
			return;
		new AlertDialog.Builder(activity)
				.setTitle("Rate us")
				.setMessage("Do you like this app? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// neverRate is saved before leaving the app, so a user who chooses Rate is
						// not asked again.
						prefs.edit().putBoolean("neverRate", true).commit();
						String id = activity.getPackageName();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + id)));
						} catch (ActivityNotFoundException e) {
							// Used when no app handles the market scheme. The same package id is
							// opened in the browser instead.
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
						}
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("neverRate", true).commit();
					}
				}).show();
	}

	/** Shown once a password has been set: how to open the vault. */
	public static void launch(Activity activity) {
		if (activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setTitle("Your vault is ready")
				.setMessage(INFO)
				.setPositiveButton("OK", null)
				.show();
	}
}
