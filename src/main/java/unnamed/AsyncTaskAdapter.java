/*
 * Packs each progress report or log line into the five-Integer array that publishProgress hands to
 * onProgressUpdate on the UI thread; subclasses keep done and total current.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * The app's one AsyncTask base. Progress goes out as five Integers: {code, done, total, current,
 * size}. A code up to 8888 is a progress report (done of total items, current of size bytes); a
 * code above 8888 is a log line whose value is in element 1.
 */
public abstract class AsyncTaskAdapter<A, B> extends AsyncTask<A, Integer, B> {
    public static final int LOG_CODE = 8889;

    protected int total, done;

    public void reportProgress(int current, int size) {
        // Code 0 marks a progress report.
        publishProgress(new Integer[] { 0, done, total, current, size });
    }

    public void updateProgress(int current, int size) {
        reportProgress(current, size);
    }

    public void reportStep(int step) {
        // -1 fills the byte fields, which a log line does not use.
        publishProgress(new Integer[] { LOG_CODE, step, total, -1, -1 });
    }

    public void updateStatus(int status) {
        reportStep(status);
    }
}
