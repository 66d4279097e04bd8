// Stand-in for the push SDK's notification router (not to be had): it keeps its listeners, and
// with no push server no event ever reaches them.
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class ActionRouter {
    private static ActionRouter instance;
    private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

    public static synchronized ActionRouter get(Context context) {
        if (instance == null) {
            instance = new ActionRouter();
        }
        return instance;
    }

    public ActionRouter addListener(ActionListener listener) {
        listeners.add(listener);
        return this;
    }

    public void start() {
    }
}
