/*
 * Every progress update publishes 0 first, then the current position and the total size taken from
 * updateProgress.
 */
package unnamed;

/**
 * An AsyncTaskAdapter for single-file work: updateProgress publishes {code, current, size}.
 */
public abstract class ProgressCallback<A, B> extends AsyncTaskAdapter<A, B> {

    @Override
    public void updateProgress(int current, int size) {
        publishProgress(new Integer[] { 0, current, size });
    }
}
