/*
 * Interpolates a float linearly from a start value to an end value over a duration, driven by a
 * Handler on the thread that calls start. start notifies listeners and posts a ticker. The ticker
 * recomputes value from elapsed wall-clock time, notifies update and reposts itself after 1 ms
 * until the duration has passed, then clears the handler and notifies end. Listeners read the
 * current value through getValue in their callbacks.
 */
package unnamed;

import android.os.Handler;

import java.util.List;

public class FloatAnimator {

    public interface FloatAnimatorListener {
        void onAnimationStart(FloatAnimator animation);
        void onAnimationUpdate(FloatAnimator animation);
        void onAnimationEnd(FloatAnimator animation);
    }

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class FloatAnimatorAdapter implements FloatAnimatorListener {

        @Override
        public void onAnimationStart(FloatAnimator animation) {

        }

        @Override
        public void onAnimationUpdate(FloatAnimator animation) {

        }

        @Override
        public void onAnimationEnd(FloatAnimator animation) {

        }
    }

    private final float startValue;
    private final float endValue;
    private final long duration;
    private float value;

    /**
     * Created on the first addListener call; null means no listeners, and each notify method
     * checks for it.
     */
    private List<FloatAnimatorListener> listeners;

    /**
     * Non-null while a run is in progress, and start ignores calls during that time. The ticker
     * clears it at the end, after which a new start begins a fresh run.
     */
    private Handler handler;
    private long startTime;

    public FloatAnimator(final float startValue, final float endValue,
            final long duration) {
        super();
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;

        this.value = this.startValue;
    }

    public void addListener(final FloatAnimatorListener listener) {
        if (this.listeners == null) {
            this.listeners = ListUtils.newList();
        }
        this.listeners.add(listener);
    }

    public float getValue() {
        return this.value;
    }

    public void start() {
        if (this.handler == null) {
            this.notifyStart();
            this.startTime = System.currentTimeMillis();
            this.handler = new Handler();
            this.handler.post(new FloatAnimatorTicker());
        }
    }

    protected void notifyStart() {
        final List<FloatAnimatorListener> l = this.listeners;
        if (l != null) {
            for (final FloatAnimatorListener listener : l) {
                listener.onAnimationStart(this);
            }
        }
    }

    protected void notifyUpdate() {
        final List<FloatAnimatorListener> l = this.listeners;
        if (l != null) {
            for (final FloatAnimatorListener listener : l) {
                listener.onAnimationUpdate(this);
            }
        }
    }

    protected void notifyEnd() {
        final List<FloatAnimatorListener> l = this.listeners;
        if (l != null) {
            for (final FloatAnimatorListener listener : l) {
                listener.onAnimationEnd(this);
            }
        }
    }

    class FloatAnimatorTicker implements Runnable {

        @Override
        public void run() {
            final Handler h = FloatAnimator.this.handler;
            if (h != null) {
                final long elapsedTime = System.currentTimeMillis()
                        - FloatAnimator.this.startTime;
                // With duration 0, the first tick (elapsed 0) is not past the end, so it takes
                // percentage 1.0 and sets value to endValue; the next tick ends the run.
                if (elapsedTime > FloatAnimator.this.duration) {
                    FloatAnimator.this.handler = null;
                    FloatAnimator.this.notifyEnd();
                } else {
                    final float valueRange = FloatAnimator.this.endValue
                            - FloatAnimator.this.startValue;
                    final float elapsedPercentage = FloatAnimator.this.duration > 0 ? (float) elapsedTime
                            / FloatAnimator.this.duration
                            : 1.0f;
                    // Example: start 0, end 10, duration 200; at 50 ms the percentage is 0.25 and
                    // value is 2.5.
                    final float v = FloatAnimator.this.startValue
                            + valueRange * elapsedPercentage;
                    FloatAnimator.this.value = v;

                    FloatAnimator.this.notifyUpdate();
                    h.postDelayed(this, 1);
                }
            }
        }
    }
}
