/*
 * A handler that adds nothing to ActionHandler and only passes the activity to its constructor.
 */
package unnamed;

public class FallbackHandler extends ActionHandler {

	/**
	 * Public Constructor
	 * 
	 * @param context
	 */
	public FallbackHandler(final AutoLockActivity context) {
		super(context);
	}
}
