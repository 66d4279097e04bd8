/*
 * Contract for a key-addressed file cache: look up a key's File, store a bitmap or stream under a
 * key, or clear everything.
 */
package unnamed;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract interface DiskCache
{
  public abstract void clear();

  public abstract File fileFor(String key);

  public abstract boolean saveBitmap(String key, Bitmap bitmap)
    throws IOException;

  public abstract boolean saveStream(String key, InputStream stream, IoUtils.CopyListener listener)
    throws IOException;
}
