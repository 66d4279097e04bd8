/*
 * Abstract scroller contract with no state of its own. Subclasses supply fling, stepping, stopping
 * and the current position.
 */
package unnamed;

/**
 * Scroller proxy for zoomable image views: the Gingerbread/ICS variants wrap OverScroller, the
 * legacy one wraps Scroller.
 */
public abstract class ScrollerBase {

	public abstract boolean advance();

	public abstract void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY);

	public abstract void forceFinish(boolean flag);

	public abstract boolean isFinished();

	public abstract int getCurrX();

	public abstract int getCurrY();
}
