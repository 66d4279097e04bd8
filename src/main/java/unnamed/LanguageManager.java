/*
 * Keeps the app's language choice in a process-wide singleton. loadState reads the saved index
 * from the "MeobuLanguage" preferences and records the current configuration locale as the
 * fallback, and setLanguage saves a new index and switches the app's resources to the locale the
 * application maps it to. Only loadState sets loaded, so setLanguage and restoreLanguage do
 * nothing before it runs.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LanguageManager
{
    private static LanguageManager instance;

    private boolean loaded = false;
    public int languageIndex = 0;
    public Locale locale;
    public String languageName = null;

    private LanguageManager() {
    }

    public static LanguageManager getInstance() {
        if(instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    void loadState(final LanguageApplication app) {
        languageIndex = app.getSharedPreferences(
                "MeobuLanguage", Context.MODE_PRIVATE).getInt("languageIndex", 0);
        locale = app.getApplicationContext().getResources()
                .getConfiguration().locale;
        languageName = locale.getDisplayName();
        loaded = true;
    }

    public void restoreLanguage(final LanguageApplication app) {
        if(loaded) {
            setLanguage(app, languageIndex);
        }
    }

    /**
     * commit() writes the index synchronously. The locale is then applied only when it differs
     * from the current configuration, e.g. index 2 mapped to French while the configuration is
     * English switches to French, and an index mapped to null returns to the locale recorded by
     * loadState.
     */
    public void setLanguage(final LanguageApplication app, int index) {
        if(loaded) {
            languageIndex = index;
            app.getSharedPreferences("MeobuLanguage", Context.MODE_PRIVATE)
                    .edit().putInt("languageIndex", languageIndex).commit();
            Locale customLocale = app.getLocaleForIndex(index);
            Locale sysLocale = app.getApplicationContext().getResources()
                    .getConfiguration().locale;
            if (customLocale == null) {
                if (!sysLocale.equals(locale)) {
                    applyLocale(app, locale);
                }
            } else if (!sysLocale.equals(customLocale)) {
                applyLocale(app, customLocale);
            }
        }
    }

    /**
     * The parameter shadows the field, so the fallback locale recorded by loadState stays
     * unchanged; the configuration object is changed and then passed to updateConfiguration.
     */
    private void applyLocale(final LanguageApplication app, Locale locale) {
        Locale.setDefault(locale);
        languageName = locale.getDisplayName();
        Configuration config = app.getApplicationContext()
                .getResources().getConfiguration();
        config.locale = locale;
        app.getApplicationContext().getResources().updateConfiguration(config,
                app.getApplicationContext().getResources().getDisplayMetrics());
    }
}
