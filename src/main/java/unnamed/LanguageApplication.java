/*
 * Application base that, on start-up, runs AppBootstrap, registers StoreLinkHandler with
 * ActionRouter, then runs four init steps: language, sound, image loader, settings. Each feature
 * is gated by an is...Enabled hook returning false here, and playSound, restoreLanguage,
 * saveSettings, putSetting and getBooleanSetting check the same hook, so they do nothing until a
 * subclass turns it on. Language and sound state live in the LanguageManager and SoundPlayer
 * singletons, while settings are loaded and saved through a SettingsStore on background
 * AsyncTasks.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.Hashtable;
import java.util.Locale;

import unnamed.SettingsStore.Setting;

/**
 * Base application whose optional features (image loader, language, sound, settings) are off by
 * default. Each is turned on by overriding its hook to return true.
 */
public class LanguageApplication extends BaseApplication
{
    @Override
    public void onCreate() {
        super.onCreate();

        AppBootstrap.init(this);
        // The listener is added before start() so it is registered when the router starts.
        ActionRouter.get(this).addListener(new StoreLinkHandler())
                .start();

        initLanguageSupport();
        initSoundPlayer();
        initImageLoader();
        initSettings();
    }

    public boolean isImageLoaderEnabled() {
        return false;
    }

    private void initImageLoader() {
        // ImageLoader is set up only when isImageLoaderEnabled() is overridden to return true. With
        // the default, it is not initialised here.
        if(isImageLoaderEnabled()) {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
            // createCustomDownloader() is called only when hasCustomDownloader() is true, so an
            // override needs both methods.
            if(hasCustomDownloader()) {
                builder.imageDownloader(createCustomDownloader());
            }
            // With the memory cache on, in-memory caching becomes the default display option for
            // every image the loader shows.
            if(isMemoryCacheEnabled()) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true).build();
                builder.defaultDisplayImageOptions(options);
            }
            ImageLoader.getInstance().init(builder.build());
        }
    }

    public boolean isMemoryCacheEnabled() {
        return false;
    }

    public boolean hasCustomDownloader() {
        return false;
    }

    public BaseImageDownloader createCustomDownloader() {
        return null;
    }

    /* builtin support for language */
    private void initLanguageSupport() {
        if(isLanguageEnabled()) {
            getLanguageManager().loadState(this);
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * is turned into false; the flag 0 asks for no extra information.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void cancelNotification(final Context context, final int nid) {
        final NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(nid);
    }

    /**
     * Strips the store details-page prefix from the event's link to get a package name, e.g. a
     * link ending in "?id=com.example.app" gives "com.example.app", and cancels the event's
     * notification when that package is installed. Only that prefix is removed, so any text after
     * the id stays in the name looked up.
     */
    class StoreLinkHandler implements ActionListener {
        private StoreLinkHandler() {}

        @Override
        public void onEvent(ActionEvent event) {
            String packageName = event.payload.link.toString().replace(
                    "https://play.google.com/store/apps/details?id=", "");
            boolean isInstalled = isPackageInstalled(
                    LanguageApplication.this, packageName);
            if(isInstalled) {
                cancelNotification(LanguageApplication.this, event.notificationId);
            }
        };
    }

    public boolean isLanguageEnabled() { return false; }

    private LanguageManager getLanguageManager() {
        return LanguageManager.getInstance();
    }

    /**
     * A null locale makes LanguageManager.setLanguage fall back to the locale it recorded in
     * loadState.
     */
    public Locale getLocaleForIndex(int index) {
        return null;
    }

    public void restoreLanguage() {
        if(isLanguageEnabled()) {
            getLanguageManager().restoreLanguage(this);
        }
    }

    /**
     * Not gated by isLanguageEnabled, but LanguageManager ignores the call until loadState has
     * run, which happens only when the hook is on.
     */
    public void setLanguageIndex(int index) {
        getLanguageManager().setLanguage(this, index);
    }

    public int getLanguageIndex() {
        // Reads the singleton field directly: 0 until loadState reads the saved index.
        return getLanguageManager().languageIndex;
    }

    /* builtin support for sound */
    private void initSoundPlayer() {
        if(isSoundEnabled()) {
            getSoundPlayer().loadSounds(this);
        }
    }

    public boolean isSoundEnabled() { return false; }

    private SoundPlayer getSoundPlayer() {
        return SoundPlayer.getInstance();
    }

    /**
     * playSound ids are 1-based positions in this array, as SoundPlayer.loadSounds maps index i to
     * id i+1.
     */
    public int[] getSoundResIds() {
        return new int[0];
    }

    public void playSound(int soundId) {
        if(isSoundEnabled()) {
            getSoundPlayer().playSound(this, soundId);
        }
    }

    // builtin support for simple settings
    public boolean isSettingsEnabled() { return false; }

    private void initSettings() {
        if(isSettingsEnabled()) {
            executeTask(new LoadSettingsTask());
        }
    }

    public void saveSettings() {
        if(isSettingsEnabled()) {
            executeTask(new SaveSettingsTask());
        }
    }

    /**
     * Both settings tasks call open() on this result, so a subclass that enables settings must
     * override it to return a store.
     */
    public SettingsStore createSettingsStore() {
        return null;
    }

    /**
     * Called with the map loaded from the store, on the background thread of LoadSettingsTask; the
     * default ignores it.
     */
    public void applySettings(Hashtable<String, Setting> data) {
    }

    /**
     * putSetting and getBooleanSetting use this map directly, so with settings enabled a subclass
     * must return a map here; the default null makes putSetting's containsKey call throw.
     */
    public Hashtable<String, Setting> getSettings() {
        return null;
    }

    /**
     * Updates an existing Setting's text in place, or adds a new Setting for an unknown name;
     * String, Boolean and Integer values are turned into text, e.g. putSetting("sound", true)
     * stores "true". Other value types leave an existing value unchanged, and for a new name add a
     * Setting whose value stays null. A null value clears an existing entry but adds nothing for
     * an unknown name.
     */
    public void putSetting(String name, Object value) {
        if (isSettingsEnabled()) {
            if (getSettings().containsKey(name)) {
                if (value == null) {
                    try {
                        getSettings().get(name).value = null;
                    } catch (Exception ex) {
                    }
                } else {
                    if (value instanceof String) {
                        getSettings().get(name).value = (String) value;
                    } else if (value instanceof Boolean) {
                        getSettings().get(name).value =
                                Boolean.toString((Boolean) value);
                    } else if (value instanceof Integer) {
                        getSettings().get(name).value =
                                Integer.toString((Integer) value);
                    }
                }
            } else if (value == null) {
                // do nothing
            } else {
                try {
                    // A new Setting keeps id -1, so SettingsStore.saveAll inserts it rather than
                    // updating a row.
                    final Setting setting = new Setting();
                    setting.name = name;
                    if (value instanceof String) {
                        setting.value = (String) value;
                    } else if (value instanceof Boolean) {
                        setting.value = Boolean.toString((Boolean) value);
                    } else if (value instanceof Integer) {
                        setting.value = Integer.toString((Integer) value);
                    }
                    getSettings().put(name, setting);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * parseBoolean is true only for "true" in any case; a missing name makes get return null, the
     * resulting exception is caught, and false is returned, as when settings are disabled.
     */
    public boolean getBooleanSetting(String name) {
        if(isSettingsEnabled()) {
            try {
                boolean value = Boolean.parseBoolean(
                        getSettings().get(name).value);
                return value;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so the
     * thread pool is used there to run settings tasks alongside other AsyncTasks;
     * executeOnExecutor does not exist below that level.
     */
    protected static void executeTask(AsyncTask<Void, Void, Integer> t) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            executeTaskSerial(t);
        } else {
            executeTaskParallel(t);
        }
    }

    protected static void executeTaskSerial(AsyncTask<Void, Void, Integer> t) {
        t.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected static void executeTaskParallel(AsyncTask<Void, Void, Integer> t) {
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the store from createSettingsStore, passes loadAll's map to applySettings and closes
     * the store, all on the background thread; the returned 0 is not read.
     */
    class LoadSettingsTask extends AsyncTask<Void, Void, Integer> {
        protected Integer runLoad(final Void... args) {
            SettingsStore s = LanguageApplication.this.createSettingsStore();
            s.open();
            applySettings(s.loadAll());
            s.close();
            return 0;
        }

        @Override
        protected Integer doInBackground(Void...args) {
            return runLoad(args);
        }
    }

    /**
     * Writes the current getSettings() map through the store; saveAll also stores new row ids in
     * inserted Setting objects.
     */
    class SaveSettingsTask extends AsyncTask<Void, Void, Integer> {
        protected Integer runSave(final Void... args) {
            SettingsStore s = LanguageApplication.this.createSettingsStore();
            s.open();
            s.saveAll(LanguageApplication.this.getSettings());
            s.close();
            return 0;
        }

        @Override
        protected Integer doInBackground(Void...args) {
            return runSave(args);
        }
    }
}
