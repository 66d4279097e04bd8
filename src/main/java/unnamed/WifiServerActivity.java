/*
 * Runs a local HTTP server over Wi-Fi while the toggle inherited from IfileActivity is on.
 * canToggle checks Wi-Fi before switching on and records the server address. onSwitchedOn and
 * onSwitchedOff start and stop one lazily created server, and suspend or resume the idle timer.
 * The server sends every request to a FallbackHandler. The activity also lazily creates folder,
 * note and voice memo stores, opened and closed along with the base store, and hands its contents
 * store to the base class through getStore.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.http.protocol.HttpRequestHandler;

public class WifiServerActivity extends IfileActivity {
    /**
     * Empty until switching on first passes the checks; after that it holds an http URL made of
     * the local IP address and port 1234.
     */
    private String serverUrl = "";
    private WebServer webServer;
    private ContentsDao contentsDao;
    private FoldersDao foldersDao;
    private NoteStore noteStore;
    private VoiceMemoStore memoStore;

    /**
     * Created on first use, so onSwitchedOn and onSwitchedOff always act on the same server
     * instance.
     */
    private WebServer getWebServer() {
        if (this.webServer == null) {
            this.webServer = new CatchAllHandlers(this);
        }
        return this.webServer;
    }

    @Override
    protected boolean canToggle(boolean activated) {
        // Wi-Fi is checked only when switching on. If Wi-Fi is off or there is no connection
        // info, the toggle is refused without calling super.
        if (!activated) {
            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);

            if (!wifi.isWifiEnabled()) {
                return false;
            }

            WifiInfo current = wifi.getConnectionInfo();
            if (current == null) {
                return false;
            }

            String ip = NetworkUtils.getLocalIpAddress();
            // Rebuilt each time switching on passes the checks, so a changed IP address is picked
            // up on the next switch-on.
            this.serverUrl = "http://" + ip + ":" + 1234;
        }

        return super.canToggle(activated);
    }

    @Override
    protected void onSwitchedOn() {
        super.onSwitchedOn();
        getWebServer().start();
        // The idle timer stays suspended while the server runs and resumes in onSwitchedOff.
        suspendIdleTimer();
    }

    @Override
    protected void onSwitchedOff() {
        super.onSwitchedOff();
        getWebServer().stop();
        resumeIdleTimer();
    }

    @Override
    protected boolean usesStore() {
        return true;
    }

    @Override
    protected String getServerUrl() {
        return this.serverUrl;
    }

    public static class CatchAllHandlers extends WebServer {
        /**
         * The handlers array is sized from PATTERNS, but only index 0 is filled, so each added
         * pattern needs its own handler.
         */
        private static final String[] PATTERNS = new String[] { "*" };

        public CatchAllHandlers(AutoLockActivity activity) {
            super();

            HttpRequestHandler[] handlers = new HttpRequestHandler[PATTERNS.length];
            handlers[0] = new FallbackHandler(activity);

            super.registerHandlers(PATTERNS, handlers);
        }
    }

    /**
     * Created on first call and reused after that; getStore hands this same instance to the base
     * class.
     */
    public ContentsDao getContentsDao() {
        if (contentsDao == null) {
            contentsDao = new ContentsDao(this);
        }
        return contentsDao;
    }

    @Override
    protected ActionComponent getStore() {
        return getContentsDao();
    }

    public FoldersDao getFoldersDao() {
        if (foldersDao == null) {
            foldersDao = new FoldersDao(this);
        }
        return foldersDao;
    }

    public NoteStore getNoteStore() {
        if (noteStore == null) {
            noteStore = new NoteStore(this);
        }
        return noteStore;
    }

    public VoiceMemoStore getMemoStore() {
        if (memoStore == null) {
            memoStore = new VoiceMemoStore(this);
        }
        return memoStore;
    }

    @Override
    protected void openStore() {
        // The base store opens first, then the three stores here.
        super.openStore();
        // usesStore always returns true here, so the three stores are opened on every start and
        // closed in the same order on every stop.
        if (usesStore()) {
            getFoldersDao().open();
            getNoteStore().open();
            getMemoStore().open();
        }
    }

    @Override
    protected void closeStore() {
        super.closeStore();
        if (usesStore()) {
            getFoldersDao().close();
            getNoteStore().close();
            getMemoStore().close();
        }
    }
}
