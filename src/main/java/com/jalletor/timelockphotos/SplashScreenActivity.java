/*
 * Launch screen that sets up ads and promotion data before handing off to CalculatorLockActivity.
 * onCreate starts the launcher call, begins loading an interstitial, copies ad unit ids into prefs
 * and starts or stops MyService. With a network it posts this package name to the config host for
 * an app list, falling back to a bundled asset. It then parses that list into the StoreCatalog
 * lists and one random promo, and on the first run also fetches a reminder config that may
 * schedule an alarm. Without a network it waits three seconds instead. Every path ends in
 * showAdThenMain, which shows the interstitial when it can and then calls openMainActivity;
 * backPressed blocks that hand-off once the user has left.
 */
package com.jalletor.timelockphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.support.exitpage.service.MyService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ReminderConfig;
import unnamed.CalculatorLockActivity;
import unnamed.AppListStore;
import unnamed.ReminderAlarms;
import unnamed.AppLaunchListener;
import unnamed.AppLaunchOptions;
import unnamed.AppLauncher;
import unnamed.AppRecordStore;
import unnamed.ConfigStore;
import unnamed.StoreCatalog;

public class SplashScreenActivity extends Activity {

	Handler handler;
	Runnable splashRunnable;

	/**
	 * Set by onBackPressed; openMainActivity checks it so that a late ad callback or task result
	 * does not open the main screen after the user has left.
	 */
	boolean backPressed;

	AppListStore appListStore;
	ConfigStore configStore;
	/**
	 * Starts true, so an ad that is still loading is waited for. loadInterstitial's listener sets
	 * it to false after a failed load, and showAdThenMain then goes on without waiting.
	 */
	public boolean interstitialReady = true;
	InterstitialAd interstitialAd;

	public static Context appContext;

	/**
	 * Filled by parseBannerList with the same random index into the StoreCatalog lists; all three
	 * stay null if parsing never reaches a pick.
	 */
	public static String adImageUrl;
	public static String adTitle;
	public static String adPackageName;

	public void stopAdService() {
		Intent intent = new Intent(SplashScreenActivity.this, MyService.class);
		stopService(intent);
	}

	public void startAdService() {

		Intent intent = new Intent(SplashScreenActivity.this, MyService.class);
		startService(intent);
	}

	/**
	 * apply writes to disk in the background, but a getSetting call right afterwards already sees
	 * the new value.
	 */
	public void saveSetting(String key, String value) {
		SharedPreferences settings = getSharedPreferences(StoreCatalog.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public String getSetting(String key, String defValue) {
		SharedPreferences settings = getSharedPreferences(StoreCatalog.PREFS_NAME, MODE_PRIVATE);
		return settings.getString(key, defValue);
	}

	/** The promo config server's host (host or host:port), a setting. */
	public String getConfigHost() {
		return getSetting(StoreCatalog.CONFIG_HOST_KEY, StoreCatalog.DEFAULT_CONFIG_HOST);
	}

	public ReminderConfig parseConfig(String response) {
		ReminderConfig config;
		try {
			JSONObject object = new JSONObject(response);
			boolean enabled;
			int daily;
			ArrayList<String> rollouts = new ArrayList<String>();

			// Enabled only when the value's text is exactly "true", so both a JSON boolean true
			// and the string "true" qualify.
			enabled = String.valueOf(object.get("is_service_enabled").toString()).matches("true");
			daily = Integer.parseInt(object.get("total_in_day").toString());
			// The value is parsed again from its text, so it must be a JSON array; each element is
			// kept as a string, so [9,13] becomes "9" and "13".
			JSONArray rollout = new JSONArray(object.get("time_rollout").toString());

			for (int i = 0; i < rollout.length(); ++i) {
				rollouts.add("" + rollout.get(i).toString());
			}

			config = new ReminderConfig(enabled, daily, rollouts);

		} catch (JSONException e) {
			config = defaultConfig();
		} catch (Exception e) {
			// Any failure, such as a missing key, a bad number or an unusable response, yields
			// defaultConfig instead of null, so handleConfig can call isEnabled without a check.
			config = defaultConfig();
		}
		return config;
	}

	public ReminderConfig defaultConfig() {
		ArrayList<String> rollouts = new ArrayList<String>();
		rollouts.add("9");
		rollouts.add("13");
		rollouts.add("20");
		// Enabled, one per day, with rollout values "9", "13" and "20".
		return new ReminderConfig(true, 1, rollouts);

	}

	public void parseBannerList(String response) {

		// The lists are replaced before parsing, so a second call never appends to old data; on an
		// empty or unparseable response they stay empty.
		StoreCatalog.packageNames = new ArrayList<String>();
		StoreCatalog.appNames = new ArrayList<String>();
		StoreCatalog.iconUrls = new ArrayList<String>();
		StoreCatalog.appDescriptions = new ArrayList<String>();
		StoreCatalog.bannerUrls = new ArrayList<String>();

		int rndNo;

		if (response.length() != 0) {
			try {
				JSONObject object = new JSONObject(response);

				// Starts at 1, so the first name returned by names() is not read as a category.
				// Each category maps names to arrays of app objects.
				for (int i = 1; i < object.length(); ++i) {

					JSONObject category = new JSONObject(object.get(object.names().getString(i)).toString());

					int resLength;
					for (int j = 0; j < category.length(); ++j) {

						JSONArray jsonArray = category.getJSONArray(category.names().getString(j));

						for (int k = 0; k < jsonArray.length(); ++k) {

							JSONObject obj = new JSONObject(jsonArray.get(k).toString());

							try {
								StoreCatalog.packageNames.add(obj.get("pkg_name").toString());
								StoreCatalog.appNames.add(obj.get("app_name").toString());
								StoreCatalog.iconUrls.add(obj.get("icon_url").toString());
								StoreCatalog.appDescriptions.add(obj.get("app_desc").toString());
								StoreCatalog.bannerUrls.add(obj.get("banner_url").toString());
							} catch (Exception e) {
							}
						}
					}

					// Counts every entry gathered so far across all categories, so each later
					// category picks again from the growing lists and the last pick is the one
					// kept.
					resLength = StoreCatalog.iconUrls.size();

					Log.w("msg", "Icon max length :- " + resLength);

					Random randomGenerator = new Random();

					// nextInt throws while the lists are still empty; the outer catch then stops
					// parsing and leaves the lists as they are.
					rndNo = randomGenerator.nextInt(resLength);

					Log.w("msg", "todaybest.length :- " + StoreCatalog.iconUrls.size());
					Log.w("msg", "My URL Image 0:- " + rndNo + " URL :-" + StoreCatalog.iconUrls.get(rndNo));
					Log.w("msg", "My URL Image 0:- " + rndNo + " URL :-" + StoreCatalog.appNames.get(rndNo));
					Log.w("msg", "My URL path 0:- " + rndNo + " URL :-" + StoreCatalog.packageNames.get(rndNo));

					adImageUrl = StoreCatalog.iconUrls.get(rndNo);
					adTitle = StoreCatalog.appNames.get(rndNo);
					adPackageName = StoreCatalog.packageNames.get(rndNo);

					Log.w("my", "image String:-" + adImageUrl);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, even one that is not yet connected; isConnected is stricter.
		return activeNetworkInfo != null;
	}

	/** Schedules the alarm for one hour from now */
	public void scheduleAlarm() {
		// Set the alarm here.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Adding the hour rolls over the day, month and year as needed, so 23:30 on 31 December
		// gives hour 0 of 1 January in the next year.
		calendar.add(Calendar.HOUR_OF_DAY, 1);

		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January is passed as 0.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		ReminderAlarms.schedule(this, year, month, day, hour, StoreCatalog.ALARM_ACTION);
		ReminderAlarms.register(this);

	}

	public String loadLocalAds() {

		String json = null;
		AssetManager manager = getAssets();
		InputStream is;
		int size;

		String[] files = new String[] { "json1.json", "json2.json", "json3.json", "json4.json", "json5.json" };

		Random rand = new Random();

		// Picks one of the five bundled files at random; returns null if opening or reading it
		// fails.
		int randomNum = rand.nextInt(files.length);

		try {
			is = manager.open("serverAds/" + files[randomNum]);

			size = is.available();
			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		return json;
	}

	@Override
	public void onBackPressed() {
		try {
			// handler and splashRunnable are only set on the no-network path; otherwise handler is
			// null and the catch absorbs the resulting exception.
			handler.removeCallbacks(splashRunnable);
		} catch (Exception e) {
		}
		backPressed = true;
		super.onBackPressed();
	}

	public void showAdThenMain() {

        if (isConnected()) {

            // Already loaded: show the ad now, then load a fresh one and move on once it is
            // closed.
            if (interstitialAd.isLoaded()) {

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadInterstitial();
                        openMainActivity();
                    }

                });

                interstitialAd.show();

            } else {

                    // Still loading with no failure seen: this listener replaces
                    // loadInterstitial's, so the ad is shown as soon as it loads, or the screen
                    // moves on if loading fails.
                    if (interstitialReady) {

                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                loadInterstitial();
                                openMainActivity();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                interstitialAd.show();
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                                super.onAdFailedToLoad(i);
                                openMainActivity();
                            }
                        });

                    } else {
                        // An earlier load failed, so move on without waiting for an ad.
                        openMainActivity();
                    }

            }

        } else {
            openMainActivity();
        }

	}

	public void openMainActivity() {
		if (backPressed) {
			return;
		}
		startActivity(new Intent(SplashScreenActivity.this, CalculatorLockActivity.class));
		// finish drops the splash from the back stack, so pressing back on the main screen does
		// not return here.
		finish();
	}

	public boolean isConnected() {

		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
				activeNetwork.isConnected();
	}

	public void loadInterstitial(){
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interestial));

		// Request ad
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// Set after loadAd and only records whether this ad loaded; showAdThenMain may replace it.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				interstitialReady = false;
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				interstitialReady = true;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		AppLauncher.launch(this, new AppLaunchOptions(), new AppLaunchListener());
		appContext = this;

		loadInterstitial();

		appListStore = new AppListStore(SplashScreenActivity.this);
		configStore = new ConfigStore(SplashScreenActivity.this);

		// Copies the current ad unit ids into prefs on every launch, under these keys.
		saveSetting("BannerAds", ""+getString(R.string.banner));
		saveSetting("IntAds", ""+getString(R.string.interestial));
		saveSetting("RewordAds", ""+getString(R.string.reword_ads));

		// isOtherAppInstalled first syncs the package table; MyService is only started or stopped
		// when no package other than this one is recorded.
		if (!isOtherAppInstalled(SplashScreenActivity.this)) {


			// "Yes", or the default "0" when nothing is stored, starts MyService; any other stored
			// value stops it.
			if(getSetting("SmartLockEnable", "0").equalsIgnoreCase("Yes") || getSetting("SmartLockEnable", "0").equalsIgnoreCase("0")) {
				Log.e("service", "started");
				startAdService();
			}else {
				Log.e("service", "stopped");
				stopAdService();
			}
		}



		boolean isConnected = isNetworkAvailable();

		// With a network the splash lasts as long as the fetches take; without one it lasts a
		// fixed three seconds.
		if (isConnected) {

			AppListFetchTask appListFetch = new AppListFetchTask();
			appListFetch.execute("http://" + getConfigHost() + "/com.jalletor.timelockphotos/apps.php");

		} else {
 			handler = new Handler();

			splashRunnable = new Runnable() {

				@Override
				public void run() {
					showAdThenMain();
				}
			};
			// Do after 3 sec delay
			handler.postDelayed(splashRunnable, 3000);
		}
	}

	/**
	 * doInBackground runs off the main thread and onPostExecute runs on it, so handleAppList can
	 * touch the activity and start the next task.
	 */
	class AppListFetchTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] args) {
			return fetchAppList((String) args[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAppList((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String fetchAppList(String... params) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String body = null;

			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(params[0]);
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				// Post the package id
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Sent as a form body, pkg_id set to this app's package name.
				nameValuePairs.add(new BasicNameValuePair("pkg_id", "" + SplashScreenActivity.this.getPackageName()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();

				// If there is no entity or an IO failure, the body comes from a bundled asset
				// instead, so it is null only when that also fails.
				if (entity != null) {
					body = EntityUtils.toString(entity).trim();
					Log.v("msg", "Response: " + body);

				} else {
					body = loadLocalAds();
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				body = loadLocalAds();
			} catch (IOException e) {
				e.printStackTrace();
				body = loadLocalAds();
			} finally {

				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

			return body;
		}

		protected void handleAppList(String result) {
			super.onPostExecute(result);

			if (result != null) {

				// The raw text is saved before parsing, so it is stored even if parsing fails.
				appListStore.saveConfig(result);
				Log.w("msg", "" + result);

				parseBannerList(result);

				String isFirstApp = getSetting("isFrist", "1");
				Log.w("msg", "Post Execute");

				// "isFrist" is missing on the first run. The flag is cleared before the fetch, so
				// the config fetch is tried only once even if it fails.
				if (isFirstApp.matches("1")) {

					saveSetting("isFrist", "0");
					ConfigFetchTask configFetch = new ConfigFetchTask();
					configFetch.execute("http://" + getConfigHost() + "/com.jalletor.timelockphotos/defaultconfiguration.php");
				} else {
					showAdThenMain();
				}

			} else {
				// With no body, parsing and the config fetch are both skipped.
				showAdThenMain();
			}

		}
	}

	class ConfigFetchTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] args) {
			return fetchConfig((String) args[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleConfig((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * A plain GET that joins the lines with "\n", including a trailing one; it returns null on
		 * any failure.
		 */
		protected String fetchConfig(String... params) {
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			String body = null;

			try {
				URL url = new URL(params[0]);
				Log.w("msg", "" + url);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();

				reader = new BufferedReader(new InputStreamReader(inputStream));

				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = reader.readLine()) != null) {
					buffer.append(line + "\n");
					Log.d("Response: ", "> " + line);
				}

				body = buffer.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				if (urlConnection != null) {
					urlConnection.disconnect();
				}

				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

			return body;
		}

		protected void handleConfig(String result) {
			super.onPostExecute(result);
			configStore.handle(result);

			Log.w("msg", "" + result);
			// parseConfig falls back to its defaults for null or bad text, so even a failed first
			// fetch schedules the alarm.
			ReminderConfig config = parseConfig(result);
			if (config.isEnabled()) {
				scheduleAlarm();
			}
			// Runs whether or not an alarm was scheduled, so the splash always moves on.
			showAdThenMain();
		}
	}

	/**
	 * Walks the package table: keeps this app's own row, removes rows whose package is no longer
	 * installed, and inserts this package if it has no row.
	 */
	public void syncPackageRecords(Context context) {

		boolean available = false;

		String pkgName;

		AppRecordStore pkgdb = new AppRecordStore();

		try {
			pkgdb.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Cursor c = pkgdb.query();

		if (c != null && c.moveToFirst())
			do {


					pkgName = c.getString(c.getColumnIndex("pkg_name"));
					Log.w("msg", "" + pkgName);

					// matches reads the package name as a regex, where each '.' matches any
					// character; a name equal to this package always matches.
					if (pkgName.matches(SplashScreenActivity.this.getPackageName())) {
						available = true;
					} else {
						if (!isPackageInstalled(context, pkgName)) {
							pkgdb.remove(pkgName);
						}
					}

				} while (c.moveToNext());
				// Runs whether or not the cursor had rows, so an empty table gains this package's
				// row.
				if (!available) {
					pkgdb.insert("" + SplashScreenActivity.this.getPackageName());
				}

	}

	private boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		try {
			// A NameNotFoundException means the package is not installed; the flag only serves the
			// lookup.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns true when any recorded package other than this one remains after syncPackageRecords
	 * has removed uninstalled ones.
	 */
	public boolean isOtherAppInstalled(Context context) {

		boolean otherAppInstalled = false;
		syncPackageRecords(context);
		AppRecordStore pkgdb = new AppRecordStore();

		String pkgName;

		try {
			pkgdb.open();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Cursor c = pkgdb.query();
		if (c != null) {
			Log.w("msg", "1");
			if (c.moveToFirst()) {
				Log.w("msg", "2");
				do {
						pkgName = c.getString(c.getColumnIndex("pkg_name"));
						Log.w("msg", "" + pkgName);

						if (!pkgName.matches(SplashScreenActivity.this.getPackageName())) {
							otherAppInstalled = true;
						}
					} while (c.moveToNext());

				}
			}

		Log.w("msg", "isOurAppInstalled " + otherAppInstalled);
		try {
			pkgdb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return otherAppInstalled;
	}

}
