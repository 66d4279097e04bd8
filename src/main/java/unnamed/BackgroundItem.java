/*
 * Holds one background's path, an optional decoded thumbnail and whether it is local;
 * BackgroundAdapter fills the thumbnail on first show.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * One cell of the lock background chooser: an asset URL, a saved file or an online image.
 */
public class BackgroundItem {
    public String path;
    public Bitmap thumbnail;
    public boolean isLocal;

    public BackgroundItem(String path, Bitmap thumbnail, boolean isLocal) {
        this.path = path;
        this.thumbnail = thumbnail;
        this.isLocal = isLocal;
    }
}
