/*
 * Robolectric tests that run the splash screen against a loopback HTTP server, or a closed port,
 * and check what it stores, which screen it starts next and which reminder alarm it arms. Other
 * tests arm and fire that alarm to check when a gift notification is posted, and build the gift
 * page from the catalog to check its list and slider. The helpers share the test's fields: serve
 * records every request in posted, and tearDown stops the server it created. runSplash must store
 * the host preference before the splash is built. Background results are awaited by loops that
 * sleep in real time and then idle the paused main looper. StoreCatalog's static lists carry the
 * catalog from the splash to the gift page, and some tests fill them directly.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import unnamed.AppListStore;
import unnamed.CalculatorLockActivity;
import unnamed.ConfigStore;
import unnamed.ReminderAlarms;
import unnamed.StoreCatalog;

/** Promo: the splash's config (served or bundled), the gift notifications, the gift/exit page. */
@RunWith(AppTestRunner.class)
public class PromoTest {
    /**
     * Used both as the server's path prefix and as the pkg_id value the splash is expected to post
     * to apps.php.
     */
    static final String PKG = "com.jalletor.timelockphotos";
    Context app;
    HttpServer server;
    /**
     * Holds one entry per request, "METHOD path body", in arrival order; the first test relies on
     * apps.php arriving before defaultconfiguration.php.
     */
    final List<String> posted = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // server stays null in tests that never start one; stop(0) returns without waiting for
        // open exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * The icon and banner URLs point at port 1 on loopback, so image fetches fail at once unless a
     * test rewrites that host, as the slow-image test does.
     */
    static String appJson(String name, String pkg) {
        return "{\"app_name\":\"" + name + "\",\"pkg_name\":\"" + pkg + "\",\"icon_url\":\"http://127.0.0.1:1/i.png\","
                + "\"banner_url\":\"http://127.0.0.1:1/b.png\",\"app_desc\":\"About " + name + "\"}";
    }

    /** Serves apps.php and defaultconfiguration.php on loopback; returns "127.0.0.1:port". */
    String serve(final String apps, final String config) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // parallel runs do not collide on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler covers every path under /PKG/, so both endpoints and any unexpected path are
        // logged in posted.
        server.createContext("/" + PKG + "/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The \A delimiter and the (?s) pattern read the whole body, line breaks included,
                // in one piece.
                posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + new Scanner(in, "UTF-8").useDelimiter("\\A").findInLine("(?s).*"));
            }
            // Routing goes by suffix only: a path ending in apps.php gets the app list, and every
            // other path gets the config.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("apps.php") ? apps : config)
                    .getBytes(StandardCharsets.UTF_8);
            // The body's byte count is sent as a fixed content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Binds a free port and closes it on leaving the try block, so nothing listens there and the
     * splash's requests are refused, which drives the bundled fallback.
     */
    static String closedHost() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return "127.0.0.1:" + s.getLocalPort();
        }
    }

    /** Launches the splash with the config host setting and returns the screen it starts next. */
    Intent runSplash(String host) throws Exception {
        // commit() writes synchronously, so the host is in place before the splash reads it during
        // setup().
        app.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(StoreCatalog.CONFIG_HOST_KEY, host).commit();
        Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return nextStarted();
    }

    /**
     * Polls up to 200 rounds. Each round sleeps 20 ms so worker threads can progress, then
     * advances the main looper by 100 ms so their posted and delayed tasks run. The worst case is
     * about 4 s of real time and 20 s of looper time before the assertion fails.
     */
    Intent nextStarted() throws Exception {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen was started", next);
        return next;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void splashStoresServedConfigAndSchedulesReminder() throws Exception {
        // Two categories, so the test can show that the first one is dropped and only "more" feeds
        // the catalog.
        String apps = "{\"featured\":{\"apps\":[" + appJson("Skipped", "com.example.skipped") + "]},"
                + "\"more\":{\"apps\":[" + appJson("Only One", "com.example.only") + "]}}";
        String config = "{\"is_service_enabled\":\"true\",\"total_in_day\":\"2\",\"time_rollout\":[\"9\",\"13\"]}";
        // adPackageName is static and outlives earlier tests, so it is cleared to prove that this
        // run sets it.
        SplashScreenActivity.adPackageName = null;

        Intent next = runSplash(serve(apps, config));

        assertEquals(CalculatorLockActivity.class.getName(), next.getComponent().getClassName());
        // The apps request must be a POST whose whole body is the pkg_id form field.
        assertEquals("POST /" + PKG + "/apps.php pkg_id=" + PKG, posted.get(0));
        assertTrue(posted.get(1).startsWith("GET /" + PKG + "/defaultconfiguration.php"));
        assertEquals(apps, new AppListStore(app).getValues().get(0));
        // The stored config is compared after trim(), so whitespace around it does not fail the
        // check.
        assertEquals(config, new ConfigStore(app).getValues().get(0).trim());
        // The first category is skipped; the random pick stays within the one-app list.
        assertEquals("[com.example.only]", StoreCatalog.packageNames.toString());
        assertEquals("com.example.only", SplashScreenActivity.adPackageName);

        // getNextScheduledAlarm takes the earliest alarm out of the shadow's list; the peek
        // variant used later leaves it in place.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // With rollout hours 9 and 13 the trigger falls exactly on an hour, so its minute is 0,
        // and it must lie in the future.
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(0, hour.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void noServerUsesBundledFallback() throws Exception {
        Intent next = runSplash(closedHost());

        assertEquals(CalculatorLockActivity.class.getName(), next.getComponent().getClassName());
        String stored = new AppListStore(app).getValues().get(0);
        boolean bundled = false;
        // The stored list must equal one of serverAds/json1.json to json5.json byte for byte,
        // whichever one the fallback chose.
        for (int i = 1; i <= 5; i++) {
            try (InputStream in = app.getAssets().open("serverAds/json" + i + ".json")) {
                bundled |= stored.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue("stored config is not a bundled file", bundled);
        assertFalse(StoreCatalog.packageNames.isEmpty());
        assertTrue(StoreCatalog.packageNames.get(0).startsWith("com.example.promo."));
        // No config either: the default one (enabled) still arms the reminder.
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void backOnSplashOpensNoScreen() throws Exception {
        // The server answers only after Back was pressed on the splash.
        final java.util.concurrent.CountDownLatch back = new java.util.concurrent.CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                back.await();
            } catch (InterruptedException e) {
                return;
            }
            // Two empty categories are enough to give the store a non-empty value to wait for.
            byte[] body = "{\"a\":{\"apps\":[]},\"b\":{\"apps\":[]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(StoreCatalog.CONFIG_HOST_KEY, "127.0.0.1:" + server.getAddress().getPort()).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        splash.onBackPressed();
        back.countDown();
        // Ends as soon as the app list has been stored, which shows the late reply was still
        // handled; the next 20 rounds give any screen start it might trigger time to appear.
        for (int i = 0; i < 200 && new AppListStore(app).getValues().get(0).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(new AppListStore(app).getValues().get(0).isEmpty());
        // null means Back stopped the splash from starting any screen, even though the reply
        // arrived afterwards.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Stores one promoted app and a config whose first rollout hour is now, then arms the alarm. */
    void armReminder(String appJson, int sentToday) {
        // Rollout is [hour, hour + 1 mod 24]; at hour 23 the pair is 23 and 0, so the second slot
        // never goes past the end of the day.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        new ConfigStore(app).handle("{\"is_service_enabled\":\"true\",\"total_in_day\":\"1\",\"time_rollout\":[\""
                + hour + "\",\"" + (hour + 1) % 24 + "\"]}");
        new AppListStore(app).saveConfig("{\"all\":{\"apps\":[" + appJson + "]}}");
        // The daily counter key ends in day-month-year, so sentToday sets how many gifts count as
        // already sent today.
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        app.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("isFristNoti", "0")
                .putInt("totalSentToday" + today, sentToday).commit();
        // setAlarm is given the current time and startAlarm arms it, so the scheduled alarm is due
        // now.
        ReminderAlarms.setAlarm(app, System.currentTimeMillis());
        ReminderAlarms.startAlarm(app);
    }

    /** Waits until the receiver's work is over: it ends by arming the next alarm. */
    void awaitNextAlarm() throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s, and it never fails by itself; the caller's
        // assertions report a timeout.
        for (int i = 0; i < 500 && alarms().peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void fireReminderAt(String pkg, int sentToday) throws Exception {
        armReminder(appJson("Gift App", pkg), sentToday);
        // peekNextScheduledAlarm reads the alarm without taking it from the shadow's list before
        // it is fired.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        awaitNextAlarm();
    }

    @Test
    public void alarmAtRolloutHourPostsGiftForUninstalledApp() throws Exception {
        fireReminderAt("com.example.notinstalled", 0);

        assertEquals(1, notifications().size());
        Intent store = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("market://details?id=com.example.notinstalled", store.getDataString());
        // The slot moves on to the next rollout hour and the next alarm is armed.
        assertEquals(1, app.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE).getInt("LastSendIndex", -1));
        assertTrue(alarms().getNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void reminderLeavesMainThreadFreeWhileImageHostIsSlow() throws Exception {
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Each request is held until release opens or 8 s pass, then answered 404 with no
                // body (length -1), so image loading fails only after the wait.
                release.await(8, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            answered.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Pointing the icon and banner URLs at the slow server makes the receiver's image fetch
        // hit the held handler.
        armReminder(appJson("Gift App", "com.example.notinstalled")
                .replace("127.0.0.1:1", "127.0.0.1:" + server.getAddress().getPort()), 0);

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // No request has been answered yet while the main looper went idle, so that idle did not
        // wait on the image host.
        assertEquals("the main thread waited for the image host", 0, answered.get());

        release.countDown();
        awaitNextAlarm();
        // Even with every image returning 404, exactly one notification is posted once the host
        // lets go.
        assertEquals(1, notifications().size());
    }

    @Test
    public void storeLinkEventCancelsOnlyItsOwnNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two ids, so cancelling 7 can be checked to leave 0 in place.
        nm.notify(0, new Notification());
        nm.notify(7, new Notification());
        unnamed.LanguageApplication.cancelNotification(app, 7);
        assertEquals(1, notifications().size());
        assertNotNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void alarmPostsNothingForInstalledAppOrOverDailyCap() throws Exception {
        // Registers the package with the shadow package manager so the app counts as installed and
        // gets no gift.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        fireReminderAt("com.example.installed", 0);
        assertEquals(0, notifications().size());

        // sentToday 1 equals total_in_day 1 from armReminder, so the daily cap is reached; nothing
        // is posted, yet the next alarm is still armed.
        fireReminderAt("com.example.notinstalled", 1);
        assertEquals(0, notifications().size());
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void backFromCalculatorShowsGiftPageListingPromotedApps() throws Exception {
        // The first category is dropped, so the page must list Alpha and then Beta, in that order.
        String apps = "{\"featured\":{\"apps\":[" + appJson("Skipped", "com.example.skipped") + "]},\"more\":{\"apps\":["
                + appJson("Alpha", "com.example.alpha") + "," + appJson("Beta", "com.example.beta") + "]}}";
        Intent next = runSplash(serve(apps, "{}"));
        Activity calculator = Robolectric.buildActivity(CalculatorLockActivity.class, next).setup().get();
        calculator.onBackPressed();
        Intent gift = nextStarted();
        assertEquals(ActivityMainGift.class.getName(), gift.getComponent().getClassName());

        ActivityController<ActivityMainGift> controller = Robolectric.buildActivity(ActivityMainGift.class, gift).setup();
        Activity page = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.m_main).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.slider).getVisibility());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.promo_exit_list).findViewById(R.id.recycler_view);
        // RecyclerView creates no child views until it is laid out; measure(0, 0) uses unspecified
        // specs and layout gives it a 720x1200 area.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1200);
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.promo_exit_name)).getText().toString());
        assertEquals("Beta", ((TextView) list.getChildAt(1).findViewById(R.id.promo_exit_name)).getText().toString());

        // Clicking the second row must open Beta's store page, not the first app's.
        list.getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.beta",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The slider's pages show the apps; a page's button opens that app's store page.
        View slider = page.findViewById(R.id.slider);
        // Exact 720x600 specs make the pager lay out its pages, so their views can be read.
        slider.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 720, 600);
        shadowOf(Looper.getMainLooper()).idle();
        // textView1 sits in the page's text column, bottom bar, page root; the pager holds the pages.
        ViewGroup pager = (ViewGroup) slider.findViewById(R.id.textView1).getParent().getParent().getParent().getParent();
        View alpha = null;
        java.util.Set<String> titles = new java.util.HashSet<String>();
        // The order of the pager's children is not assumed: titles are compared as a set, and
        // Alpha's page is found by its title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            String title = ((TextView) pager.getChildAt(i).findViewById(R.id.textView1)).getText().toString();
            titles.add(title);
            if (title.equals("Alpha")) alpha = pager.getChildAt(i);
        }
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Alpha", "Beta")), titles);
        alpha.findViewById(R.id.btn_spotify).performClick();
        assertEquals("market://details?id=com.example.alpha",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();
    }

    @Test
    public void giftPageListsItsAppsOnceAfterRotationAndAfterProcessRestore() throws Exception {
        // count 1 and count 2 use the two layouts: one app goes to the noIn list and
        // ExitSharedState.itemMap, two apps go to promo_exit_list and ExitSharedState.labels.
        for (int count = 1; count <= 2; count++) {
            // New lists replace the static references, so no entries are carried over from earlier
            // tests or rounds.
            StoreCatalog.packageNames = new ArrayList<String>();
            StoreCatalog.appNames = new ArrayList<String>();
            StoreCatalog.iconUrls = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
                StoreCatalog.packageNames.add("com.example.app" + i);
                StoreCatalog.appNames.add("App " + i);
                StoreCatalog.iconUrls.add("http://127.0.0.1:1/i.png");
            }
            ActivityController<ActivityMainGift> controller = Robolectric.buildActivity(ActivityMainGift.class).setup();
            controller.recreate(); // a rotation: one list, not the restored one and a new one
            // Exactly one fragment after recreate shows the restored list was reused and no second
            // one was added.
            assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
            // A new process starts with an empty catalog; the page comes back from its saved state.
            StoreCatalog.packageNames = new ArrayList<String>();
            StoreCatalog.appNames = new ArrayList<String>();
            StoreCatalog.iconUrls = new ArrayList<String>();
            // With the catalog emptied, rows can only come from the page's saved state.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();

            // The list id depends on count, matching the split described at the top of the loop.
            RecyclerView list = (RecyclerView) controller.get().findViewById(count == 1 ? R.id.noIn : R.id.promo_exit_list)
                    .findViewById(R.id.recycler_view);
            list.measure(0, 0);
            list.layout(0, 0, 720, 1200);
            assertEquals(count, list.getChildCount());
            assertEquals("App 0", ((TextView) list.getChildAt(0).findViewById(R.id.promo_exit_name)).getText().toString());
            assertEquals("App 0", (count == 1 ? unnamed.ExitSharedState.itemMap : unnamed.ExitSharedState.labels)
                    .get("com.example.app0"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void giftPageWithOneAppListsItInPlaceOfSlider() throws Exception {
        // Cleared in place, so any list filled by earlier tests starts empty here.
        StoreCatalog.packageNames.clear();
        StoreCatalog.appNames.clear();
        StoreCatalog.iconUrls.clear();
        StoreCatalog.packageNames.add("com.example.solo");
        StoreCatalog.appNames.add("Solo");
        StoreCatalog.iconUrls.add("http://127.0.0.1:1/i.png");

        ActivityController<ActivityMainGift> controller = Robolectric.buildActivity(ActivityMainGift.class).setup();
        Activity page = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // With a single app the slider is hidden and the app appears in the noIn list.
        assertEquals(View.GONE, page.findViewById(R.id.slider).getVisibility());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.noIn).findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1200);
        assertEquals(1, list.getChildCount());
        assertEquals("Solo", ((TextView) list.getChildAt(0).findViewById(R.id.promo_exit_name)).getText().toString());
        controller.pause().stop().destroy();
    }
}
