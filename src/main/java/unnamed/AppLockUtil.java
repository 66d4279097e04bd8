/*
 * Static helpers plus process-wide static state (typeface, night-mode flag, screen size) that
 * callers set and read; several methods are one-line aliases of another. The bitmap decoders share
 * sampleSize: they read the bounds first, then open the file or asset again and decode at a
 * power-of-two sample. Finding the front package tries the last hour of usage events before the
 * running-process list.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Helpers shared by the calculator vault and the app lock screens: night mode, screen size, call
 * and screen state, the package in front, bitmap decoding and media scanning.
 */
public class AppLockUtil {

	/** Broadcast that tells the app-lock service to start locking again. */
	public static final String LOCK_SERVICE_ACTION = "com.jalletor.timelockphotos.LOCK_SERVICE";

	public static Typeface typeface;
	public static boolean isNightMode;
	public static int screenWidth;
	public static int screenHeight;

	/** Shows the dimming overlay when night mode is on, hides it otherwise. */
	public static void applyNightMode(View overlay) {
		if (overlay == null)
			return;
		overlay.setVisibility(isNightMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only the in-memory flag changes; nothing is saved, so a later loadPreferences call brings
	 * back the stored value.
	 */
	public static void setNightMode(Context context, boolean on) {
		isNightMode = on;
	}

	/** Reads the stored settings into the static fields. */
	public static void loadPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Night mode is off when it was never saved.
		isNightMode = prefs.getBoolean("isNightMode", false);
	}

	public static int dpToPx(int dp, Context context) {
		// 16 dp on a screen of density 2.0 gives 32 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static boolean isCallActive(TelephonyManager telephonyManager) {
		try {
			// Any state other than idle, ringing or off-hook, counts as a call; a missing manager
			// or a denied permission counts as no call.
			return telephonyManager != null
					&& telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	public static boolean isInCall(TelephonyManager telephonyManager) {
		return isCallActive(telephonyManager);
	}

	public static boolean isScreenOn(PowerManager powerManager) {
		// A missing power manager is taken as the screen being on.
		return powerManager == null || powerManager.isInteractive();
	}

	/**
	 * The package whose window is in front: the last one moved to the foreground in the usage
	 * events when this app may read them, else the foreground process this app can see.
	 */
	public static String getForegroundPackage(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
				long now = System.currentTimeMillis();
				// Only the last hour is searched, so an app that came to the front earlier is left
				// to the process check.
				UsageEvents events = usm.queryEvents(now - 60 * 60 * 1000, now);
				String last = null;
				UsageEvents.Event event = new UsageEvents.Event();
				while (events != null && events.hasNextEvent()) {
					// A single Event object is reused for each read; the last MOVE_TO_FOREGROUND
					// seen decides the answer.
					events.getNextEvent(event);
					if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
						last = event.getPackageName();
				}
				// When no foreground event turned up or the query threw, the code falls through to
				// the running-process list.
				if (last != null)
					return last;
			} catch (Exception e) {
			}
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& info.pkgList != null && info.pkgList.length > 0)
					return info.pkgList[0];
			}
		}
		// Returns an empty string, never null, when no package is found.
		return "";
	}

	public static String getTopPackageName(Context context) {
		return getForegroundPackage(context);
	}

	public static void scanMedia(Context context, File file, String mimeType) {
		// With a null callback the call returns at once and does not wait for the scan.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	/** Opens the launcher activity of a package, if it has one. */
	public static void launchApp(Context context, PackageManager packageManager, String packageName) {
		if (packageName == null)
			return;
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// NEW_TASK is needed because the context may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Doubles the sample while one more halving still leaves both sides at or above the target. A
	 * 4000 by 3000 image with a 1000 by 700 target gives 4 (1000 by 750), because 8 would make the
	 * width 500; a target of zero or less gives 1, which is full size.
	 */
	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		if (width <= 0 || height <= 0)
			return sample;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		return sample;
	}

	/** Decodes an image file at the smallest power-of-two sample that still covers width x height. */
	public static Bitmap decodeScaledBitmap(String path, int width, int height) {
		if (path == null)
			return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions and returns no bitmap, so the stream is
			// opened again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = new FileInputStream(path);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = new FileInputStream(path);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			// A missing or unreadable file gives null.
			return null;
		}
	}

	public static Bitmap decodeFileBitmap(String path, int width, int height) {
		return decodeScaledBitmap(path, width, height);
	}

	/** Decodes an image from the assets, sampled down as decodeScaledBitmap does. */
	public static Bitmap loadAssetBitmap(Context context, String assetPath, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getAssets().open(assetPath);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = context.getAssets().open(assetPath);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	public static Bitmap decodeAssetBitmap(Context context, String assetPath, int width, int height) {
		return loadAssetBitmap(context, assetPath, width, height);
	}

	/** Whether one of this app's accessibility services is turned on. */
	public static boolean isAccessibilityEnabled(Context context) {
		try {
			// If accessibility is off as a whole, the result is false whatever the list of
			// services holds.
			if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) != 1)
				return false;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
		String services = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// True when any enabled entry contains this package name followed by "/", as in a
		// package/.Service component name.
		return services != null && services.contains(context.getPackageName() + "/");
	}
}
