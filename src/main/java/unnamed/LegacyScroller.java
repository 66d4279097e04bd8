/*
 * Implements ScrollerBase with the plain Scroller, which has no overscroll, for the same use as
 * the OverScroller versions: fling once, then advance each frame.
 */
package unnamed;

import android.content.Context;
import android.widget.Scroller;

public class LegacyScroller extends ScrollerBase {

	private final Scroller scroller;

	public LegacyScroller(final Context context) {
		scroller = new Scroller(context);
	}

	@Override
	public boolean advance() {
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(final int startX, final int startY, final int velocityX,
			final int velocityY, final int minX, final int maxX,
			final int minY, final int maxY, final int overX, final int overY) {
		// Scroller.fling takes no overscroll range, so overX and overY are ignored and the
		// position stays within the min and max bounds.
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY);
	}

	@Override
	public void forceFinish(final boolean flag) {
		scroller.forceFinished(flag);
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return scroller.getCurrY();
	}
}
