package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.apache.http.protocol.HttpRequestHandler;

public class WifiServerActivity extends IfileActivity {
    private String serverUrl = "";
    private WebServer handlers;
    private ContentsDao fileHelper;
    private FoldersDao shareHelper;
    private NoteStore syncHelper;
    private VoiceMemoStore transferHelper;

    /**
     * Created on first use, so startSensorHelper and resumeSensor always act on the same server
     * instance.
     */
    private WebServer getWebServer() {
        if (this.handlers == null) {
            this.handlers = new CatchAllHandlers(this);
        }
        return this.handlers;
    }

    @Override
    protected boolean canToggle(boolean applicationOpen) {
        // Wi-Fi is checked only when the app is not already open. If Wi-Fi is off or there is no
        // connection info, the toggle is refused without calling super.
        if (!applicationOpen) {
            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);

            if (!wifi.isWifiEnabled()) {
                return false;
            }

            WifiInfo current = wifi.getConnectionInfo();
            if (current == null) {
                return false;
            }

            String ip = NetworkUtils.getLocalIpAddress();
            this.serverUrl = "http://" + ip + ":" + 1234;
        }

        return super.canToggle(applicationOpen);
    }

    @Override
    protected void startSensorHelper() {
        super.startSensorHelper();
        getWebServer().start();
        suspendIdleTimer();
    }

    @Override
    protected void resumeSensor() {
        super.resumeSensor();
        getWebServer().resume();
        resumeIdleTimer();
    }

    @Override
    protected boolean usesStore() {
        return true;
    }

    @Override
    protected String initApp() {
        return this.serverUrl;
    }

    public static class CatchAllHandlers extends WebServer {
        /**
         * The single "*" pattern sends every request to FallbackHandler. The handler array is
         * sized from PATTERNS but only index 0 is filled, so each new pattern needs its own
         * handler.
         */
        private static final String[] PATTERNS = new String[] { "*" };

        public CatchAllHandlers(AutoLockActivity info) {
            super();

            HttpRequestHandler[] handlers = new HttpRequestHandler[PATTERNS.length];
            handlers[0] = new FallbackHandler(info);

            super.registerHandlers(PATTERNS, handlers);
        }
    }

    /**
     * Each helper is created once per activity instance and reused afterwards.
     */
    public ContentsDao getFileHelper() {
        if (fileHelper == null) {
            fileHelper = new ContentsDao(this);
        }
        return fileHelper;
    }

    @Override
    protected ActionComponent getStore() {
        return getFileHelper();
    }

    public FoldersDao getShareHelper() {
        if (shareHelper == null) {
            shareHelper = new FoldersDao(this);
        }
        return shareHelper;
    }

    public NoteStore getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new NoteStore(this);
        }
        return syncHelper;
    }

    public VoiceMemoStore getTransferHelper() {
        if (transferHelper == null) {
            transferHelper = new VoiceMemoStore(this);
        }
        return transferHelper;
    }

    @Override
    protected void openStore() {
        super.openStore();
        // usesStore always returns true here, so the three stores are opened on every start and
        // closed in the same order on every stop.
        if (usesStore()) {
            getShareHelper().open();
            getSyncHelper().open();
            getTransferHelper().open();
        }
    }

    @Override
    protected void closeStore() {
        super.closeStore();
        if (usesStore()) {
            getShareHelper().close();
            getSyncHelper().close();
            getTransferHelper().close();
        }
    }
}
