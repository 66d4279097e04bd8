/*
 * Runs on each reminder alarm and decides whether to post a promotional notification for another
 * app. onReceive first prunes the package table and reads counts through checkAppCounts, then asks
 * shouldSendNow, which reads the downloaded config (enabled flag, daily cap, hour slots) against
 * the SharedPreferences counters. On a send, NotificationRunnable picks a not-installed app from
 * the stored JSON list, builds a custom-layout notification with downloaded images, bumps the
 * daily counter and advances the slot index. Both the skip path and the send path end by arming
 * the alarm for the next full hour, and the prefs keys isFristNoti, LastSendIndex and the per-day
 * totalSentToday key carry state between the check and the send.
 */
package com.jalletor.timelockphotos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.squareup.picasso.Picasso;

import unnamed.AppInfo;
import unnamed.AppListStore;
import unnamed.AppRecordStore;
import unnamed.ConfigStore;
import unnamed.ReminderAlarms;
import unnamed.ReminderConfig;
import unnamed.StoreCatalog;

public class ReminderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.w("msg", "ReminderReceiver onReceive " );

        Calendar cal = Calendar.getInstance();
        String time = new SimpleDateFormat("hh:mm dd-MM-yyyy").format(cal.getTime());

        // checkAppCounts returns its initial false in every path, so control reaches the
        // isFristNoti check on each alarm.
        boolean tocheck = checkAppCounts(context);
        if(!tocheck)
        {
            String isFirst = getStringPref(context,"isFristNoti","1");
            if(isFirst.matches("1") || shouldSendNow(context))
            {
                Log.w("msg", "ReminderReceiver onReceive True" );
                appendLog(time+" True");
                // The work runs on its own thread, as it waits for the image downloads; onReceive
                // returns at once. The application context is passed because the receiver's
                // context must not be kept past onReceive.
                new Thread(new NotificationRunnable(context.getApplicationContext())).start();
            }
            else
            {
                appendLog(time+" False");
                Log.w("msg", "ReminderReceiver onReceive False" );
                scheduleNextReminder(context);
            }
        }
        else
        {
            appendLog(time+" False");
            Log.w("msg", "ReminderReceiver onReceive False" );
            scheduleNextReminder(context);
        }


    }

    /**
     * Creates the log file on first use, then opens it in append mode so each call adds one line;
     * IO errors are printed and otherwise ignored, so logging never stops the alarm flow.
     */
    public void appendLog(String text)
    {
        File logFile = new File("sdcard/log.file");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // true to append to the file
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Calls removeUninstalledPackages first so the counts see only installed packages. myCount
     * ends as the largest _id among rows for this package, and otherAppCount as the _id of the
     * last other row the cursor visits; both are only logged and toTap is returned unchanged.
     */
    public boolean checkAppCounts(Context context)
    {
        boolean toTap = false;
        removeUninstalledPackages(context);
        AppRecordStore appRecordStore = new AppRecordStore();
        int myCount =0,otherAppCount =0;
        try {
            appRecordStore.open();
        } catch (Exception e1) {
            e1.printStackTrace();
        }



        Cursor c = appRecordStore.query();
        if(c!=null)
        {
            if(c.moveToFirst())
            {
                do
                {
                    String name = c.getString(c.getColumnIndex("pkg_name"));
                    String id = c.getString(c.getColumnIndex("_id"));
                    Log.w("msg","" + name);

                    if(name.matches(context.getPackageName()))
                    {
                        int curId = Integer.parseInt(id);
                        if(curId > myCount)
                            myCount = curId;
                    }
                    else
                    {
                        otherAppCount = Integer.parseInt(id);

                    }
                }while(c.moveToNext());



            }
        }

        try
        {
            appRecordStore.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Log.w("msg", "myCount "+otherAppCount);
        Log.w("msg", "otherAppCount "+myCount);

        return toTap;
    }

    /**
     * Walks every stored row: rows for other packages that the PackageManager no longer knows are
     * removed, and a row for this package is inserted if none was seen, so the table ends holding
     * this app plus installed ones.
     */
    public void removeUninstalledPackages(Context context)
    {
        boolean isinList = false;
        AppRecordStore appRecordStore = new AppRecordStore();
        try {
            appRecordStore.open();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Cursor c = appRecordStore.query();
        if(c!=null)
        {
            if(c.moveToFirst())
            {
                do
                {
                    String name = c.getString(c.getColumnIndex("pkg_name"));
                    Log.w("msg","" + name);
                    if(name.matches(context.getPackageName()))
                    {
                        isinList = true;
                    }
                    else
                    {
                        if(!isPackageInstalled(context,name))
                        {
                            appRecordStore.remove(name);
                        }
                    }

                }while(c.moveToNext());

            }
        }

        if(!isinList)
        {
            // insert current app in list
            appRecordStore.insert(""+context.getPackageName());
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is the only case
     * mapped to not installed; any other exception propagates to the caller.
     */
    private boolean isPackageInstalled(Context context,String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns true only when the service is enabled, the current hour appears in time_rollout, the
     * entry at LastSendIndex equals that hour and fewer than total_in_day went out today.
     */
    public boolean shouldSendNow(Context context)
    {
        boolean sendNow = false;
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23 with no leading zero, so time_rollout entries must be written
        // the same way, e.g. "9" rather than "09", to ever match.
        String time = cal.get(Calendar.HOUR_OF_DAY)+"";
        ConfigStore configStore = new ConfigStore(context);
        ArrayList<String> keyvalues =configStore.getValues();
        String downloadedJson = keyvalues.get(0);
        Log.w("msg", "data config -"+downloadedJson);
        ReminderConfig config = parseConfig(configStore.getValues().get(0)+"");

        ArrayList<String> times = config.getTimes();

        // getting date string
        String currentDateString = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());

        // LastSendIndex points at the hour slot due next; postReminder advances it after each
        // send.
        int lastIndex = getIntPref(context, "LastSendIndex",0);

        appendLog("last index + "+lastIndex);
        // finding time
        if(config.isEnabled() && times.indexOf(time)!=-1)
        {
            String thetime = times.get(lastIndex);
            if(thetime.matches(time))
            {
                // The key ends with the date in dd-MM-yyyy form, so each new day reads a fresh key
                // and starts from the default 0.
                int totalSentToday = getIntPref(context, "totalSentToday"+currentDateString,0);
                if(totalSentToday<config.getTotalPerDay())
                {
                    sendNow = true;
                }
            }
        }

        return  sendNow;
    }

    /**
     * Adding an hour then zeroing the minutes lands on the top of the next hour, e.g. 14:37
     * becomes 15:00; seconds and milliseconds are left as they were.
     */
    public void scheduleNextReminder(Context context)
    {
        Calendar time = Calendar.getInstance(TimeZone.getDefault());
        time.add(Calendar.HOUR, 1);
        time.set(Calendar.MINUTE,0); // next full hour

        ReminderAlarms.setAlarm(context,time.getTimeInMillis());

        ReminderAlarms.startAlarm(context);
    }

    /**
     * Runs postReminder on the worker thread started by onReceive, which matters because
     * showNotification blocks while both images load.
     */
    public class NotificationRunnable implements Runnable
    {
        NotificationManager notificationManager;
        Context context;

        public NotificationRunnable(Context context)
        {
            this.context = context;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        public void run()
        {
            postReminder(context);

        }

        /**
         * Order: the notification is attempted first, then the daily counter and slot index are
         * updated, then the next alarm is set. The counter and index advance even when no app was
         * picked and nothing was shown.
         */
        private void postReminder(Context context) {
            Intent splashIntent = new Intent(context, com.jalletor.timelockphotos.SplashScreenActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent runIntent = PendingIntent.getActivity(context,  ReminderAlarms.REQUEST_CODE, splashIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            showStoredNotification(context, runIntent);
            ConfigStore configStore = new ConfigStore(context);
            ArrayList<String> keyvalues =configStore.getValues();
            String downloadedJson = keyvalues.get(0);
            Log.w("msg", "data config -"+downloadedJson);
            String configJson = configStore.getValues().get(0)+"";
            ReminderConfig config = parseConfig(configJson);

            Calendar cal = Calendar.getInstance();
            String currentDateString = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
            int totalSentToday = getIntPref(context, "totalSentToday"+currentDateString,0);
            // This increment is what makes shouldSendNow refuse further sends once total_in_day is
            // reached for the day.
            putIntPref(context, "totalSentToday"+currentDateString, totalSentToday+1);



            totalSentToday = getIntPref(context, "totalSentToday"+currentDateString,0);
            String time = cal.get(Calendar.HOUR_OF_DAY)+"";
            {

                ArrayList<String> times = config.getTimes();
                // On the first send the index is reset to 0 rather than advanced, so the next send
                // waits for the first hour in the list.
                if(getStringPref(context, "isFristNoti", "1").matches("1"))
                {
                    putIntPref(context, "LastSendIndex", 0);
                }
                else
                {
                    int lastIndex = getIntPref(context, "LastSendIndex",0);



                    // Wraps round: with three slots and lastIndex 2, lastIndex+1 is 3, not below
                    // 3, so the index returns to 0.
                    if((lastIndex+1)<times.size())
                    {
                        lastIndex++;
                    }
                    else
                    {
                        lastIndex = 0;
                    }
                    putIntPref(context, "LastSendIndex", lastIndex);
                }

                // Clearing the flag after the first send leaves every later decision to
                // shouldSendNow.
                putStringPref(context, "isFristNoti", "0");
            }

            scheduleNextReminder(context);
        }
    }


    /**
     * All four prefs helpers use the StoreCatalog.PREFS_NAME file. apply writes to disk in the
     * background but updates the in-memory values at once, so a read straight after a put, like
     * the re-read in postReminder, sees the new value.
     */
    public void putStringPref(Context context, String key, String value)
    {
        SharedPreferences settings = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getStringPref(Context context, String key, String defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(key, defValue);
    }

    public int getIntPref(Context context, String key, int defValue)
    {
        SharedPreferences settings = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getInt(key, defValue);
    }

    public void putIntPref(Context context, String key, int value)
    {
        SharedPreferences settings = context.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(key, value);
        editor.apply();
    }


    /**
     * Expects an object with is_service_enabled, total_in_day and a time_rollout array; only the
     * text "true" enables the service. Any error, such as a missing key, a non-numeric total or a
     * null stored value (which reaches here as the text "null"), yields defaultConfig instead of a
     * partial config.
     */
    public ReminderConfig parseConfig(String jsonTextResponse)
    {
        ReminderConfig config = null;

        boolean serviceEnabled = false;
        int totalPerDay=0;
        ArrayList<String> timeRollout = new ArrayList<String>() ;
        try
        {
            JSONObject jsonObj = new JSONObject(jsonTextResponse);

            String is_service = jsonObj.get("is_service_enabled").toString();
            if(is_service.matches("true"))
            {
                serviceEnabled = true;

            }
            else
            {
                serviceEnabled = false;
            }

            totalPerDay = Integer.parseInt(jsonObj.get("total_in_day").toString());

            JSONArray timeRollingArray = new JSONArray(jsonObj.get("time_rollout").toString());
            for(int i =0; i < timeRollingArray.length();i++)
            {
                // Each element is kept as text, so a numeric 9 becomes "9" and can be compared
                // with the hour string.
                timeRollout.add(""+timeRollingArray.get(i).toString());
            }

            config = new ReminderConfig(serviceEnabled,totalPerDay,timeRollout);

        }
        catch (JSONException e)
        {
            config = defaultConfig();
        }
        catch (Exception e)
        {
            config = defaultConfig();
        }
        return config;
    }

    /**
     * Used when parsing fails: enabled, one reminder per day, slots at hours 9, 13 and 20.
     */
    public ReminderConfig defaultConfig()
    {
        ArrayList<String> deftimeRollout = new ArrayList<String>() ;
        deftimeRollout.add("9");
        deftimeRollout.add("13");
        deftimeRollout.add("20");
        return new ReminderConfig(true, 1, deftimeRollout);
    }

    /**
     * Expects two levels of objects above the arrays, {category: {group: [record, ...]}}, each
     * record holding app_name, icon_url, banner_url, pkg_name and app_desc. A parse error stops
     * the walk but keeps the apps collected before it. An empty string or no apps gives null;
     * otherwise name duplicates are dropped and a random uninstalled entry is picked, or null if
     * all are installed.
     */
    public AppInfo pickAppFromJson(Context context,String jsonTextResponse)
    {
        AppInfo record= null;
        if(jsonTextResponse.length()!=0)
        {
            ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
            try {

                JSONObject jsonObj = new JSONObject(jsonTextResponse);
                for(int i = 0;i< jsonObj.length(); i++)
                {
                    // The category value is re-parsed from its text, so it may be a nested object
                    // or a string holding one.
                    JSONObject categoryObj = new JSONObject(jsonObj.get(jsonObj.names().getString(i)).toString());
                    for(int j=0;j<categoryObj.length();j++)
                    {
                        JSONArray appArray = categoryObj.getJSONArray(categoryObj.names().getString(j));

                        for(int k =0; k < appArray.length();k++)
                        {
                            JSONObject arrayRecord = new JSONObject(appArray.get(k).toString());
                            apps.add(new AppInfo(arrayRecord.getString("app_name"), arrayRecord.getString("icon_url"), arrayRecord.getString("banner_url"), arrayRecord.getString("pkg_name"), arrayRecord.getString("app_desc"), "", "", "", ""));

                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(apps.size()>0)
            {
                ArrayList<AppInfo> clearlist = removeDuplicateApps(apps);

                int pickIndex = pickUninstalledIndex(context, clearlist);

                if(pickIndex >= 0)
                    record  = clearlist.get(pickIndex);
            }
        }

        return record;
    }

    /**
     * Keeps the first record for each app name in list order, comparing names rather than
     * packages; e.g. [A, B, A] becomes [A, B].
     */
    public ArrayList<AppInfo> removeDuplicateApps(ArrayList<AppInfo> duplicateApps)
    {
        ArrayList<AppInfo> cleanApps = new ArrayList<AppInfo>();
        ArrayList<String> nameList = new ArrayList<String>();

        for(int i=0;i<duplicateApps.size();i++)
        {

            String curAppName = duplicateApps.get(i).getName();
            if(!nameList.contains(curAppName))
            {
                nameList.add(""+duplicateApps.get(i).getName());
                cleanApps.add(duplicateApps.get(i));

            }
        }


        return cleanApps;
    }


    /**
     * A null record, from an empty or unparseable list or one whose apps are all installed, means
     * nothing is posted.
     */
    public void showStoredNotification(Context context,PendingIntent runIntent)
    {


        // A null stored value becomes the text "null" here, which fails to parse in
        // pickAppFromJson and leaves record null.
        AppListStore appListStore = new AppListStore(context);
        ArrayList<String> keyvalues =appListStore.getValues();
        String downloadedJson = keyvalues.get(0);
        Log.w("msg", "data from storage -"+downloadedJson);


        String appsJson = appListStore.getValues().get(0)+"";

        AppInfo record = pickAppFromJson(context,appsJson);
        if(record!=null)
        {
            showNotification(record.getName(), record.getDesc(), record.getBanner(), record.getIcon(), record.getPkg(),context);
        }
    }

    /**
     * nextInt(max - min + 1) + min is nextInt(12), giving 0 to 11, so any of the twelve drawables
     * can be returned.
     */
    public int randomSmallGiftIcon()
    {
        int icons[] ={R.drawable.gift_small_1,R.drawable.gift_small_2,R.drawable.gift_small_3,
                R.drawable.gift_small_4,R.drawable.gift_small_5,R.drawable.gift_small_6,
                R.drawable.gift_small_7,R.drawable.gift_small_8,R.drawable.gift_small_9,
                R.drawable.gift_small_10,R.drawable.gift_small_11,R.drawable.gift_small_12};
        int min=0;
        int max=icons.length-1;
        Random r = new Random();
        int ri =r.nextInt(max - min + 1) + min;

        return icons[ri];
    }

    /**
     * Same draw over six drawables: nextInt(6) gives 0 to 5. This icon also serves as placeholder
     * and fallback for the downloaded images.
     */
    public int randomGiftIcon()
    {
        int icons[] ={R.drawable.gift_1,R.drawable.gift_2,R.drawable.gift_3,
                R.drawable.gift_4,R.drawable.gift_5,R.drawable.gift_6};
        int min=0;
        int max=icons.length-1;
        Random r = new Random();
        int ri =r.nextInt(max - min + 1) + min;

        return icons[ri];
    }

    /**
     * Blocks the caller until both image loads finish or fail, since each waits on AsyncTask.get.
     * The base notification gets the tap intent, small icon, sound and priority; its content view
     * is then replaced by a custom layout, and from Jelly Bean on a larger layout is set as the
     * expanded view. Rating, size and downloads are drawn at random from StoreCatalog arrays, not
     * taken from the record.
     */
    public void showNotification(String appName,String appDesc,String bannerURL,String iconURL,final String pkg,final Context context)
    {
        final int giftIcon = randomGiftIcon();

        Bitmap iconImage=null;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Tapping opens the store listing for pkg through the market scheme.
        Uri uri = Uri.parse("market://details?id="+pkg);

        Intent i = new Intent(Intent.ACTION_VIEW,uri);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setSmallIcon(randomSmallGiftIcon());
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        builder.setSound(Uri
                .parse("android.resource://" + context.getPackageName()
                        + "/" + R.raw.mario));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Built before the RemoteViews exist; the custom views are assigned afterwards straight
        // onto the built Notification's contentView and bigContentView fields.
        final Notification n = builder.build();

        RemoteViews remoteview = new RemoteViews(context.getPackageName(), R.layout.bind_small_layout);


        remoteview.setTextViewText(R.id.app_name, appName);
        remoteview.setTextViewText(R.id.app_desc_text, appDesc);

        // Drawn once and reused in both layouts so the small and expanded views show the same
        // values.
        String rating = randomRating();
        String size = randomSize();
        String downloads = randomDownloads();

        remoteview.setTextViewText(R.id.app_rating, rating);
        remoteview.setTextViewText(R.id.app_size, size);
        remoteview.setTextViewText(R.id.app_total_download, downloads);
        Bitmap temp = null;
        try
        {
            AsyncTask<Void, Void, Bitmap> taskbmp = new AsyncTask<Void, Void, Bitmap>()
            {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bmp = null;

                    try
                    {
                        // A load failure returns null, and the icon then falls back to the
                        // giftIcon drawable.
                        bmp = Picasso.with(context).load(iconURL).resize(200, 200).placeholder(giftIcon).error(giftIcon).get();

                    } catch (IOException e)
                    {
                    }
                    return bmp;
                }
            };

            // get blocks this thread until doInBackground returns; interruption or failure leaves
            // temp null, and the gift drawable is then used.
            temp= taskbmp.execute().get();
        } catch (InterruptedException e)
        {
        } catch (ExecutionException e)
        {
        }
        iconImage = temp;


        if(iconImage!=null)
        {
            remoteview.setImageViewBitmap(R.id.app_icon, iconImage);
        }
        else
        {
            remoteview.setImageViewBitmap(R.id.app_icon, BitmapFactory.decodeResource(context.getResources(), giftIcon));
        }

        temp = null;
        try
        {

            AsyncTask<Void, Void, Bitmap> taskbmp = new AsyncTask<Void, Void, Bitmap>()
            {

                @Override
                protected Bitmap doInBackground(Void... params)
                {
                    Bitmap bmp = null;
                    try
                    {
                        bmp = Picasso.with(context).load(bannerURL).resize(720, 500).centerCrop().placeholder(giftIcon).error(giftIcon).get();

                    } catch (IOException e)
                    {
                    }
                    return bmp;
                }
            };


            temp= taskbmp.execute().get();

        } catch (InterruptedException | ExecutionException e) {}

        Bitmap bannerImage = temp;

        // Without a banner the card image keeps whatever the layout itself defines.
        if(bannerImage!=null)
        {
            remoteview.setImageViewBitmap(R.id.card_image, bannerImage);
        }

        n.contentView = remoteview;



        // Expanded views exist only from Jelly Bean; older versions show just the small layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            RemoteViews remoteViewBig = new RemoteViews(context.getPackageName(), R.layout.bind_large_layout);
            remoteViewBig.setTextViewText(R.id.app_name, appName);
            if(iconImage!=null)
            {
                remoteViewBig.setImageViewBitmap(R.id.app_icon, iconImage);
            }
            else
            {
                iconImage = BitmapFactory.decodeResource(context.getResources(), giftIcon);
                remoteViewBig.setImageViewBitmap(R.id.app_icon, iconImage);
            }

            if(bannerImage!=null)
                remoteViewBig.setImageViewBitmap(R.id.card_image, bannerImage);
            remoteViewBig.setTextViewText(R.id.app_desc_text, appDesc);

            remoteViewBig.setTextViewText(R.id.app_rating, rating);
            remoteViewBig.setTextViewText(R.id.app_size, size);
            remoteViewBig.setTextViewText(R.id.app_total_download, downloads);
            n.bigContentView = remoteViewBig;
        }


        Log.w("msg", "NotificationManager notify");
        NotificationManager manager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new reminder replace the previous one instead of stacking.
        manager.notify(0,n);

    }


    /**
     * Each random helper picks one entry uniformly from its StoreCatalog array; an empty array
     * would make nextInt throw IllegalArgumentException.
     */
    public String randomRating()
    {
        Random r = new Random();

        return StoreCatalog.ratings[r.nextInt(StoreCatalog.ratings.length)];
    }

    public String randomSize()
    {
        Random r = new Random();

        return StoreCatalog.sizes[r.nextInt(StoreCatalog.sizes.length)];
    }

    public String randomDownloads()
    {
        Random r = new Random();

        return StoreCatalog.downloads[r.nextInt(StoreCatalog.downloads.length)];
    }

    /**
     * Precondition: the list is non-empty. Returns -1 when every package in it is installed;
     * otherwise the loop keeps drawing random indexes until it hits one that is not.
     */
    public int pickUninstalledIndex(Context context,ArrayList<AppInfo> recommendations)
    {
        int index=0;
        boolean anyUninstalled = false;
        for (AppInfo app : recommendations)
            anyUninstalled |= !isAppInstalled(context, app.getPkg());
        // The scan guarantees at least one uninstalled entry, so the retry loop below has an index
        // it can land on.
        if (!anyUninstalled)
            return -1;
        Log.w("msg", "getting random app");
        int min=0;
        int max=recommendations.size()-1;
        Random r = new Random();
        index = r.nextInt(max - min + 1) + min;
        Log.w("msg", "random no is "+index+recommendations.get(index).getName());
        boolean isInstalled = isAppInstalled(context,recommendations.get(index).getPkg());
        // Draws are with replacement, so the same installed index can come up more than once.
        while (isInstalled)
        {
            Log.w("msg", "random no is "+index+recommendations.get(index).getName() + "  installed try next");
            index = r.nextInt(max - min + 1) + min;
            // finding uninstalled app
            Log.w("msg", "random no is "+index+recommendations.get(index).getName());
            isInstalled = isAppInstalled(context, recommendations.get(index).getPkg());
        }


        Log.w("msg", "random no is "+index+recommendations.get(index).getName() + " not installed");
        return index;
    }

    /**
     * Same test as isPackageInstalled, but through getApplicationInfo with no flags.
     */
    public boolean isAppInstalled(Context context,String packageName)
    {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try
        {
            pm.getApplicationInfo(packageName, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }
        return installed;
    }
}
