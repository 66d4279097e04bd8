/*
 * Static maps, so they last as long as the process and every exit-page list sees the same
 * contents.
 */
package unnamed;

import java.util.HashMap;

/** The labels of the promoted apps last shown by the exit-page lists (package name to app name). */
public class ExitSharedState {
    public static HashMap<String, String> labels = new HashMap<String, String>();
    public static HashMap<String, String> itemMap = new HashMap<String, String>();
}
