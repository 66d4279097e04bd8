/*
 * Reuses GingerbreadScroller's OverScroller but overrides advance to step the scroller exactly
 * once per call, never touching the parent's flinging flag.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcsScroller extends GingerbreadScroller {

	public IcsScroller(final Context context) {
		super(context);

	}

	@Override
	public boolean advance() {
		return scroller.computeScrollOffset();
	}
}
