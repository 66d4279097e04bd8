/*
 * Launches the launcher activity under Robolectric and follows the app's own flow. After each
 * screen is built, the main looper is advanced until the app starts another activity, which is
 * then built in turn, for at most twenty screens. Native graphics mode makes the final draw
 * produce real pixels, which are written as a PNG whose path is printed along with the last
 * activity's name.
 */
package com.jalletor.timelockphotos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: Robolectric is the app's host. It launches the launcher activity,
 * lets the app's own flow run on (each activity it starts is started in turn), prints the activity
 * that is showing and writes a PNG of its window to target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Built with the same MAIN and LAUNCHER intent a launcher sends.
        Activity showing = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Twenty hops cap the walk, so a flow that keeps starting screens still ends.
        for (int step = 0; step < 20; step++) {
            Intent next = null;
            // Each wait advances the looper by 100 ms and sleeps 20 ms of real time so background
            // threads can progress; 100 waits give 10 s of looper time and about 2 s of real time
            // per screen.
            for (int wait = 0; wait < 100 && next == null; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            // No new start, or an implicit intent with no component, ends the walk on the current
            // screen.
            if (next == null || next.getComponent() == null) break;
            // forName throws if the class is not on the test class path, and asSubclass throws if
            // it is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            showing = Robolectric.buildActivity(type, next).setup().get();
        }
        // Runs any work still queued so the drawn window is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + showing.getClass().getName());
        View window = showing.getWindow().getDecorView();
        // Sized from the decor view as laid out for the class's screen qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates the target directory, relative to the working directory, if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }
}
