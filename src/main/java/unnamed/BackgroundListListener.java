/*
 * Callback pair through which a background list fetch reports its outcome.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Told when the online background list has loaded (a list of BackgroundItem) or failed.
 */
public interface BackgroundListListener {
    void onLoaded(ArrayList<?> list);

    void onLoadFailed();
}
