/*
 * Application subclass with no members of its own; all behaviour is inherited.
 */
package unnamed;

import android.app.Application;

public class BaseApplication extends Application {
}
