/*
 * create only builds the object. start adds the ImageView, shows drawableIds[0] and posts the flip
 * Runnable, which then reposts itself on the image every FLIP_MILLIS. drawableIds must not be
 * empty.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Flips through a set of drawables in one ImageView added to the given container: every
 * FLIP_MILLIS the image turns edge-on, changes to the next drawable and turns back, round and
 * round while the container is on screen.
 */
public class FlipperAnimation {
    static final long FLIP_MILLIS = 1500;
    static final long TURN_MILLIS = 200;

    final ViewGroup container;
    final int[] drawableIds;
    ImageView image;
    int index;

    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            // Each flip takes two turns of TURN_MILLIS, 400 ms in all, well inside the 1500 ms
            // period, so flips never overlap.
            image.animate().rotationY(90).setDuration(TURN_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Wraps around: with three drawables the index runs 0, 1, 2, 0.
                    index = (index + 1) % drawableIds.length;
                    image.setImageResource(drawableIds[index]);
                    // Starting from -90 brings the new image in from the opposite edge rather than
                    // back the way the old one left.
                    image.setRotationY(-90);
                    image.animate().rotationY(0).setDuration(TURN_MILLIS).start();
                }
            }).start();
            // Scheduled at once rather than after the turn ends, so the period is FLIP_MILLIS from
            // start to start.
            image.postDelayed(this, FLIP_MILLIS);
        }
    };

    FlipperAnimation(ViewGroup container, int[] drawableIds) {
        this.container = container;
        this.drawableIds = drawableIds;
    }

    public static FlipperAnimation create(ViewGroup container, int[] drawableIds) {
        return new FlipperAnimation(container, drawableIds);
    }

    public FlipperAnimation start() {
        image = new ImageView(container.getContext());
        image.setImageResource(drawableIds[index]);
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Each call to start adds another ImageView with its own flip loop.
        image.postDelayed(flip, FLIP_MILLIS);
        return this;
    }
}
