/*
 * A MediaItem that also carries an album name string.
 */
package unnamed;

public class AlbumItem extends MediaItem {
	public String albumName;
}
