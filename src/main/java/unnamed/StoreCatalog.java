/*
 * Holds the promoted-app data as static lists that are filled elsewhere and read by index.
 * Position i in packageNames, appNames, iconUrls, appDescriptions and bannerUrls all belongs to
 * one app, so the lists must be kept the same length and in the same order. Because they are
 * static and mutable, every screen in the process shares the same lists.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The promoted apps the splash reads from the promo config, one list per field, in the config's
 * order, and the names shared by the splash, the reminder alarm and the gift screens.
 */
public class StoreCatalog {

    public static final String PREFS_NAME = "promo_settings";
    public static final String ALARM_ACTION = "com.jalletor.timelockphotos.action.REMINDER_ALARM";
    /** Settings key of the promo config's host (host or host:port); the default is the placeholder. */
    public static final String CONFIG_HOST_KEY = "ConfigHost";
    public static final String DEFAULT_CONFIG_HOST = "config.example";

    /**
     * Index i here is also the index into the other four lists; StoreSliderView reads its slide's
     * index from the slide description.
     */
    public static ArrayList<String> packageNames = new ArrayList<String>();
    public static ArrayList<String> appNames = new ArrayList<String>();
    public static ArrayList<String> iconUrls = new ArrayList<String>();
    public static ArrayList<String> appDescriptions = new ArrayList<String>();
    public static ArrayList<String> bannerUrls = new ArrayList<String>();

    /** Shown on the reminder notification beside the app, picked at random. */
    public static String[] ratings = {"4.1", "4.3", "4.4", "4.5", "4.6", "4.7"};
    public static String[] sizes = {"3.2 MB", "4.8 MB", "6.1 MB", "7.5 MB", "9.9 MB"};
    public static String[] downloads = {"10K+", "50K+", "100K+", "500K+", "1M+"};
}
