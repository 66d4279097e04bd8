/*
 * Fetches an image over HTTP on an AsyncTask worker thread and stores it in the app's private
 * files directory. The body is first copied into a temporary .part file and renamed into place
 * only after the copy ends. The true or false outcome goes to onPostExecute, which picks
 * onDownloaded or onFailed. Each download call starts its own task, and the activity is used only
 * for getFilesDir.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an online background into files/BackGround/<file name>, then tells the callback on
 * the main thread.
 */
public class ImageDownloadTask {

    public interface DownloadCallback {
        void onDownloaded();

        void onFailed();
    }

    private final Activity activity;
    private final DownloadCallback callback;

    public ImageDownloadTask(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void download(final String url) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File dir = new File(activity.getFilesDir(), "BackGround");
                dir.mkdirs();
                // The name is everything after the URL's last slash. For example, a URL ending in
                // /bg/sky.jpg is saved as BackGround/sky.jpg.
                File target = new File(dir, new File(url).getName());
                // Writing to a separate .part file means the target name only appears once the
                // full body has been copied.
                File part = new File(dir, target.getName() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any final status other than 200 counts as failure, and in that case no file
                    // is created.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    // Success is reported only if the rename into the target name works.
                    return part.renameTo(target);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while connecting, copying or renaming removes the partial file
                    // and reports failure.
                    part.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // This runs on the main thread, so the callback may update the UI directly.
                if (done) {
                    callback.onDownloaded();
                } else {
                    callback.onFailed();
                }
            }
        }.execute();
    }
}
