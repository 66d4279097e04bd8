/*
 * Keeps a child at a chosen offset from where the CoordinatorLayout laid it out. onLayoutChild
 * records the laid-out top and left and then reapplies the stored offsets, because a new layout
 * puts the child back at its base position. The setters store an offset and move the child only by
 * the difference from its current offset.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A Behavior that lays its child out through layoutChild and can then move it by a top/left
 * offset (the design library keeps its own copy package-private).
 */
public class ViewOffsetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    /**
     * The child's top and left right after layout, before any offset is applied; both are zero
     * until the first layout.
     */
    private int layoutTop, layoutLeft;
    private int tempTopBottomOffset = 0;
    private int tempLeftRightOffset = 0;

    public ViewOffsetBehavior() {
    }

    public ViewOffsetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        layoutChild(parent, child, layoutDirection);
        layoutTop = child.getTop();
        layoutLeft = child.getLeft();
        // A zero offset is skipped because the fresh layout has already left the child at offset
        // zero.
        if (tempTopBottomOffset != 0) {
            setTopAndBottomOffset(child, tempTopBottomOffset);
        }
        if (tempLeftRightOffset != 0) {
            setLeftAndRightOffset(child, tempLeftRightOffset);
        }
        return true;
    }

    protected void layoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }

    public boolean setTopAndBottomOffset(V child, int offset) {
        tempTopBottomOffset = offset;
        // Moves by the difference, not by the whole offset: with layoutTop 100 and the child now
        // at 120, offset 50 moves it by 50 - 20 = 30, to 150.
        ViewCompat.offsetTopAndBottom(child, offset - (child.getTop() - layoutTop));
        return true;
    }

    public boolean setLeftAndRightOffset(V child, int offset) {
        tempLeftRightOffset = offset;
        ViewCompat.offsetLeftAndRight(child, offset - (child.getLeft() - layoutLeft));
        return true;
    }

    /**
     * Returns the stored value, which is set even before the first layout has applied it.
     */
    public int getTopAndBottomOffset() {
        return tempTopBottomOffset;
    }
}
