/*
 * AsyncTask base that shows a progress view only if the task is still running after a delay.
 * onPreExecute posts a runnable that makes the view visible after getShowDelay milliseconds.
 * Completion and cancellation both hide the view and set a finished flag, which stops a late
 * runnable from showing it again.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

/**
 * A progress task which displays progress
 * view when the task takes longer
 *
 * @param <Params> see {@link AsyncTask}
 * @param <Progress> see {@link AsyncTask}
 * @param <Result> see {@link AsyncTask}
 */
public abstract class DelayedProgressTask<Params, Progress, Result> 
        extends AsyncTask<Params, Progress, Result> {
    
    private static final String TAG = DelayedProgressTask.class.getName();

    private final View view;
    private long showDelay = 500;
    /**
     * Set by hideView and checked by ShowViewRunnable, so a task that ends within 500 ms never
     * shows the view.
     */
    private boolean finished = false;
    
    public DelayedProgressTask(final Context context, final View view) {
        super();
        this.view = view;
    }

    @Override
    protected void onPreExecute() {
        // new Handler() binds to the calling thread's looper, so the delayed show runs on the
        // thread that started the task.
        final Handler handler = new Handler();
        handler.postDelayed(new ShowViewRunnable(), this.getShowDelay());
    }

    /**
     * Subclasses that override this must call super; otherwise the view is neither hidden nor
     * marked finished.
     */
    @Override
    public void onPostExecute(final Result result) {
        this.hideView();
    }

    @Override
    protected void onCancelled() {
        this.hideView();
        super.onCancelled();
    }

    private void hideView() {
        this.finished = true;
        this.view.setVisibility(View.GONE);
    }

    public long getShowDelay() {
        return this.showDelay;
    }

    class ShowViewRunnable implements Runnable {
        @Override
        public void run() {
            if (!DelayedProgressTask.this.finished) {
                DelayedProgressTask.this.view.setVisibility(View.VISIBLE);
            }
        }
    }
}
