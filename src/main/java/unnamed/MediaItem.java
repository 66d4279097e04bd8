/*
 * Record of one file: two timestamps, path and a selection flag.
 */
package unnamed;

public class MediaItem {
	public long dateAdded;
	public long dateModified;
	public String path;
	public boolean selected=false;
}
