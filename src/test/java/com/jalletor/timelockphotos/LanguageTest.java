/*
 * Checks that the language chosen in settings reaches every screen, driving the real activities
 * under Robolectric. setUp stores a passcode, sets the app time to the same 10:25 value and keeps
 * the resulting time key. Every screen is then opened through open, which adds that key to the
 * intent. pick taps the language entry, follows the intent it starts into LanguageActivity and
 * taps a row; assertScreens then reads one label from each screen. tearDown sets language index 0
 * and clears the time, so the choice does not leak into other tests.
 */
package com.jalletor.timelockphotos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calculator.vault.MainActivity;
import com.calculator.vault.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.BillingActivity;
import unnamed.LanguageManager;

/** The language picked in Settings > Language is the language of every screen. */
@RunWith(AppTestRunner.class)
public class LanguageTest {
    private TimeLockApplication app;
    private String key;

    @Before
    public void setUp() throws Exception {
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        // The vault is open under 10:25, as after unlocking the clock.
        ClockActivity.savePasscode(app, ClockActivity.buildPasscode(10, 25));
        app.setTime(10, 25, ClockActivity.buildPasscode(10, 25));
        key = TimeLockApplication.getTimeKey();
        // Settings are loaded off the test thread, so this polls every 10 ms for up to about 2 s;
        // it does not fail on timeout, and a later label check would fail instead.
        for (int i = 0; i < 200 && app.getSettings() == null; i++) Thread.sleep(10);
    }

    @After
    public void tearDown() {
        // Reset even when the test fails midway, so a Spanish configuration never carries over to
        // other tests.
        LanguageManager.getInstance().setLanguage(app, 0);
        app.clearTime();
    }

    private <T extends Activity> T open(Class<T> type, Intent... intent) {
        // A caller's own intent, such as the one Settings started in pick, is used as given but
        // still gets the passcode extra.
        Intent i = (intent.length > 0 ? intent[0] : new Intent(app, type)).putExtra("intent_cache_passcode", key);
        T a = Robolectric.buildActivity(type, i).setup().get();
        // Drains work posted during setup so that views hold their final, translated text before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Settings > Language > the given row, as a user picks it. */
    private void pick(int row) {
        open(BillingActivity.class).findViewById(R.id.settingLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records the intent in Robolectric; taking it here and building it on the
        // next line is what actually opens the screen.
        Intent language = shadowOf(app).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), language.getComponent().getClassName());
        open(LanguageActivity.class, language).findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreens(String sounds, String vault, String add, String notes, String calcHint,
            String recovery) throws Exception {
        assertEquals(sounds, text(open(BillingActivity.class), R.id.settingSound));
        SafeActivity safe = open(SafeActivity.class);
        assertEquals(vault, text(safe, R.id.title));
        assertEquals(add, text(safe, R.id.add));
        NotesActivity list = open(NotesActivity.class, new Intent(app, NotesActivity.class).putExtra("folder", 2147483646));
        // Up to 300 rounds of 10 ms, idling the looper each round so that the load result posted
        // back is delivered; loadTask becomes null when loading has finished.
        for (int i = 0; i < 300 && list.loadTask != null; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notes, text(list, R.id.title));
        assertEquals(add, text(list, R.id.add));
        assertEquals(calcHint, text(open(MainActivity.class), R.id.textView3));
        assertEquals(recovery, text(open(SettingActivity.class), R.id.calcset_recoveryTitle));
    }

    @Test
    public void espanolTranslatesTheScreensAndEnglishComesBack() throws Exception {
        pick(R.id.languageEspanol);
        // Checks the app-wide configuration, not just one screen's text.
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
        assertScreens("Sonidos", "Caja fuerte", "Añadir", "Notas",
                "Mantén pulsado un elemento para seleccionarlo", "Correo de recuperación");

        pick(R.id.languageEnglish);
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        assertScreens("Sounds", "Vault", "Add", "Notes", "Long press an item to select it", "Recovery e-mail");
    }
}
