/*
 * Robolectric tests of the start path and of the dots progress view. The first test starts the
 * splash from a launcher intent, with the promo host pointed at a closed local port, and pumps
 * looper and real time until the splash starts the calculator lock. The second counts invalidate
 * calls to show the dots redraw only while attached to a window.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;

import unnamed.CalculatorLockActivity;
import unnamed.StoreCatalog;

/**
 * The start path: the launcher opens the splash, which goes on to the calculator lock screen; and
 * the bouncing-dot progress view.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesCalculatorLock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No promo server on this machine: point the setting at a closed loopback port.
        int port;
        // Port 0 binds any free port; closing the socket at the end of the block leaves a port
        // that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // commit writes synchronously, so the host is stored before the splash is created.
        app.getSharedPreferences(StoreCatalog.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(StoreCatalog.CONFIG_HOST_KEY, "127.0.0.1:" + port).commit();

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = null;
        // Up to 200 rounds of 20 ms real sleep and 100 ms looper time, for background work and
        // delayed posts alike; stops at the first started activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the splash started nothing", next);
        assertEquals(CalculatorLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity calculator = Robolectric.buildActivity(CalculatorLockActivity.class, next).setup().get();
        assertNotNull(calculator.findViewById(android.R.id.content));
    }

    @Test
    public void dotsProgressBarTicksOnlyWhileOnScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] ticks = {0};
        // An anonymous subclass counts every invalidate, the call that schedules the next redraw.
        DotsProgressBar dots = new DotsProgressBar(screen) {
            @Override
            public void invalidate() {
                ticks[0]++;
                super.invalidate();
            }
        };
        android.view.ViewGroup content = (android.view.ViewGroup) screen.findViewById(android.R.id.content);
        content.addView(dots);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ticks[0] > 0);

        content.removeView(dots);
        // The count at removal; another second of looper time must add nothing while detached.
        int removed = ticks[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(removed, ticks[0]);

        content.addView(dots);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Attaching again restarts the ticks.
        assertTrue(ticks[0] > removed);
    }
}
