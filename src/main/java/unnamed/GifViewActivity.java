/*
 * Fills the viewer pager's pages and tells static images from GIFs. createPhotoView inflates a
 * page and then either loads the file path, draws the page through showPhotoPage, or hands it to
 * preparePlayback. playVideoAt sends video records to the parent class and everything else to
 * showPhotoPageAt. showGifPage probes the decrypted file once and caches the result with
 * setImageFormat. For a GIF it shows the play button and decodes a GifAnimationDrawable on a
 * background AsyncTask. The shared GifClickListener restarts or reloads the GIF on the current
 * page.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * Pager pages for content records. The folder id doubles as a cached kind here: 1 is a static
 * image, 2 a GIF, and 0 or below means not yet probed.
 */
public class GifViewActivity extends AutoHideViewActivity {
	/**
	 * Created once with the activity and attached to the play button of every GIF page in
	 * showGifPage.
	 */
	private View.OnClickListener gifClickListener = new GifClickListener();

	/**
	 * Returns the page at once. The image may arrive later, and for GIFs it always arrives later,
	 * from an AsyncTask. Inflating with attachToRoot false only uses parent for layout params, so
	 * the caller must attach the returned view.
	 */
	@Override
	protected View createPhotoView(ViewGroup parent, int index) {
		TimeLockApplication.ContentRecord item = items.get(index);
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

		View layout = layoutInflater.inflate(R.layout.activity_view_photo,
				parent, false);

		// Records already known to be static images load straight from the file path. Anything
		// else goes through the thumbnail path or playback preparation.
		if (item.getImageFormat() == 1) {
			loadImage(items.get(index).getFilePath(),
					(PhotoView) layout.findViewById(R.id.photo), true);
		} else {
			String thumbnail = item.getDecryptedPath();
			if (thumbnail != null) {
				showPhotoPage(index, layout);
			} else {
				// With no thumbnail path the page is handed to playback preparation instead of
				// being drawn here.
				preparePlayback(index, true, false);
			}
		}
		return layout;
	}

	@Override
	protected void playVideoAt(int position) {
		// A null list or a position at or past the end does nothing.
		if (items == null) return;
		if (position >= items.size()) return;
		// getType is compared with the Video ordinal, so it carries the content kind, not a byte
		// count.
		if (items.get(position).getType() == TimeLockApplication.ContentEntry.ContentKind.Video
				.ordinal()) {
			super.playVideoAt(position);
		} else {
			showPhotoPageAt(position);
		}
	}

	protected void showPhotoPageAt(int position) {
		// Pages are looked up by a view id equal to their position. When no view carries that id
		// nothing is shown.
		View layout = pager.findViewById(position);
		if (layout != null) {
			showPhotoPage(position, layout);
		}
	}

	protected void showPhotoPage(int index, View layout) {
		showGifPage(layout, index);
	}

	/**
	 * Format values as used here: 0 or below is unprobed, 1 is static and 2 is GIF. Only the probe
	 * below turns an unprobed record into 1 or 2.
	 */
	private void showGifPage(View layout, final int index) {
		TimeLockApplication.ContentRecord item = items.get(index);
		final int fType = item.getImageFormat();
		// The GIF check runs once and its result is kept in the image format, so later calls skip the
		// file probe.
		if (fType <= 0) {
			// determine file type
			if (GifDecoder.isGifFile(item.getDecryptedPath())) {
				// Example: a record at format 0 whose decrypted file passes isGifFile is stored as
				// 2 and takes the GIF branch. A record already at 1 skips the probe and loads as a
				// static image.
				item.setImageFormat( 2);
			} else {
				item.setImageFormat( 1);
			}
		}
		// Final, because onPostExecute sets the drawable on this view later, after this method has
		// returned.
		final PhotoView photoView = (PhotoView) layout.findViewById(R.id.photo);
		if (item.getImageFormat() == 2) {
			Log.d("viewerdebug", "GIF found!");
			// GIF, show it
			final View playButton = layout.findViewById(R.id.gif);
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(gifClickListener);
			// The GIF is decoded off the main thread and set on the view in onPostExecute.
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] objects) {
					return loadGifDrawable(objects);
				}

				@Override
				protected void onPostExecute(Object o) {
					showGifDrawable((GifAnimationDrawable) o);
				}

				protected GifAnimationDrawable loadGifDrawable(Object... params) {
					GifAnimationDrawable gifDrawable;
					try {
						gifDrawable = new GifAnimationDrawable(new File(params[0].toString()), GifViewActivity.this);
						// Set to play once; the play button starts it again through
						// setVisible(true, true).
						gifDrawable.setOneShot(true);
					} catch (Exception e) {
						Log.d("viewerdebug", "GifAnimationDrawable fail."+e.toString());
						// Any decode failure returns null, which leaves the photo view empty.
						return null;
					}
					return gifDrawable;
				}

				protected void showGifDrawable(GifAnimationDrawable result) {
					Log.d("viewerdebug", "GifAnimationDrawable found!");
					// The drawable is set even when it is null, which clears the view. Only a real
					// drawable is then started.
					photoView.setImageDrawable(result);
					if (result != null) {
						result.setVisible(true, true);
					}
				}

			}.execute(item.getDecryptedPath());
		} else {
			// static
			loadImage(item.getDecryptedPath(), photoView, false);
		}
	}

	/**
	 * Shared by every GIF page: it acts on the pager's current item, not on the page the clicked
	 * view belongs to.
	 */
	class GifClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// check current playing
			int position = pager.getCurrentItem();
			// Finds the current page the same way as showPhotoPageAt, by a view id equal to its
			// position.
			final View layout = pager.findViewById(position);
			final PhotoView photoView = (PhotoView) layout.findViewById(R.id.photo);
			Drawable curDraw = photoView.getDrawable();
			// An already decoded GIF is restarted in place. Otherwise it is first decoded from the
			// record's thumbnail path.
			if (curDraw instanceof GifAnimationDrawable) {
				GifAnimationDrawable gifDrawable = (GifAnimationDrawable) photoView.getDrawable();
				gifDrawable.setVisible(true, true);
			} else {
				// The reload repeats the decode-and-show steps of showGifPage and puts the result
				// on this page's PhotoView.
				TimeLockApplication.ContentRecord item = items.get(position);
				String gifFile = item.getDecryptedPath();
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] objects) {
						return loadGifDrawable(objects);
					}

					@Override
					protected void onPostExecute(Object o) {
						showGifDrawable((GifAnimationDrawable) o);
					}

					protected GifAnimationDrawable loadGifDrawable(Object... params) {
						GifAnimationDrawable gifDrawable;
						try {
							gifDrawable = new GifAnimationDrawable(new File(params[0].toString()), GifViewActivity.this);
							gifDrawable.setOneShot(true);
						} catch (Exception e) {
							Log.d("viewerdebug", "GifAnimationDrawable fail."+e.toString());
							return null;
						}
						return gifDrawable;
					}

					protected void showGifDrawable(GifAnimationDrawable result) {
						Log.d("viewerdebug", "GifAnimationDrawable found!");
						photoView.setImageDrawable(result);
						if (result != null) {
							result.setVisible(true, true);
						}
					}

				}.execute(gifFile);
			}
		}
	}
}
