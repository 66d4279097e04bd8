package unnamed;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(14)
public class IcsScroller extends GingerbreadScroller {

	public IcsScroller(final Context context) {
		super(context);

	}

	@Override
	public boolean advance() {
		return scroller.computeScrollOffset();
	}
}
