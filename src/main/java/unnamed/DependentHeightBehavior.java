package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.math.MathUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Places a child below the view findDependency returns, overlapping it by a clamped amount.
 * match_parent and wrap_content children are sized to the height left.
 */
public abstract class DependentHeightBehavior extends ViewOffsetBehavior<View> {

    private int overlapHeight;

    private int offset = 0;
    public final Rect childRect = new Rect();

    final Rect resultRect = new Rect();

    public DependentHeightBehavior() {
    }

    public DependentHeightBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int
            parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {

        final int childLpHeight = child.getLayoutParams().height;
        // Fixed heights skip this; returning false leaves measuring to the parent.
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT ||
                childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // If the child's height is set to match_parent/wrap_content then measure it
            // with the maximum visible height
            final List<View> dependencies = parent.getDependencies(child);
            final View header = findDependency(dependencies);
            if (header != null) {
                if (ViewCompat.getFitsSystemWindows(header) && !ViewCompat.getFitsSystemWindows(child)) {
                    // If the header is fitting system windows then we need to also,
                    // otherwise we'll get CoL's compatible measuring
                    ViewCompat.setFitsSystemWindows(child, true);

                    // After fits-system-windows is turned on, the child is laid out again and this
                    // pass is reported as handled.
                    if (ViewCompat.getFitsSystemWindows(child)) {
                        // Now let the CoL re-measure itself
                        child.requestLayout();
                        return true;
                    }
                }

                // With measureHeight left at its default the header terms cancel, so the child
                // gets the full available height, e.g. 1920. A subclass returning 300 for a
                // 200-tall header gives 2020.
                int availableHeight = View.MeasureSpec.getSize(parentHeightMeasureSpec);
                if (availableHeight == 0) {
                    // If the measure spec doesn't specify a size, use the current height
                    availableHeight = parent.getHeight();
                }

                // Height left below the dependency plus the dependency's measured range
                final int height = availableHeight - header.getMeasuredHeight()
                        + measureHeight(header);
                final int heightMeasureSpec;
                if (childLpHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // If the layout params specify wrap_content, we need to use at most
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.AT_MOST);
                } else {
                    // Else the layout params specify match_parent, so measure with the exact size
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY);
                }
                // Now measure the child
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child,
                                 int layoutDirection) {
        final List<View> dependencies = parent.getDependencies(child);
        final View header = findDependency(dependencies);

        if (header != null) {
            final CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)
                    child.getLayoutParams();
            final Rect available = childRect;
            // The area starts at the header's bottom and is as tall as the parent minus padding,
            // so it runs past the parent's bottom. E.g. parent 1920 and header bottom 200 give top
            // 200 and bottom 2120.
            available.set(parent.getPaddingLeft() + lp.leftMargin,
                    header.getBottom() + lp.topMargin,
                    parent.getWidth() - parent.getPaddingRight() - lp.rightMargin,
                    parent.getHeight() + header.getBottom()
                            - parent.getPaddingBottom() - lp.bottomMargin);

            final WindowInsetsCompat parentInsets = parent.getLastWindowInsets();
            if (parentInsets != null && ViewCompat.getFitsSystemWindows(parent)
                    && !ViewCompat.getFitsSystemWindows(child)) {
                // If we're set to handle insets but the parent isn't, we need to constrain
                // ourselves to not draw under the window insets.
                available.left += parentInsets.getSystemWindowInsetLeft();
                // Only horizontal insets are applied; top and bottom stay as computed.
                available.right -= parentInsets.getSystemWindowInsetRight();
            }
            final Rect out = resultRect;
            GravityCompat.apply(resolveGravity(lp.gravity),
                    child.getMeasuredWidth(), child.getMeasuredHeight(),
                    available, out, layoutDirection);

            final int overlap = getClampedOverlap(header);
            // The child moves up by the clamped overlap, covering that much of the header.
            child.layout(out.left, out.top - overlap, out.right, out.bottom - overlap);
            // The gap from the header's bottom to the gravity-placed top, before overlap is
            // applied; 0 without a header.
            offset = out.top - header.getBottom();
        } else {
            // If we don't have a dependency, let super handle it
            super.layoutChild(parent, child, layoutDirection);
            offset = 0;
        }
    }

    public float getScale(View child) {
        return 1f;
    }

    public final int getClampedOverlap(View child) {
        // The result stays within [0, overlapHeight]. The default scale of 1 gives the full
        // overlap; a scale of 0.5 with an overlap of 100 gives 50.
        return overlapHeight != 0
                ? MathUtils.clamp((int) (getScale(child) * overlapHeight), 0, overlapHeight)
                : 0;
    }

    private static int resolveGravity(int gravity) {
        // No gravity means top-start, so the child sits at the top-left of the available area.
        return gravity == Gravity.NO_GRAVITY ? Gravity.START | Gravity.TOP : gravity;
    }

    // Override on children to allow measuring based of content not layout params
    public int measureHeight(View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Returns the view to sit below, or null. With null, the superclass lays out the child and the
     * parent measures it.
     */
    public abstract View findDependency(List<View> views);

    public final int getOffset() {
        return offset;
    }

    /**
     * Sets a amount of a dependent view that should overlap with this child.
     */
    public final void setOverlapHeight(int overlap) {
        overlapHeight = overlap;
    }

    /**
     * Returns the overlap amount set by {@link #setOverlapHeight(int)}.
     */
    public final int getOverlapHeight() {
        return overlapHeight;
    }
}
