/*
 * Keeps an in-memory table of folders, keyed by id, that is built from the folder and content
 * DAOs. Each folder's items become a flat list of ListItem rows for display: an optional folder
 * header followed by groups of up to four sub-folders, then one date header per local day, each
 * followed by groups of up to four content entries, newest first. Storing, deleting, adding,
 * renaming and removing first update the DAO and files, then patch the cached rows in place;
 * refreshFolderContents builds the rows only for a folder whose labels are still null. It also
 * wraps flags in the private "setting" preferences, feature switches read and written through
 * getBooleanSetting and putSetting, and a static time key hashed from an hour and minute.
 */
package com.jalletor.timelockphotos;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.AppFeatures;
import unnamed.CryptoUtils;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import unnamed.EncryptedImageDownloader;
import unnamed.ContentsDao;
import unnamed.Folder;
import unnamed.FolderDetail;
import unnamed.FolderListItem;
import unnamed.FoldersDao;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.LanguageApplication;
import unnamed.ContentItem;
import unnamed.MediaItemWrapper;
import unnamed.NoteStore;
import unnamed.SettingsStore;
import unnamed.VoiceMemo;
import unnamed.VoiceMemoStore;
import unnamed.ViewTyped;

/**
 * Application subclass whose onCreate publishes the running object through the static instance
 * field, so static helpers can reach the folder cache and settings.
 */
public class TimeLockApplication extends LanguageApplication {

    /**
     * Created lazily by getSharedGroup, so one group is shared for the whole process.
     */
    static ContentGroupItem sharedContentGroup;

    /**
     * Cached result of computeTimeKey for the last hour and minute seen by updateTimeKey;
     * setTimeKey can overwrite it directly.
     */
    private static String timeKey;
    /**
     * Starts at -2, a pair no caller passes (clearTime uses -1), so the first updateTimeKey call
     * always computes a key.
     */
    private static int lastHour = -2;
    private static int lastMinute = -2;

    /**
     * Set by setTime and reset to -1 by clearTime; timeLabel holds the passcode string when set
     * through saveClockTime.
     */
    int hour;
    int minute;
    String timeLabel;

    /**
     * Replaced wholesale by applySettings and returned as is by getSettings.
     */
    Hashtable<String, SettingsStore.Setting> optionsTable;

    /**
     * Accessed only through folderTable(), which recreates it empty when null; cleanAll and
     * clearAllContent null it so the next loadFolders rebuilds everything from the store.
     */
    private Hashtable<Integer, FolderDetail> folders;

    /**
     * Guards addFolder against a nested call while an insert is in progress; it is cleared at the
     * end of addFolder and also inside refreshFolderGroups.
     */
    boolean adding = false;

    /**
     * True at start and again after every deleteContent; refreshFolderContents reports it and then
     * clears it, so the first refresh after a delete returns true even when the rows are already
     * cached.
     */
    private boolean firstLoad = true;



    /**
     * Compares two epoch-millisecond instants by local calendar day and returns -1, 0 or 1
     * according to whether the first day is earlier, the same or later.
     */
    private static int compareDays(long dateMillis1, long dateMillis2) {

        long day1, day2;

        // Local days, as the headers show them.
        day1 = (dateMillis1 + TimeZone.getDefault().getOffset(dateMillis1)) / (1000 * 24 * 60 * 60);
        // Adding the zone offset valid at each instant before dividing by 86,400,000 turns it into
        // a local day number; with a +2h offset, 22:30 UTC and 21:00 UTC on the same UTC date land
        // on different local days.
        day2 = (dateMillis2 + TimeZone.getDefault().getOffset(dateMillis2)) / (1000 * 24 * 60 * 60);

        return day1 == day2 ? 0 : day1 < day2 ? -1 : 1;
    }

    private static boolean isSameDay(long dateMillis1, long dateMillis2) {
        return compareDays(dateMillis1, dateMillis2) == 0;
    }

    /**
     * Builds a new formatter on every call with the default locale and zone, giving an abbreviated
     * month, a two-digit day and a four-digit year.
     */
    private static String formatDate(long date) {
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(date));
    }

    /**
     * True only when the feature at keys[2] is on and the visibility preference, which defaults to
     * true, has not been turned off.
     */
    public boolean isSecuredFolderAvailable() {
        return getBooleanSetting(AppFeatures.keys[2]) && isSecuredFolderVisible();
    }

    public boolean isNotesFolderAvailable() {
        return getBooleanSetting(AppFeatures.keys[3]) && isNotesFolderVisible();
    }

    /**
     * Unlike the secured and notes checks, this one and the attachment check look only at the
     * feature setting and have no visibility preference.
     */
    public boolean isSpyFolderAvailable() {
        return getBooleanSetting(AppFeatures.keys[4]);
    }


    public boolean isAttachmentFolderAvailable() {
        return getBooleanSetting(AppFeatures.keys[6]);
    }

    /**
     * Row model for folder screens; getViewType returns an ItemType ordinal, so the enum order
     * fixes the view-type numbers.
     */
    public interface ListItem extends ViewTyped {

        /**
         * The ordinals 0 to 4 are the view types returned by the row classes below, so reordering
         * these constants renumbers them.
         */
        enum ItemType {GroupEmpty, GroupHeader, GroupContent, GroupFolderHeader, GroupFolders}

        String getTitle();

        int getCount();
    }

    /**
     * A stored media item; the decrypted path can be set and is cleared back to null by
     * clearAllContent.
     */
    public interface ContentRecord {

        int getId();

        String getFilePath();

        String getDecryptedPath();

        String getThumbnail();

        void setDecryptedPath(String path);

        long getTimestamp();

        int getType();

        void setImageFormat(int imageFormat);

        int getImageFormat();
    }

    /**
     * What a ContentGroupItem holds; records are wrapped into this form by MediaItemWrapper.
     */
    public interface ContentEntry {

        enum ContentKind {Photo, Video}

        long getTimestamp();

        int getKind();
    }

    /**
     * What a FolderGroupItem holds; removeFolderGroup finds a folder's entry by getFolderId.
     */
    public interface FolderEntry {
        int getFolderId();

        int getEntryId();
    }

    public interface NamedFolderEntry extends FolderEntry {
        String getName();
    }

    /** A row whose thumbnails change in place (SafeFolderActivity rebinds it without a full refresh). */
    public interface RefreshableItem {
    }

    /**
     * One display row holding the entries of a single day, newest first; insertContentItem
     * enforces the four-entry limit, and rebuildGroups and insertContent apply it when they build
     * rows.
     */
    public static class ContentGroupItem implements ListItem, RefreshableItem {

        ArrayList<ContentEntry> contentItems = new ArrayList<>();

        @Override
        public int getViewType() {
            return ItemType.GroupContent.ordinal();
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public int getCount() {
            return contentItems.size();
        }

        public ArrayList<ContentEntry> getContentItems() {
            return contentItems;
        }

        public void addContentItem(ContentEntry entry) {
            contentItems.add(entry);
        }

        /**
         * Inserts at index, which must lie between 0 and the current size; if the group then
         * exceeds four entries the last one is removed and returned so the caller can push it into
         * the next group. For example, inserting x at 1 into [a,b,c,d] leaves [a,x,b,c] and
         * returns d; if the entry fits, null is returned.
         */
        public ContentEntry insertContentItem(int index, ContentEntry entry) {
            contentItems.add(index, entry);
            if (contentItems.size() <= 4)
                return null;
            return contentItems.remove(contentItems.size() - 1);
        }
    }

    /**
     * Day separator row; the title is formatted on first use and cached until clearCachedTitle,
     * which refreshHeaders calls on every cached header.
     */
    public static class DateHeaderItem implements ListItem {

        long timestamp;
        String cachedTitle;

        public DateHeaderItem(long timestamp) {
            super();
            this.timestamp = timestamp;
        }

        public void clearCachedTitle() {
            cachedTitle = null;
        }

        @Override
        public int getViewType() {
            return ItemType.GroupHeader.ordinal();
        }

        /**
         * Formats with the default locale and zone current at the first call after the cache was
         * cleared.
         */
        @Override
        public String getTitle() {
            if (cachedTitle == null) {
                cachedTitle = formatDate(timestamp);
            }
            return cachedTitle;
        }

        @Override
        public int getCount() {
            return 0;
        }
    }

    /**
     * Marker row that always sits at index 0 when a folder shows sub-folders; refreshFolderGroups
     * and removeFolderGroup test for it there.
     */
    public static class FolderHeaderItem implements ListItem {

        @Override
        public int getViewType() {
            return ItemType.GroupFolderHeader.ordinal();
        }

        @Override
        @Deprecated
        public String getTitle() {
            return null;
        }

        @Deprecated
        @Override
        public int getCount() {
            return 0;
        }
    }

    /**
     * Row of folder entries; the four-entry limit is held by refreshFolderGroups and
     * rebuildGroups, not by this class.
     */
    public static class FolderGroupItem implements ListItem {

        ArrayList<FolderEntry> folderEntries = new ArrayList<>();

        @Override
        public int getViewType() {
            return ItemType.GroupFolders.ordinal();
        }

        @Override
        @Deprecated
        public String getTitle() {
            return null;
        }

        @Override
        public int getCount() {
            return folderEntries.size();
        }

        public ArrayList<FolderEntry> getFolderEntries() {
            return folderEntries;
        }

        public void addFolderEntry(FolderEntry entry) {
            folderEntries.add(entry);
        }
    }

    /**
     * Single placeholder row used when a folder has no content and no visible sub-folders, or when
     * removeContent leaves fewer than two rows.
     */
    public static class EmptyItem implements ListItem {

        @Override
        public int getViewType() {
            return ItemType.GroupEmpty.ordinal();
        }

        @Override
        @Deprecated
        public String getTitle() {
            return null;
        }

        @Deprecated
        @Override
        public int getCount() {
            return 0;
        }
    }

    /**
     * Null until onCreate runs.
     */
    static TimeLockApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public boolean isSettingsEnabled() {
        return true;
    }

    @Override
    public SettingsStore createSettingsStore() {
        return new AppFeatures(this);
    }

    @Override
    public Hashtable<String, SettingsStore.Setting> getSettings() {
        return optionsTable;
    }

    /**
     * Every settings load is followed by forcing the three default features on, so those keys read
     * as true whatever was stored.
     */
    @Override
    public void applySettings(Hashtable<String, SettingsStore.Setting> settings) {
        optionsTable = settings;
        enableDefaultFeatures();
    }

    protected void enableDefaultFeatures() {
        putSetting(AppFeatures.keys[1], true);
        putSetting(AppFeatures.keys[0], true);
        putSetting(AppFeatures.keys[6], true);
    }

    /**
     * These accessors all use the private "setting" preferences file; reads fall back to false for
     * self-destruction and true for the sound flags, and writes commit synchronously, ignoring the
     * returned success flag.
     */
    public boolean isSelfDestructionActive() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("self_destruction_activate", false);
    }

    public boolean isSoundIndicatorActive() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_indicator_activate", true);
    }

    public boolean isSoundSafeActive() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_safe_activate", true);
    }

    public boolean isSoundDeletionActive() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_deletion_activate", true);
    }

    public boolean isSoundDestructionActive() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_destruction_activate", true);
    }

    public void setSelfDestructionMethod(int method) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("self_destruction_method", method).commit();
    }

    public void setSelfDestructionActive(boolean b) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("self_destruction_activate", b).commit();
    }

    public void setSoundIndicatorActive(boolean b) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("sound_indicator_activate", b).commit();
    }

    public void setSoundSafeActive(boolean b) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("sound_safe_activate", b).commit();
    }

    public void setSoundDeletionActive(boolean b) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("sound_deletion_activate", b).commit();
    }

    public void setSoundDestructionActive(boolean b) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("sound_destruction_activate", b).commit();
    }

    public void setLockOptionIndex(int index) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putInt("lock_option_index", index).commit();
    }

    /**
     * Returns 4 when no lock option has been stored yet.
     */
    public int getLockOptionIndex() {
        return getSharedPreferences("setting", MODE_PRIVATE).getInt("lock_option_index", 4);
    }

    public boolean isSecuredFolderVisible() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("secured_folder_visible", true);
    }

    public void setSecuredFolderVisible(boolean value) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("secured_folder_visible", value).commit();
    }

    public boolean isSecuredFolderPassword() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("secured_folder_password", false);
    }

    public void setSecuredFolderPassword(boolean value) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("secured_folder_password", value).commit();
    }

    public boolean isSpyCameraActivated() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("spy_camera_activated", false);
    }

    public void setSpyCameraActivated(boolean value) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("spy_camera_activated", value).commit();
    }

    public boolean isNotesFolderVisible() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("notes_folder_visible", true);
    }

    public void setNotesFolderVisible(boolean value) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("notes_folder_visible", value).commit();
    }

    public boolean isStoreExternalEnabled() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("store_external_enable", false);
    }

    public void setStoreExternalEnabled(boolean value) {
        getSharedPreferences("setting", MODE_PRIVATE).edit().putBoolean("store_external_enable", value).commit();
    }

    /**
     * Turns on the features at keys[2] and keys[4], persists the settings, and only then records
     * the current time under security_purchase_date.
     */
    public void purchaseSecurityPack() {
        putSetting(AppFeatures.keys[2], true);
        putSetting(AppFeatures.keys[4], true);
        Log.d("meobudebug", "settings: " + getBooleanSetting(AppFeatures.keys[2]) + " " + getBooleanSetting(AppFeatures.keys[4]));
        saveSettings();
        getSharedPreferences("setting", MODE_PRIVATE).edit().putLong("security_purchase_date", System.currentTimeMillis()).commit();
    }

    public void purchaseNotePack() {
        putSetting(AppFeatures.keys[3], true);
        Log.d("meobudebug", "settings: " + getBooleanSetting(AppFeatures.keys[3]));
        saveSettings();
        getSharedPreferences("setting", MODE_PRIVATE).edit().putLong("note_purchase_date", System.currentTimeMillis()).commit();
    }

    /**
     * Same pattern as the other packs for the feature at keys[5], without a log line.
     */
    public void purchaseIfilePack() {
        putSetting(AppFeatures.keys[5], true);
        saveSettings();
        getSharedPreferences("setting", MODE_PRIVATE).edit().putLong("ifile_purchase_date", System.currentTimeMillis()).commit();
    }

    /**
     * Recomputes the key only when the pair differs from the previous call, so repeated calls with
     * the same time reuse the cached hash.
     */
    public static void updateTimeKey(int hour, int minute) {
        if (lastHour != hour || lastMinute != minute){
            lastHour   = hour;
            lastMinute = minute;
            timeKey    = computeTimeKey(hour, minute);
        }
    }
    
    /**
     * Formats the pair as zero-padded "HH:MM" (9 and 5 give "09:05"; -1 and -1 give "-1:-1"),
     * hashes it twice with CryptoUtils.sha256Hex and keeps the first 32 characters; any exception
     * is swallowed and null is returned.
     */
    public static String computeTimeKey(int hour, int minute){
        String hashpass = null;
        
        try {
            String s = String.format("%02d:%02d", hour, minute);
            hashpass = CryptoUtils.sha256Hex(CryptoUtils.sha256Hex(s)).substring(0, 32);
        } catch (Exception exception) {
        }
        
        return hashpass;
    }

    public static String getTimeKey() {
        return timeKey;
    }
    
    /**
     * Sets the key without touching lastHour and lastMinute, so a later updateTimeKey with the
     * same pair as before keeps this value instead of recomputing.
     */
    public static void setTimeKey(String passwd) {
        timeKey = passwd;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Stores the fields and refreshes the static key in one step, so getTimeKey always matches the
     * time set last through this path.
     */
    public void setTime(int hour, int minute, String label) {
        this.hour = hour;
        this.minute = minute;
        this.timeLabel = label;
        updateTimeKey(hour, minute);
    }

    /**
     * Builds and persists the passcode through ClockActivity before updating the in-memory time,
     * using the passcode string as the label.
     */
    public void saveClockTime(int hour, final int minute) {
        String time = ClockActivity.buildPasscode(hour, minute);
        ClockActivity.savePasscode(TimeLockApplication.this, time);
        setTime(hour, minute, time);
    }

    /**
     * Uses -1 as the cleared marker; updateTimeKey(-1,-1) then stores the hash of "-1:-1" unless
     * that pair was already the last one, so the key does not become null.
     */
    public void clearTime() {
        hour = minute = -1;
        timeLabel = null;
        updateTimeKey(-1, -1);
    }

    @Override
    public boolean isSoundEnabled() {
        return true;
    }

    /**
     * Returned without copying, so callers index into this order and any write to the returned
     * array changes it here.
     */
    private final int[] soundResIds = {
            R.raw.click,
            R.raw.wrongpass,
            R.raw.selfdestruction,
            R.raw.open,
            R.raw.delete,
            R.raw.close
    };

    @Override
    public int[] getSoundResIds() {
        return soundResIds;
    }

    @Override
    public boolean isImageLoaderEnabled() {
        return true;
    }

    @Override
    public boolean hasCustomDownloader() {
        return true;
    }

    @Override
    public boolean isMemoryCacheEnabled() {
        return true;
    }

    /**
     * Image loads go through EncryptedImageDownloader, bound to the application context rather
     * than an activity.
     */
    @Override
    public BaseImageDownloader createCustomDownloader() {
        return new EncryptedImageDownloader(getApplicationContext());
    }

    /**
     * Writes to a separate preferences file from the "setting" one used elsewhere.
     */
    public void markGuideSeen() {
        getSharedPreferences("helloworld", MODE_PRIVATE).edit().putBoolean("guide", false).commit();
    }

    @Override
    public boolean isLanguageEnabled() {
        return true;
    }

    /**
     * Maps a language index to a Locale; 0 and any index not listed give null. The cases are
     * written out of numeric order: 5 is Brazilian Portuguese and 6 is Italian.
     */
    @Override
    public Locale getLocaleForIndex(int index) {
        Locale loc = null;
        switch (index) {
            case 1:
                loc = Locale.ENGLISH;
                break;
            case 2:
                loc = new Locale("es");
                break;
            case 3:
                loc = Locale.FRENCH;
                break;
            case 4:
                loc = Locale.GERMAN;
                break;
            case 6:
                loc = Locale.ITALIAN;
                break;
            case 5:
                loc = new Locale("pt", "BR");
                break;
            case 7:
                loc = Locale.SIMPLIFIED_CHINESE;
                break;
        }
        return loc;
    }


    /**
     * Walks every cached folder's rows and clears the cached date titles so they are reformatted
     * on next display; folders whose labels are still null are skipped.
     */
    public void refreshHeaders() {
        Enumeration<FolderDetail> folders = folderTable().elements();

        while (folders.hasMoreElements()) {

            FolderDetail folder = folders.nextElement();

            if (folder != null && folder.getLabels() != null) {

                for (int index = 0; index < folder.getLabels().size(); index++) {
                    ListItem item = folder.getLabels().get(index);

                    if (item instanceof DateHeaderItem) {
                        ((DateHeaderItem) item).clearCachedTitle();
                    }
                }
            }
        }
    }

    /**
     * Drops the cache first, then empties each store in its own try block so a failure in one
     * store does not stop the others.
     */
    public void cleanAll(ContentsDao contentsDao, FoldersDao foldersDao,
                         NoteStore noteStore, VoiceMemoStore voiceMemoStore) {

        ContentItem media;

        // With the table null, the next folderTable() call starts empty and loadFolders reloads
        // from the now-empty store.
        folders = null;

        try {
            foldersDao.deleteAll();
        } catch (Exception e) {
        }

        try {
            // The rows are read before deleteAll because their file paths are needed afterwards; a
            // mismatch between the deleted and read counts is only logged.
            ArrayList<ContentItem> items = contentsDao.queryRange(0, Integer.MAX_VALUE);

            int deleted = contentsDao.deleteAll();
            if (deleted != items.size()) {
                Log.e("meobuerror", "TimeLockApplication.cleanAll(TimeLockContentsDataSource)#Cleaned not clear! " + deleted + "/" + items.size());
            }
            for (int i =0; i < items.size();i++){
                media = items.get(i);
                try {
                    // Each file delete has its own try, so a null path (new File(null) throws
                    // NullPointerException) only skips that one file.
                    new File(media.getFilePath()).delete();
                } catch (Exception e) {
                }
                
                try {
                    new File(media.getDecryptedPath()).delete();
                } catch (Exception e) {
                }
                
                try {
                    new File(media.getThumbnail()).delete();
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
        }

        try {
            noteStore.deleteAll();
        } catch (Exception e) {
        }

        try {
            // Voice memos follow the same read-then-delete order; for each memo the file at
            // getPath and the file named by getTitle are deleted.
            ArrayList<VoiceMemo> memos = voiceMemoStore.listVoiceMemos(0, Integer.MAX_VALUE);
            int deleted = voiceMemoStore.deleteAll();
            if (deleted != memos.size()) {
                Log.e("meobuerror", "TimeLockApplication.cleanAll(TimeLockVoicesDataSource)#Cleaned not clear! " + deleted + "/" + memos.size());
            }
            for (int i = 0; i < memos.size(); i++) {
                VoiceMemo voiceMemo = memos.get(i);
                try {
                    new File(voiceMemo.getPath()).delete();
                } catch (Exception ex) {

                }
                try {
                    new File(voiceMemo.getTitle()).delete();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a ContentItem from the paths, assigns the folder and inserts it through the DAO, then
     * updates whichever of the three caches were passed in; null caches are skipped.
     */
    private static void storeContent(String[] paths, int contentType, final ContentsDao contentsDao, long timestamp,
                                     int folderId, final ArrayList<ListItem> labels,
                                     final Hashtable<Integer, ContentRecord> itemsById,
                                     final ArrayList<ContentRecord> items) {
        ContentRecord record = buildContent(paths, contentType, timestamp);

        if (record instanceof ContentItem) {
            final ContentItem item = (ContentItem) record;

            item.setFolder(folderId);
            contentsDao.insert(item);

            if (itemsById != null) {
                // The id map is keyed by getId, which is read only after the DAO insert.
                itemsById.put(record.getId(), record);
            }

            if (items != null) {
                if (items.isEmpty()) {
                    items.add(item);
                } else {
                    int k;

                    // Skips every item strictly newer than the new one, so the list stays newest
                    // first and ties go in front. With timestamps [50,40,30], a new 40 stops at
                    // k=1 and gives [50,new40,40,30].
                    for (k = 0; k < items.size() && items.get(k).getTimestamp() > item.getTimestamp(); k++)
                        ;

                    if (k >= items.size())
                        items.add(item);
                    else
                        items.add(k, item);
                }
            }

            // The rows are patched in place rather than rebuilt, so the folder screen keeps its
            // current structure.
            if (labels != null) {
                insertContent(record, labels);
            }
        } else {
            Log.e("meobuerror", "###Storing data FAIL, unsupported class.");
        }
    }

    /**
     * Renames in the DAO first, then on the cached detail, then on the matching Folder in the
     * parent's sub-folder list, which is what rebuildGroups turns into rows. Any exception, such
     * as an id or parent missing from the table, is swallowed after the DAO rename has already
     * happened.
     */
    public void renameFolder(String newName, int id, int parentId, FoldersDao dao) {
        try {
            dao.rename(newName, id);
            folderTable().get(id).setName(newName);
            ArrayList<Folder> siblings = folderTable().get(parentId).getSubFolders();
            for (Folder f : siblings) {
                if (f != null) {
                    if (f.getId() == id) {
                        f.setName(newName);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ignored while adding is true. The parent must already be in the table; the new folder is
     * inserted through the DAO, appended to the parent's sub-folders, registered under its id and
     * added to the parent's rows.
     */
    public void addFolder(String folderName, int parent, FoldersDao foldersDao) {

        if (!adding) {
            adding = true;

            Folder dir = new Folder();
            dir.setFolder(parent);
            dir.setName(folderName);

            foldersDao.insert(dir);
            folderTable().get(parent).getSubFolders().add(dir);
            FolderDetail detail = FolderDetail.fromFolder(dir);
            folderTable().put(detail.getId(), detail);
            refreshFolderGroups(detail);
            adding = false;
        }
    }

    /**
     * Does nothing for an id that is not cached.
     */
    private void refreshFolder(int folderId) {
        if (folderTable().containsKey(folderId)) {
            FolderDetail folderDetail = folderTable().get(folderId);
            refreshFolderGroups(folderDetail);
        }
    }

    /**
     * Adds one folder entry to its parent's cached rows and stamps the parent's timestamp; if the
     * parent's rows are still null nothing is added, since rebuildGroups will include the folder
     * later.
     */
    private void refreshFolderGroups(FolderDetail folderDetail) {
        if (folderTable().containsKey(folderDetail.getFolder())) {
            FolderDetail parent = folderTable().get(folderDetail.getFolder());
            parent.timestamp = System.currentTimeMillis();

            ArrayList<ListItem> items = parent.getLabels();

            if (items != null) {
                // Zero or one row means nothing or only an EmptyItem, so the rows are replaced
                // with a folder header and a single group.
                if (items.size() <= 1) {
                    items.clear();
                    addFolderGroup(0, folderDetail, items);
                } else if (items.get(0) instanceof FolderHeaderItem) {
                    int k = 1;

                    // For [FH, FG, FG, DH, CG] the scan stops at k=3 and steps back to 2; when
                    // every row after the header is a folder group, k runs to the size and is set
                    // to the last index.
                    while (k < items.size() && items.get(k) instanceof FolderGroupItem) {
                        k++;
                    }

                    // k now points at the last folder group
                    if (k >= items.size()) {
                        k = items.size() - 1;
                    } else {
                        k--;
                    }

                    FolderGroupItem group = (FolderGroupItem) items.get(k);
                    FolderListItem entry = new FolderListItem(folderDetail);

                    // A full group gets a new one-entry group directly after it, ahead of any date
                    // rows.
                    if (group.getCount() >= 4) {
                        group = new FolderGroupItem();
                        group.addFolderEntry(entry);
                        items.add(k + 1, group);
                    } else {
                        group.addFolderEntry(entry);
                    }

                } else {
                    // Rows that hold only content get a folder header and group placed in front of
                    // them.
                    addFolderGroup(0, folderDetail, items);
                }

                adding = false;
            }
        }
    }

    /**
     * Reloads from the store when the id is not cached; the folder must then exist, otherwise the
     * get below returns null. The parent folder's timestamp is stamped before the content is
     * stored.
     */
    public void storeItem(String[] paths, int contentType,
                          final ContentsDao dao, FoldersDao foldersDao,
                          long timestamp, int folderId) {

        if (!folderTable().containsKey(folderId)) {
            loadFoldersFromStore(dao, foldersDao);
        }

        FolderDetail folderDetail = folderTable().get(folderId);
        folderDetail.timestamp = System.currentTimeMillis();

        storeContent(paths, contentType, dao, timestamp,
                folderId, folderDetail.getLabels(),
                folderDetail.getItemsById(), folderDetail.getItems());
    }

    /**
     * The paths array needs at least two elements: index 0 is the media file and index 1 the
     * thumbnail.
     */
    private static ContentRecord buildContent(String[] paths, int contentType, long timestamp) {
        ContentItem item = new ContentItem();
        item.setDate(timestamp);
        item.setPath(paths[0]);
        item.setThumbnail(paths[1]);
        item.setType(contentType);
        return item;
    }

    private static ContentEntry wrapItem(ContentRecord record) {
        return new MediaItemWrapper(record);
    }

    private static int findGroupIndex(ContentRecord record, ArrayList<ListItem> items) {
        return findGroupIndexWithin(record, items, false);
    }

    /**
     * Scans each date header and compares the day of the first entry in the group right after it
     * with the record's day. It returns the header index on a match or, when defaultToFirst is
     * set, at the first header whose day is earlier than the record's, and returns -1 otherwise.
     * It relies on every header being followed by a non-empty ContentGroupItem.
     */
    private static int findGroupIndexWithin(ContentRecord record, ArrayList<ListItem> items, boolean defaultToFirst) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof DateHeaderItem) {
                ContentGroupItem gItem = (ContentGroupItem) items.get(i + 1);

                int dd = compareDays(gItem.getContentItems().get(0).getTimestamp(),
                        record.getTimestamp());

                if (dd == 0 || (dd < 0 && defaultToFirst))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Removes one record from a folder's rows by id and keeps each day's groups packed four to a
     * row. Fewer than two rows, or no header for the record's day, means nothing is done.
     */
    private static void removeContent(ContentRecord item, ArrayList<ListItem> labels) {
        if (labels == null || labels.size() < 2) {
            return;
        }

        int headerIndex = findGroupIndex(item, labels);
        if (headerIndex < 0) {
            return;
        }

        int groupIndex = -1;
        int position = -1;

        // look for the entry among the groups of this day
        for (int k = headerIndex + 1; k < labels.size() && !(labels.get(k) instanceof DateHeaderItem); k++) {
            ContentGroupItem group = (ContentGroupItem) labels.get(k);

            for (int p = 0; p < group.getCount(); p++) {
                if (((MediaItemWrapper) group.getContentItems().get(p)).media.getId() == item.getId()) {
                    groupIndex = k;
                    position = p;
                    break;
                }
            }

            if (groupIndex >= 0) {
                break;
            }
        }

        if (groupIndex >= 0 && position >= 0) {
            ArrayList<ContentEntry> entries = ((ContentGroupItem) labels.get(groupIndex)).getContentItems();
            entries.remove(position);

            // pull the first entry of every following group of the day one group back
            for (int k = groupIndex + 1; k < labels.size() && !(labels.get(k) instanceof DateHeaderItem); k++) {
                ContentGroupItem next = (ContentGroupItem) labels.get(k);
                entries.add(next.getContentItems().remove(0));
                entries = next.getContentItems();
                groupIndex = k;
            }

            // Only the last group of the day can end up empty after the shift. If that empty group
            // was directly after the header, the day had no other group and its header goes too;
            // if fewer than two rows remain, the list becomes a single EmptyItem.
            if (entries.isEmpty()) {
                labels.remove(groupIndex);

                if (labels.size() < 2) {
                    labels.clear();
                    labels.add(new EmptyItem());
                } else if (groupIndex == headerIndex + 1) {
                    labels.remove(headerIndex);
                }
            }
        }
    }

    /**
     * Places one record into a folder's rows, newest day first and newest entry first within a
     * day. Zero or one row is replaced by a new header and group.
     */
    private static void insertContent(ContentRecord record, ArrayList<ListItem> labels) {
        if (labels == null) {
            return;
        }

        if (labels.size() <= 1) {
            labels.clear();
            appendDateGroup(record, labels);
            return;
        }

        int headerIndex = -1;
        int olderHeaderIndex = -1;

        // days are ordered newest first
        for (int k = 0; k < labels.size(); k++) {
            if (labels.get(k) instanceof DateHeaderItem) {
                // Assumes a non-empty content group right after every header; stops at the same
                // day, or at the first older day, which is where a new day would be inserted.
                int dd = compareDays(((ContentGroupItem) labels.get(k + 1)).getContentItems().get(0).getTimestamp(),
                        record.getTimestamp());

                if (dd == 0) {
                    headerIndex = k;
                    break;
                }
                if (dd < 0) {
                    olderHeaderIndex = k;
                    break;
                }
            }
        }

        if (headerIndex >= 0) {
            int groupIndex = headerIndex + 1;
            int targetGroup = -1;
            int position = -1;
            int newGroupIndex = -1;

            if (groupIndex < labels.size()) {
                ListItem next = labels.get(groupIndex);

                if (!(next instanceof DateHeaderItem)) {
                    ContentGroupItem group = (ContentGroupItem) next;

                    // Only the first group of the day is examined: the record goes before its
                    // first entry with an equal or earlier timestamp, so ties go in front.
                    for (int p = 0; p < group.getContentItems().size(); p++) {
                        if (group.getContentItems().get(p).getTimestamp() <= record.getTimestamp()) {
                            targetGroup = groupIndex;
                            position = p;
                            break;
                        }
                    }

                    // The record is older than everything in that first group, so it is appended
                    // there if the group has room, otherwise it gets a new one-entry group right
                    // after it.
                    if (targetGroup < 0) {
                        if (group.getContentItems().size() < 4) {
                            targetGroup = groupIndex;
                            position = group.getContentItems().size();
                        } else {
                            newGroupIndex = groupIndex + 1;
                        }
                    }
                } else {
                    // A header followed directly by another header gets the new group in between.
                    newGroupIndex = groupIndex;
                }
            }

            if (targetGroup >= 0 && position >= 0) {
                ContentEntry overflow = wrapItem(record);

                // insert and push the overflowing last entry into the following groups
                for (; overflow != null && targetGroup < labels.size() && labels.get(targetGroup) instanceof ContentGroupItem; targetGroup++) {
                    overflow = ((ContentGroupItem) labels.get(targetGroup)).insertContentItem(position, overflow);
                    position = 0;
                }

                if (overflow != null) {
                    ContentGroupItem group = new ContentGroupItem();
                    group.addContentItem(overflow);

                    if (targetGroup >= labels.size()) {
                        labels.add(group);
                    } else {
                        labels.add(targetGroup, group);
                    }
                }
                return;
            }

            ContentGroupItem group = new ContentGroupItem();
            group.addContentItem(wrapItem(record));

            if (newGroupIndex < 0) {
                labels.add(group);
            } else {
                labels.add(newGroupIndex, group);
            }
            return;
        }

        // No same or older day was found, so the record is older than every shown day and its
        // header and group are appended at the end.
        if (olderHeaderIndex < 0) {
            insertDateGroup(-1, record, labels);
            return;
        }

        insertDateGroup(olderHeaderIndex, record, labels);
    }

    /**
     * Both rows are added at the same offset, header last, so the header ends up first; an offset
     * out of range appends them. FolderDetail is accepted here as a Folder, and the group is
     * returned so the caller can fill it.
     */
    private static FolderGroupItem addFolderGroup(int offset, Folder detail, ArrayList<ListItem> items) {
        FolderHeaderItem header = new FolderHeaderItem();
        FolderGroupItem group = new FolderGroupItem();
        group.addFolderEntry(new FolderListItem(detail));

        if (offset >= 0 && offset <= items.size()) {
            items.add(offset, group);
            items.add(offset, header);
        } else {
            items.add(header);
            items.add(group);
        }
        return group;
    }

    private static ContentGroupItem appendDateGroup(ContentRecord record, ArrayList<ListItem> items) {
        return insertDateGroup(-1, record, items);
    }

    /**
     * Same placement rule as addFolderGroup; an offset of -1 appends, and the header takes the
     * record's timestamp.
     */
    private static ContentGroupItem insertDateGroup(int offset, ContentRecord record, ArrayList<ListItem> items) {
        DateHeaderItem header = new DateHeaderItem(record.getTimestamp());
        ContentGroupItem group = new ContentGroupItem();
        group.addContentItem(new MediaItemWrapper(record));

        if (offset >= 0 && offset <= items.size()) {
            items.add(offset, group);
            items.add(offset, header);
        } else {
            items.add(header);
            items.add(group);
        }
        return group;
    }

    /**
     * Non-ContentItem records are logged and ignored, and an uncached folder id means nothing is
     * deleted, not even in the DAO. Otherwise the encrypted file and thumbnail are deleted, then
     * the DAO row, then the item is removed from the list (by equals) and the id map, and the rows
     * are patched; the decrypted copy is left in place.
     */
    public void deleteContent(ContentRecord item, final ContentsDao dao, int folderId) {
        if (!(item instanceof ContentItem)) {
            Log.e("meobuerror", "###Delete data FAIL, unsupported class.");
            return;
        } else {

            if (folderTable().containsKey(folderId)) {
                FolderDetail folderDetail = folderTable().get(folderId);
                // Makes the next refreshFolderContents report a change even when the rows are
                // cached.
                firstLoad = true;
                new File(item.getFilePath()).delete();
                new File(item.getThumbnail()).delete();

                dao.delete((ContentItem) item);
                folderDetail.getItems().remove(item);
                folderDetail.getItemsById().remove(item.getId());
                folderDetail.timestamp = System.currentTimeMillis();

                removeContent(item, folderDetail.getLabels());
            }
        }
    }

    /**
     * Showing re-adds the folder's entry to its parent's rows and hiding removes it; neither
     * changes the DAO.
     */
    public void setFolderShown(int folderId, boolean show) {
        if (show) {

            refreshFolder(folderId);
        } else {
            removeFolderGroup(folderId);
        }
    }

    /**
     * Removes a cached folder, every cached descendant and all their content. Id 0 (the root) is
     * excluded by the check below.
     */
    public void removeFolder(int folderId, FoldersDao foldersDao, ContentsDao contentsDao) {

        Log.d("meobudebug", "removeFolder: " + folderId);

        if (folderId > 0 && folderTable().containsKey(folderId)) {
            ArrayList<ContentRecord> data = new ArrayList<>();
            ArrayList<FolderDetail> folderList = new ArrayList<>();
            folderList.add(folderTable().get(folderId));

            // The list grows while it is walked, giving a breadth-first collection of descendants;
            // only sub-folders present in the table are followed, and ones already collected are
            // skipped so a loop in the parent links cannot repeat forever.
            for (int i = 0; i < folderList.size(); i++) {
                FolderDetail folder = folderList.get(i);

                for (Folder detail : folder.getSubFolders()) {
                    if (!folderTable().containsKey(detail.getId())) {
                        continue;
                    }

                    FolderDetail detailObject = folderTable().get(detail.getId());
                    boolean found = false;

                    for( FolderDetail f : folderList) {
                        if (f.getId() == detailObject.getId()) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        Log.d("meobuerror", "not linux, shouldn't come here!");
                        continue;
                    }
                    folderList.add(detailObject);
                }
                data.addAll(folder.getItems());
            }

            Log.d("meobudebug", "folders:" + folderList.size() + "     contents:" + data.size());

            ArrayList<ContentItem> deleteItems = new ArrayList<>();

            for (ContentRecord item : data) {
                if (item instanceof ContentItem) {
                    deleteItems.add(((ContentItem) item));
                }
            }

            // Content rows are deleted before their files and before the folder rows; each file
            // delete has its own try so one bad path does not stop the rest.
            contentsDao.deleteList(deleteItems);

            for (ContentItem item : deleteItems) {
                try {
                    new File(item.getFilePath()).delete();
                } catch (Exception e) {

                }
                try {
                    new File(item.getDecryptedPath()).delete();
                } catch (Exception e) {
                }
                try {
                    new File(item.getThumbnail()).delete();
                } catch (Exception e) {
                }
            }

            foldersDao.deleteList(new ArrayList<Folder>(folderList));

            // Must run before the table entries are dropped, because removeFolderGroup looks up
            // both the folder and its parent in the table.
            removeFolderGroup(folderId);

            // forget the removed folders, so a rebuilt parent no longer lists them
            if (folderTable().containsKey(folderList.get(0).getFolder())) {
                ArrayList<Folder> siblings = folderTable().get(folderList.get(0).getFolder()).getSubFolders();
                for (int i = siblings.size() - 1; i >= 0; i--) {
                    if (siblings.get(i).getId() == folderId) {
                        siblings.remove(i);
                    }
                }
            }
            for (FolderDetail removed : folderList) {
                folderTable().remove(removed.getId());
            }
        }
    }

    /**
     * Removes a folder's entry from its parent's rows, which must be built and must start with a
     * folder header, and then packs the later folder groups.
     */
    private void removeFolderGroup(int folderId) {
        if (folderTable().containsKey(folderId) && folderTable().containsKey(folderTable().get(folderId).getFolder())) {

            FolderDetail parent = folderTable().get(folderTable().get(folderId).getFolder());
            parent.timestamp = System.currentTimeMillis();

            ArrayList<ListItem> data = parent.getLabels();

            if (data != null && data.get(0) instanceof FolderHeaderItem) {
                int k = 1;
                FolderGroupItem current = null;

                while (k < data.size() && data.get(k) instanceof FolderGroupItem) {
                    FolderGroupItem folders = (FolderGroupItem) data.get(k);

                    // Groups before the one holding the entry are left as they are; the matching
                    // group loses the entry, and each later group hands its first entry back to
                    // the previous one.
                    if (current == null) {
                        boolean removed = false;

                        for (int index = 0; index < folders.getFolderEntries().size(); index++) {
                            if (folders.getFolderEntries().get(index).getFolderId() == folderId) {
                                folders.folderEntries.remove(index);
                                removed = true;
                                break;
                            }
                        }

                        // Not found here, so current stays null and the next group is searched
                        // too; if the entry is never found nothing changes.
                        if (!removed) {
                            folders = null;
                        }
                    } else {
                        // shift one entry back to fill the gap
                        current.addFolderEntry(folders.folderEntries.remove(0));
                    }

                    k++;
                    current = folders;
                }

                // Only the last group walked can be empty. For [FH,[A,B,C,D],[E],DH] with B
                // removed, the result is [A,C,D,E] plus an empty group at index 2, which is
                // removed; with k==2 it was the only group, so the header goes as well.
                if (current != null && current.getCount() <= 0) {
                    if (k == 2) {
                        data.remove(1);
                        data.remove(0);
                    } else {
                        data.remove(k - 1);
                    }
                }
            }
        }
    }

    /**
     * These three getters return the same live table, not a copy, so changes through any of them
     * change the cache.
     */
    public Hashtable<Integer, FolderDetail> getFolders() {
        return folderTable();
    }

    public Hashtable<Integer, FolderDetail> getFolderSnapshot() {
        return folderTable();
    }

    public Hashtable<Integer, FolderDetail> getFolderCache() {
        return folderTable();
    }

    private Hashtable<Integer, FolderDetail> folderTable() {
        if (folders == null) {
            folders = new Hashtable<>();
        }
        return folders;
    }

    /**
     * Clears the image loader's memory cache, deletes each cached item's decrypted file and nulls
     * its path, then drops the table; encrypted files and thumbnails stay.
     */
    public void clearAllContent() {
        ImageLoader.getInstance().clearMemoryCache();

        Enumeration<FolderDetail> details = folderTable().elements();

        while (details.hasMoreElements()) {
            for (ContentRecord item : details.nextElement().getItems()) {
                if (item.getDecryptedPath() != null) {
                    new File(item.getDecryptedPath()).delete();
                    item.setDecryptedPath(null);
                }
            }
        }

        folders = null;
    }

    /**
     * Returns null for an uncached id; getFolderById below behaves the same.
     */
    public FolderDetail getFolder(int folderId) {
        return folderTable().containsKey(folderId) ? folderTable().get(folderId) : null;
    }

    /**
     * Returns the live item list of a cached folder, or a new empty list.
     */
    public ArrayList<ContentRecord> getContents(int folderId) {
        return folderTable().containsKey(folderId) ? folderTable().get(folderId).getItems() : new ArrayList<ContentRecord>();
    }

    /**
     * Loads only into an empty table, so after the first load the cache is trusted until it is
     * dropped.
     */
    public void loadFolders(ContentsDao contentsDao, FoldersDao foldersDao) {
        if (isFoldersEmpty()) {
            loadFoldersFromStore(contentsDao, foldersDao);
        }
    }

    private boolean isFoldersEmpty() {
        return folderTable().isEmpty();
    }

    /**
     * Reads every row from both DAOs; a null DAO counts as an empty store.
     */
    private void loadFoldersFromStore(final ContentsDao contentsDao, final FoldersDao foldersDao) {
        buildFolderTree(foldersDao != null ? foldersDao.queryRange(0, Integer.MAX_VALUE) : new ArrayList<Folder>(),
                contentsDao != null ? contentsDao.queryRange(0, Integer.MAX_VALUE) : new ArrayList<ContentItem>(),
                folderTable(), TimeLockApplication.this);
    }

    /**
     * The fixed folders use ids counted down from Integer.MAX_VALUE, parented to root 0 and named
     * from string resources; rebuildGroups filters root's sub-folders by these ids.
     */
    private static FolderDetail createSecuredFolder(Context context) {
        FolderDetail folder = new FolderDetail();
        folder.setId(Integer.MAX_VALUE);
        folder.setName(context.getString(R.string.safe_folder_secured_title));
        folder.setFolder(0);
        return folder;
    }

    /**
     * Root has id 0 and is its own parent. The five fixed folders are added in this order, which
     * is the order they take in root's folder groups.
     */
    private static void populateDefaultFolders(Hashtable<Integer, FolderDetail> map, Context context) {
        FolderDetail base = new FolderDetail();
        base.setId(0);
        base.setName("root");
        base.setFolder(0);
        map.put(base.getId(), base);

        FolderDetail securedFolder = createSecuredFolder(context);
        map.put(securedFolder.getId(), securedFolder);
        base.getSubFolders().add(securedFolder);

        FolderDetail folder = new FolderDetail();
        folder.setId(Integer.MAX_VALUE - 1);
        folder.setName(context.getString(R.string.note_screen_title));
        folder.setFolder(0);
        map.put(folder.getId(), folder);
        base.getSubFolders().add(folder);

        folder = new FolderDetail();
        folder.setId(Integer.MAX_VALUE - 5);
        folder.setName(context.getString(R.string.safe_folder_spy_title));
        folder.setFolder(0);
        map.put(folder.getId(), folder);
        base.getSubFolders().add(folder);

        folder = new FolderDetail();
        folder.setId(Integer.MAX_VALUE - 2);
        folder.setName(context.getString(R.string.folder_voice_title));
        folder.setFolder(0);
        map.put(folder.getId(), folder);
        base.getSubFolders().add(folder);

        folder = new FolderDetail();
        folder.setId(Integer.MAX_VALUE - 3);
        folder.setName(context.getString(R.string.attachment_folder));
        folder.setFolder(0);
        map.put(folder.getId(), folder);
        base.getSubFolders().add(folder);
    }

    /**
     * Walks back from the end past entries strictly older than the new one, keeping the list
     * newest first with ties placed after existing entries. [50,40,30] with a new 40 stops at i=1
     * and inserts at 2, giving [50,40,new40,30]; rows that arrive newest first cost one comparison
     * each.
     */
    private static void insertSorted(ArrayList<ContentRecord> list, ContentRecord item) {
        int i;

        for (i = list.size() - 1; i >= 0 && list.get(i).getTimestamp() < item.getTimestamp(); i--)
            ;

        list.add(i + 1, item);
    }

    /**
     * Adds the fixed folders first, so stored rows with those ids only update their parent and
     * name. Unknown parents get a placeholder with just an id, and the stored Folder, not the
     * detail, is linked into its parent's sub-folders. Items are then filed by folder id, again
     * with placeholders for unknown ids, and keyed by getIdValue.
     */
    private static void buildFolderTree(ArrayList<Folder> folders, ArrayList<ContentItem> items,
                                        Hashtable<Integer, FolderDetail> data, Context context) {

        populateDefaultFolders(data, context);

        for (Folder folder : folders) {
            if (data.containsKey(folder.getId())) {
                FolderDetail item = data.get(folder.getId());
                item.setFolder(folder.getFolder());
                item.setName(folder.getName());
            } else {
                FolderDetail newFolder = FolderDetail.fromFolder(folder);
                data.put(newFolder.getId(), newFolder);
            }

            if (!data.containsKey(folder.getFolder())) {
                FolderDetail parent = new FolderDetail();
                parent.setId(folder.getFolder());
                data.put(parent.getId(), parent);
            }

            data.get(folder.getFolder()).getSubFolders().add(folder);
        }

        FolderDetail target;

        for (ContentItem item : items) {
            if (!data.containsKey(item.getFolder())) {
                Log.d("meobudebug", "shouldn't come here. No problem, some items inside [secured folder]");
                target = new FolderDetail();
                target.setId(item.getFolder());
                data.put(target.getId(), target);
            } else {
                target = data.get(item.getFolder());
            }

            target.getItemsById().put(item.getIdValue(), item);
            insertSorted(target.getItems(), item);
        }
    }

    /**
     * Rebuilds a folder's rows from its newest-first items: a new header whenever the day changes,
     * groups of four under it, and the folder header and folder groups inserted in front.
     */
    private static void rebuildGroups(FolderDetail folder, boolean canShowFolders,
                                      boolean isSecuredVisible, boolean isSpyVisible,
                                      boolean isNoteVisible, boolean isVoiceMemoVisible) {

        ArrayList<ListItem> result = new ArrayList<>();
        long lastDate = 0;
        ContentGroupItem current = null;

        for (int i = 0; i < folder.getItems().size(); i++) {
            ContentRecord item = folder.getItems().get(i);

            // The empty check starts the first day; lastDate is the first item of the current day,
            // so six items on one day give a header, [1..4] and [5,6].
            if (result.isEmpty() || !isSameDay(item.getTimestamp(), lastDate)) {
                lastDate = item.getTimestamp();

                DateHeaderItem header = new DateHeaderItem(item.getTimestamp());
                result.add(header);
                current = new ContentGroupItem();
                result.add(current);
            }

            MediaItemWrapper wrapper = new MediaItemWrapper(item);

            if (current.getCount() >= 4) {
                current = new ContentGroupItem();
                current.addContentItem(wrapper);
                result.add(current);
            } else {
                current.addContentItem(wrapper);
            }
        }

        int insertIndex;
        ArrayList<Folder> subFolders;

        if (canShowFolders) {
            // With secured, spy and note all visible the sub-folder list is used as is; otherwise
            // a copy is filtered, dropping each fixed folder whose flag is false, so the stored
            // list is never changed.
            if (isSecuredVisible && isSpyVisible && isNoteVisible) {
                subFolders = folder.getSubFolders();
            } else {
                subFolders = new ArrayList<>(folder.getSubFolders());

                for (int index = 0; index < subFolders.size(); index++) {
                    if(subFolders.get(index).getId() == Integer.MAX_VALUE) {
                        if (!isSecuredVisible) {
                            subFolders.remove(index);
                            // Stepping back after a removal keeps the next element from being
                            // skipped.
                            index--;
                            continue;
                        }
                    }

                    if (subFolders.get(index).getId() == Integer.MAX_VALUE - 5) {
                        if (!isSpyVisible) {
                            subFolders.remove(index);
                            index--;
                            continue;
                        }
                    }

                    if (subFolders.get(index).getId() == Integer.MAX_VALUE - 1) {
                        if (!isNoteVisible) {
                            subFolders.remove(index);
                            index--;
                            continue;
                        }
                    }

                    if (subFolders.get(index).getId() == Integer.MAX_VALUE - 2) {
                        if (!isVoiceMemoVisible) {
                            subFolders.remove(index);
                            index--;
                            continue;
                        }
                    }
                }
            }

            if (!subFolders.isEmpty()) {
                FolderListItem item;
                FolderGroupItem group = null;

                insertIndex = 0;
                group = addFolderGroup(insertIndex, subFolders.get(0), result);
                insertIndex++;

                for (int index = 1; index < subFolders.size(); index++) {
                    item = new FolderListItem(subFolders.get(index));

                    if (group.getCount() >= 4) {
                        group = new FolderGroupItem();
                        group.addFolderEntry(item);
                        // The header sits at 0 and the first group at 1, so each new group goes
                        // right after the previous one and ahead of the date rows; six sub-folders
                        // give [FH, four, two, ...dates].
                        result.add(++insertIndex, group);
                    } else {
                        group.addFolderEntry(item);
                    }
                }
            }
        }

        if (result.isEmpty()) {
            result.add(new EmptyItem());
        }

        folder.setLabels(result);
    }

    /**
     * Returns whether the caller should redraw: the firstLoad value when the rows already exist or
     * the folder is unknown, and true after building new rows. Loads the table first if it is
     * empty.
     */
    public boolean refreshFolderContents(ContentsDao contentsDao, FoldersDao foldersDao, int folderId) {

        boolean updated = firstLoad;

        firstLoad = false;

        loadFolders(contentsDao, foldersDao);

        if (folderTable().containsKey(folderId)) {

            FolderDetail folder = folderTable().get(folderId);

            if (folder.getLabels() != null) {
                return updated;
            }

            folder.timestamp = System.currentTimeMillis();

            // The fixed folders can only be shown in the root (id 0); for any other folder all
            // four flags are false, and the feature at keys[1] decides whether sub-folders are
            // shown at all.
            boolean isSecuredVisible = getBooleanSetting(AppFeatures.keys[2])
                    && folderId == 0 && isSecuredFolderVisible();

            boolean isNoteVisible = getBooleanSetting(AppFeatures.keys[3])
                    && folderId == 0 && isNotesFolderVisible();

            boolean isSpyVisible = getBooleanSetting(AppFeatures.keys[4])
                    && folderId == 0;

            boolean isVoiceMemoVisible = getBooleanSetting(AppFeatures.keys[6])
                    && folderId == 0;

            rebuildGroups(folder, getBooleanSetting(AppFeatures.keys[1]),
                    isSecuredVisible, isSpyVisible, isNoteVisible, isVoiceMemoVisible);

            return true;
        }
        else
            Log.d("meobudebug", "shouldn't come here. don't know why");

        return updated;
    }

    public FolderDetail getFolderById(int folderId) {
        return folderTable().containsKey(folderId) ? folderTable().get(folderId) : null;
    }

    /**
     * Creates the shared group on first use and returns the same instance afterwards.
     */
    public static ContentGroupItem getSharedGroup() {
        if (sharedContentGroup == null) {
            sharedContentGroup = new ContentGroupItem();
        }
        return sharedContentGroup;
    }
}
