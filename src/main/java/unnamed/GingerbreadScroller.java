/*
 * Implements ScrollerBase on top of OverScroller, so flings may run past the min and max bounds by
 * overX and overY. A caller starts motion with fling, then calls advance once per frame and reads
 * getCurrX and getCurrY while advance returns true; forceFinish and isFinished stop and query the
 * same OverScroller.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GingerbreadScroller extends ScrollerBase {

	/**
	 * Protected so that IcsScroller can drive the same instance in its own advance.
	 */
	protected final OverScroller scroller;
	private boolean flinging = false;

	public GingerbreadScroller(final Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public boolean advance() {
		if (flinging) {
			scroller.computeScrollOffset();
			flinging = false;
		}
		return scroller.computeScrollOffset();
	}

	@Override
	public void fling(final int startX, final int startY, final int velocityX,
			final int velocityY, final int minX, final int maxX,
			final int minY, final int maxY, final int overX, final int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY, overX, overY);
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
