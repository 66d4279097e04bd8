package com.jalletor.timelockphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ContentsDao;
import unnamed.FileCopier;
import unnamed.Folder;
import unnamed.FoldersDao;
import unnamed.ContentItem;
import unnamed.NoteRecord;
import unnamed.NoteStore;
import unnamed.VoiceMemo;
import unnamed.VoiceMemoStore;

/** Settings > iFile's switch and the web server it runs, driven over 127.0.0.1. */
@RunWith(AppTestRunner.class)
public class WifiTest {
    /**
     * The fixed port 1234 is also what the address shown on screen must end with.
     */
    private static final String HOST = "http://127.0.0.1:1234";
    private TimeLockApplication app;
    /**
     * screen stays null until the first switchOn, so the teardown closes an activity only when one
     * was built.
     */
    private ActivityController<IFileActivity> screen;
    private byte[] photo;
    private int photoId;

    @Before
    public void vaultWithAPhotoAndAFolder() throws Exception {
        app = (TimeLockApplication) RuntimeEnvironment.getApplication();
        // Hour 21 and minute 5 make both the encryption key and the login answer "21:5"; "21:6"
        // must be refused.
        TimeLockApplication.updateTimeKey(21, 5);
        photo = new byte[3000];
        // The bytes are a pattern (i*13), not a real image; the download test compares them byte
        // for byte.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 13);
        File source = new File(app.getCacheDir(), "photo.src");
        Files.write(source.toPath(), photo);
        File encrypted = new File(app.getFilesDir(), "photo");
        FileCopier.copyEncryptNew(source, encrypted, TimeLockApplication.getTimeKey(), null, null);
        File thumbnail = new File(app.getFilesDir(), "photo3");
        Files.write(thumbnail.toPath(), new byte[]{1, 2, 3});
        app.storeItem(new String[]{encrypted.getPath(), thumbnail.getPath()}, 0,
                new ContentsDao(app), new FoldersDao(app), 1000, 0);
        // The only content row at this point is the photo, so its id is the one the /media/ links
        // use.
        photoId = new ContentsDao(app).queryRange(0, 10).get(0).getId();
        app.addFolder("Trips", 0, new FoldersDao(app));
    }

    @After
    public void stopServer() {
        if (screen != null) screen.pause().stop().destroy(); // pausing switches the server off
        // Fails any test whose server still accepts connections once the activity has been paused
        // and destroyed.
        assertFalse(listening());
    }

    /** As SettingsActivity's iFile row opens it once the pack is owned; then the switch. */
    private IFileActivity switchOn() throws Exception {
        // Only the first call builds the activity and fakes enabled Wi-Fi with connection info so
        // an address can be shown; later calls just tap the switch again.
        if (screen == null) {
            screen = Robolectric.buildActivity(IFileActivity.class, new Intent(app, IFileActivity.class)).setup();
            WifiManager wifi = (WifiManager) screen.get().getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        }
        screen.get().findViewById(R.id.ifileActivated).performClick();
        // The listener can come up after the click returns, so this polls up to 250 times at 20
        // ms, about 5 s, before asserting.
        for (int i = 0; i < 250 && !listening(); i++) Thread.sleep(20);
        assertTrue(listening());
        return screen.get();
    }

    private static boolean listening() {
        // A successful TCP connect means something accepts on the port; any IOException, including
        // a refused connection, counts as not listening.
        try (Socket s = new Socket("127.0.0.1", 1234)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Collects the status code, the raw body and the Content-Disposition header of one reply.
     */
    static class Reply {
        int code;
        byte[] body;
        String disposition;

        String text() {
            // Decodes with the platform default charset, which is enough for the ASCII replies
            // checked here.
            return new String(body);
        }
    }

    private static Reply http(String method, String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        // Asks the server to close the socket after each reply, so no kept-alive connection
        // lingers between requests.
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            // A fixed-length body sends a Content-Length equal to the payload size instead of
            // chunked encoding.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        r.disposition = c.getHeaderField("Content-Disposition");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so this helper fits
        // successful replies only.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
        }
        r.body = all.toByteArray();
        c.disconnect();
        return r;
    }

    private static void logIn() throws IOException {
        // The server answers the literal text "true" for the right time.
        assertEquals("true", http("POST", "/validate", "21:5".getBytes()).text());
    }

    @Test
    public void switchShowsTheAddressAndTheServerStopsAndStartsAgain() throws Exception {
        IFileActivity a = switchOn();
        String url = ((TextView) a.findViewById(R.id.url)).getText().toString();
        assertTrue(url, url.startsWith("http://") && url.endsWith(":1234"));
        assertEquals(app.getString(R.string.ifile_status_enable), ((TextView) a.findViewById(R.id.status)).getText().toString());

        // The second tap switches off; the port must refuse connections straight away, not after a
        // delay.
        a.findViewById(R.id.ifileActivated).performClick();
        assertEquals(app.getString(R.string.ifile_status_disable), ((TextView) a.findViewById(R.id.status)).getText().toString());
        try (Socket s = new Socket("127.0.0.1", 1234)) {
            fail("still listening after the switch went off");
        } catch (ConnectException expected) {
        }
        // The switch takes no new tap for 3 s after switching off, so the test waits 3.1 s before
        // turning it on again.
        Thread.sleep(3100); // the switch takes no new tap for 3 s after switching off
        switchOn();
        // A fresh start serves the login page again, recognised by its hour field.
        assertTrue(http("GET", "/", null).text().contains("id=\"hour\""));
    }

    @Test
    public void wrongTimeGetsTheLoginPageRightTimeListsTheVault() throws Exception {
        switchOn();
        String login = http("GET", "/", null).text();
        assertTrue(login.contains("id=\"hour\""));
        // The script is served before login, like the login page itself.
        assertTrue(http("GET", "/scripts/script.js", null).text().contains("function newFolder()"));
        assertEquals("false", http("POST", "/validate", "21:6".getBytes()).text());
        // A wrong answer leaves the session logged out, so the root page is unchanged.
        assertEquals(login, http("GET", "/", null).text());

        logIn();
        String root = http("GET", "/", null).text();
        int folderId = new FoldersDao(app).queryRange(0, 10).get(0).getId();
        assertTrue(root.contains("href=\"/folder/" + folderId + "\""));
        assertTrue(root.contains(">Trips</label>"));
        assertTrue(root.contains("/media/" + photoId));
        // The root template's placeholders must all have been replaced by the grid and the drop
        // zone.
        assertFalse(root.contains("{GRID_CONTENT}") || root.contains("{DROP_ZONE}"));
        assertEquals(200, http("GET", "/images/folder.png", null).code);
    }

    @Test
    public void downloadGivesTheOriginalBytes() throws Exception {
        switchOn();
        logIn();
        // The root page is fetched first, as a browser would, before the action request.
        http("GET", "/", null);
        Reply r = http("GET", "/iStorageAction_downloadFile/media/" + photoId, null);
        assertArrayEquals(photo, r.body);
        // The reply holds the decrypted original and is marked as an attachment.
        assertTrue(r.disposition.startsWith("attachment"));
    }

    @Test
    public void newFolderUploadAndDeleteChangeTheVault() throws Exception {
        switchOn();
        logIn();
        http("GET", "/", null);
        assertEquals("true", http("POST", "/iStorageAction_newFolder", "Holidays".getBytes()).text());
        boolean found = false;
        for (Folder f : new FoldersDao(app).queryRange(0, 10)) found |= "Holidays".equals(f.getName());
        assertTrue(found);

        byte[] upload = "an uploaded picture".getBytes();
        // The file name in the query string gives the upload's name; the body is the raw bytes.
        assertEquals("true", http("POST", "/iStorageAction_uploadFile?name=beach.jpg", upload).text());
        ArrayList<ContentItem> items = new ContentsDao(app).queryRange(0, 100);
        assertEquals(2, items.size());
        // The query order is not relied on: the added item is whichever row is not the photo.
        ContentItem added = items.get(0).getId() == photoId ? items.get(1) : items.get(0);
        assertEquals(0, added.getType()); // a photo
        File stored = new File(added.getFilePath());
        // The stored file must not contain the uploaded text, showing it is kept encrypted, while
        // /media/ serves it back decrypted.
        assertFalse(new String(Files.readAllBytes(stored.toPath())).contains("uploaded"));
        assertTrue(http("GET", "/", null).text().contains("/media/" + added.getId()));
        Reply back = http("GET", "/media/" + added.getId(), null);
        assertArrayEquals(upload, back.body);

        // The delete body is the same /media/ path the page links to.
        assertEquals("true", http("POST", "/iStorageAction_deleteFile", ("/media/" + added.getId()).getBytes()).text());
        assertEquals(1, new ContentsDao(app).queryRange(0, 100).size());
        assertFalse(http("GET", "/", null).text().contains("/media/" + added.getId()));
    }

    @Test
    public void voicesPageListsAMemoAndServesItDecrypted() throws Exception {
        File plain = new File(app.getCacheDir(), "memo.src");
        Files.write(plain.toPath(), "memo sound".getBytes());
        File encrypted = new File(app.getFilesDir(), "memo");
        FileCopier.copyEncryptNew(plain, encrypted, TimeLockApplication.getTimeKey(), null, null);
        VoiceMemo memo = new VoiceMemo();
        memo.setName("Standup");
        memo.setPath(encrypted.getPath());
        // The memo is encrypted with the same time key before being recorded, so the server has to
        // decrypt it to serve it.
        long id = new VoiceMemoStore(app).insertVoiceMemo(memo);
        switchOn();
        logIn();
        String page = http("GET", "/VOICES", null).text();
        assertTrue(page.contains("/memo/" + id) && page.contains("Standup"));
        assertEquals("memo sound", http("GET", "/memo/" + id, null).text());
        // the decrypted copy made for the reply does not stay behind
        for (int i = 0; i < 100 && plainCopyLeft("memo sound".getBytes()); i++) Thread.sleep(20);
        assertFalse(plainCopyLeft("memo sound".getBytes()));
    }

    private static boolean plainCopyLeft(byte[] plain) {
        // Scans the JVM temp dir for files named "tmv…" whose content equals the plaintext; a file
        // that disappears during the read is skipped.
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("tmv"))) {
            try {
                if (Arrays.equals(plain, Files.readAllBytes(f.toPath()))) return true;
            } catch (IOException gone) {
            }
        }
        return false;
    }

    @Test
    public void notesPageListsAnEmptyNoteAndServesNoteText() throws Exception {
        NoteRecord empty = new NoteRecord();
        empty.setDate(1000);
        // This note sets only a date, so the page has to list a note with no name or content.
        new NoteStore(app).insertNote(empty);
        NoteRecord full = new NoteRecord();
        full.setDate(2000);
        full.setName("Wifi password");
        full.setContent("Wifi password is hunter2");
        long id = new NoteStore(app).insertNote(full);
        switchOn();
        logIn();
        String page = http("GET", "/NOTES", null).text();
        assertTrue(page.contains("/note/" + id));
        // Relies on the two inserts getting consecutive ids, so id - 1 is the empty note.
        assertTrue(page.contains("/note/" + (id - 1)));
        assertEquals("Wifi password is hunter2", http("GET", "/note/" + id, null).text());
        assertEquals("true", http("POST", "/iStorageAction_deleteFile", ("/note/" + id).getBytes()).text());
        assertNull(new NoteStore(app).getNote(id));
        // Deleting by /note/ path removes only the named note and leaves the empty one in place.
        assertNotNull(new NoteStore(app).getNote(id - 1));
    }
}
