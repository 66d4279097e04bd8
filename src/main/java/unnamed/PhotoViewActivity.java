/*
 * Full-screen pager over one folder's photos and videos, which are reloaded from the application
 * in onResume and kept in items. The adapter, title, delete and playback code all index into that
 * list by pager position. Each page view gets its position as its id, so playVideoAt can find it
 * again. A share dialog starts a slideshow, deletes, saves to the gallery or emails the current
 * item; the last three run as background tasks behind a non-cancelable progress dialog and act on
 * the result only if that dialog is still showing. onPause saves the page index, stops video and
 * dismisses those dialogs.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

import com.syviza.TrickyViewPager;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivity extends AutoLockActivity
{
	/**
	 * Copy of the folder's contents, rebuilt on each onResume; adapter positions, the pager index,
	 * playingIndex and delete positions all index into it.
	 */
	ArrayList<TimeLockApplication.ContentRecord> items;
	ContentsDao contentsDao;

	TrickyViewPager pager;
	MediaController mediaController;

	/**
	 * Path of the latest decrypted copy made for email sharing; createTempFile replaces it and
	 * onDestroy deletes the file.
	 */
	String tempFilePath;

	/**
	 * Pages are plain views added straight to the pager, so isViewFromObject compares identity and
	 * destroyItem just removes the view.
	 */
	private final PagerAdapter pagerAdapter = new PagerAdapter()
	{
		@Override
		public Object instantiateItem(ViewGroup parent, int position)
		{
			return createItemView(parent, position);
		}

		@Override
		public int getCount()
		{
			return items == null ? 0 : items.size();
		}

		@Override
		public void startUpdate(ViewGroup container)
		{
			super.startUpdate(container);
			Log.d("viewdebug", "");
		}

		// Photos become a zoomable PhotoView; videos inflate a layout whose clickable area starts
		// playback and whose thumbnail loads unencrypted. The id is set to the position so
		// playVideoAt can find the page with pager.findViewById(position); with items null nothing
		// is added and null is returned.
		public View createItemView(ViewGroup parent, int position)
		{
			View result = null;
			if(items != null)
			{
				TimeLockApplication.ContentRecord currentContent = items.get(position);
				if(currentContent.getType() == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal())
				{
					result = createPhotoView(parent, position);
				}
				else if(currentContent.getType() == TimeLockApplication.ContentEntry.ContentKind.Video.ordinal())
				{
					result = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_view_video, parent, false);
					result.findViewById(R.id.videoClickable).setOnClickListener(videoClickListener);
					loadImage(items.get(position).getThumbnail(), (ImageView) result.findViewById(R.id.thumbnail), false);
				}
				result.setTag(position);
				result.setId(position);
				parent.addView(result, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			return result;
		}

		@Override
		public void destroyItem(ViewGroup parent, int position, Object object)
		{
			parent.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

	};

	private final View.OnClickListener shareClickListener = new ShareClickListener();
	private View.OnClickListener stopClickListener = new StopSlideshowListener();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);

		pager = (TrickyViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(pageListener);
		pager.setAdapter(pagerAdapter);

		findViewById(R.id.stopSlideshow).setOnClickListener(stopClickListener);
		findViewById(R.id.share).setOnClickListener(shareClickListener);
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}

	public static String indexKey = "INDEX_KEY";

	/**
	 * Folder whose contents are shown, from the "folder" extra, 0 when absent.
	 */
	private int getFolderId()
	{
		return getIntent().getIntExtra("folder", 0);
	}

	protected int getStartIndex()
	{
		return getIntent().getIntExtra(indexKey, 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//reload items
		items = new ArrayList<TimeLockApplication.ContentRecord>(((TimeLockApplication) getApplication()).getContents(getFolderId()));
		// With no items the viewer closes instead of showing an empty pager.
		if(items.isEmpty())
		{
			//exit, there are no photos to show
			finish();
		}
		else
		{
			// Notifying before setCurrentItem keeps the pager's recorded count in line with items;
			// ViewPager throws if the adapter count changes without notification.
			pagerAdapter.notifyDataSetChanged();
			// The start page comes from the INDEX_KEY extra (kept up to date in onPause) and
			// defaults to 0.
			pager.setCurrentItem(getStartIndex());
			updateTitle();
		}
	}

	private Runnable slideshowRunnable = new SlideshowRunnable();
	private boolean slideshowRunning = false;

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Coming back (from the share chooser, say) reopens the page shown now, not the first one.
		getIntent().putExtra(indexKey, pager.getCurrentItem());

		// Dismissing the progress dialogs below makes their finish callbacks skip resumeIdleTimer,
		// so the timer is resumed here instead.
		resumeIdleTimer();
		if(videoView != null)
		{
			videoView.stopPlayback();
			videoView = null;
		}

		// Each task's finish step first checks that its dialog is still showing, so dismissing a
		// dialog here also makes that task drop its result.
		if(isSaveDialogShowing())
			getSaveDialog().dismiss();
		if(isDeleteDialogShowing())
			getDeleteDialog().dismiss();
		if(isPlayDialogShowing())
			getPlayDialog().dismiss();
		if(isEmailDialogShowing())
			getEmailDialog().dismiss();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The decrypted share copy sits in public storage, so it goes with the viewer.
		if(tempFilePath != null)
			new File(tempFilePath).delete();
	}

	@Override
	public void onBackPressed()
	{
		finishWithFade();
	}

	/**
	 * The transition override follows finish() so it replaces the default exit animation.
	 */
	private void finishWithFade()
	{
		finish();
		overridePendingTransition(R.anim.hold_fade_in, R.anim.hold_fade_out);
	}

	/**
	 * The single-argument load honours the application's image-loader switch and always treats the
	 * path as unencrypted.
	 */
	@Override
	protected void loadImage(String filePath, ImageView imageView)
	{
		if(((LanguageApplication) getApplication()).isImageLoaderEnabled())
		{
			loadImage(filePath, imageView, false);
		}
	}

	protected void loadImage(String filePath, ImageView imageView, boolean encrypted)
	{
		if(encrypted)
		{
			ImageLoader.getInstance().displayImage("localaeh256://" + filePath, imageView);
		}
		else
			ImageLoader.getInstance().displayImage("file://" + filePath, imageView);
	}

	/**
	 * Clamps a position that fell off the end after a delete: deleting the last of five items at
	 * index 4 leaves four items, so index 3 is shown. Setting the adapter again rebuilds all
	 * pages, so their ids match the shifted positions.
	 */
	private void showPageAt(int position)
	{
		if(position >= items.size())
			position = position - 1;
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(position);
		updateTitle();
	}

	@Override
	protected void onFaceDown()
	{
		// Playback is stopped and the reference dropped before the inherited face-down handling
		// runs.
		if(videoView != null)
		{
			videoView.stopPlayback();
			videoView = null;
		}
		super.onFaceDown();
	}

	@Override
	protected boolean usesStore()
	{
		return true;
	}

	/**
	 * Created on first use and reused; the same instance serves as the store and as the DAO passed
	 * to deleteContent.
	 */
	private ContentsDao getContentsDao()
	{
		if(contentsDao == null)
			contentsDao = new ContentsDao(this);
		return contentsDao;
	}

	@Override
	protected ActionComponent getStore()
	{
		return getContentsDao();
	}

	private void showShareDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.view_share_title)
				.setItems(R.array.view_share_options, new ShareOptionListener())
				.setOnCancelListener(new ResumeIdleListener())
				.create().show();
		// The idle timer is suspended while the dialog is open and resumed in ShareOptionListener,
		// or on cancel when the dialog is left with back or an outside tap.
		suspendIdleTimer();
	}

	/**
	 * Hook called by startSlideshow; GONE also frees the header's layout space.
	 */
	protected void hideHeaderForSlideshow()
	{
		findViewById(R.id.header).setVisibility(View.GONE);
	}

	/**
	 * slideshowRunning is what keeps SlideshowRunnable rescheduling itself after this first post.
	 */
	private void startSlideshow()
	{
		hideHeaderForSlideshow();

		findViewById(R.id.stopSlideshow).setVisibility(View.VISIBLE);
		slideshowRunning = true;
		scheduleNextSlide();
	}

	class ShareOptionListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The idle timer suspended in showShareDialog is resumed before any option; delete,
			// save and email then suspend it again for their own dialog.
			dialog.dismiss();
			resumeIdleTimer();

			// Indexes follow the order of R.array.view_share_options: 0 slideshow, 1 delete, 2
			// save to gallery, any other index email. Each acts on the page current when the
			// option is picked.
			if(which == 0)
			{
				//slideshow
				startSlideshow();
			}
			else if(which == 1)
			{
				//delete
				deleteItem(pager.getCurrentItem());
			}
			else if(which == 2)
			{
				//save to gallery
				saveToGallery(items.get(pager.getCurrentItem()));
			}
			else
			{
				//email
				shareByEmail(items.get(pager.getCurrentItem()));
			}
		}
	}

	class ShareClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			showShareDialog();
		}
	}


	/**
	 * Only clears the flag; a slide already posted still runs once, sees the flag off and stops
	 * without moving the page.
	 */
	private void stopSlideshow()
	{
		slideshowRunning = false;

		findViewById(R.id.header).setVisibility(View.VISIBLE);

		findViewById(R.id.stopSlideshow).setVisibility(View.GONE);
	}

	class StopSlideshowListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			stopSlideshow();
		}
	}

	/**
	 * Each slide is posted on the pager 3000 ms after the previous one.
	 */
	private void scheduleNextSlide()
	{
		pager.postDelayed(slideshowRunnable, 3000);
	}

	private void saveToGallery(final TimeLockApplication.ContentRecord item)
	{
		// Saving needs mounted external storage; otherwise only an informational dialog appears.
		if(Environment.getExternalStorageState() != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			getSaveDialog().setMessage(getString(R.string.view_save_back_processing));
			getSaveDialog().show();
			suspendIdleTimer();

			executeTask(new ProgressCallback()
			{
				protected Integer saveInBackground(Void... params)
				{
					// The current time in milliseconds keeps names apart between saves; photos go
					// to the public Pictures folder as .png, videos to Movies as .mp4.
					final String fileName = "timelockphotos" + System.currentTimeMillis();
					File savedFile;
					if(item.getType() == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal())
					{
						savedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName + ".png");
					}
					else
					{
						savedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName + ".mp4");
					}
					try
					{
						// An existing file is deleted and created again, with deleteFile as a last
						// attempt; every failure here is ignored and the copy still runs.
						if(!savedFile.createNewFile())
						{
							savedFile.delete();
							if(!savedFile.createNewFile())
							{
								deleteFile(savedFile.getAbsolutePath());
								savedFile.createNewFile();
							}
						}
					}
					catch(Exception fe)
					{
						//ignored, the copy is attempted anyway
					}

					try
					{
						// Decrypts the stored item into the public file with the application's
						// time key, passing this task so the copier can report progress.
						FileCopier.copyDecryptWithProgress(new File(item.getFilePath()), savedFile, TimeLockApplication.getTimeKey(), this);
					}
					catch(Exception e)
					{
						//ignored
					}

					try
					{
						// Two scan requests are made, a broadcast and MediaScannerConnection;
						// either one failing is ignored.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						scanIntent.setData(Uri.fromFile(savedFile));
						sendBroadcast(scanIntent);
					}
					catch(Exception se)
					{
						//scanner isn't supporting intent, do nothing
					}

					try
					{
						MediaScannerConnection.scanFile(PhotoViewActivity.this,
								new String[]{ savedFile.getAbsolutePath() },
								null, null);
					}
					catch(Exception me)
					{
						//scanner isn't supporting intent, do nothing
					}

					// Always reports 1, so a failed copy ends the same way as a successful one.
					return 1;
				}

				@Override
				protected Object doInBackground(Object[] params)
				{
					return saveInBackground((Void[]) params);
				}

				protected void updateProgress(Integer... values)
				{
					super.onProgressUpdate(values);
					// Only progress whose first value is at most 8888 updates the text; the second
					// and third values are shown divided by 1048576 with two decimals, negative
					// ones as "?". For example, 5242880 and 10485760 read "5.00/10.00".
					if(values[0] <= 8888)
					{
						if(isSaveDialogShowing())
						{
							String message = getString(R.string.view_save_back_processing);
							if(values[1] >= 0 || values[2] >= 0)
							{
								message = message + "\n" + (values[1] < 0 ? "?" : String.format("%.2f", values[1] / 1048576f))
										+ "/" + (values[2] < 0 ? "?" : String.format("%.2f", values[2] / 1048576f));
							}
							getSaveDialog().setMessage(message);
						}
					}
				}

				protected void finishSave(Integer result)
				{
					Log.d("viewdebug", "saveBackGallery finish.");
					// If onPause already dismissed the dialog, the idle timer is not resumed here,
					// because onPause resumed it.
					if(isSaveDialogShowing())
					{
						getSaveDialog().dismiss();
						resumeIdleTimer();
					}
				}

				@Override
				protected void onProgressUpdate(Object[] values)
				{
					updateProgress((Integer[]) values);
				}

				@Override
				protected void onPostExecute(Object result)
				{
					finishSave((Integer) result);
				}
			});
		}
		else
		{
			new AlertDialog.Builder(this).setNeutralButton(R.string.btn_ok1, null).
					setMessage(R.string.view_saveback_sdcard).create().show();
		}
	}

	class SlideshowRunnable implements Runnable
	{

		@Override
		public void run()
		{

			// Advances one page, or wraps to the first after the last: with 3 items, index 2 goes
			// to 0.
			if(slideshowRunning)
			{
				int nextPage = pager.getCurrentItem();
				if(nextPage < pagerAdapter.getCount() - 1)
				{
					pager.setCurrentItem(++nextPage, true);
				}
				else
				{
					pager.setCurrentItem(0, true);
				}
				scheduleNextSlide();
			}
		}
	}

	/**
	 * Creates an empty file with prefix tmv in the public DCIM folder, .png for photos and .mp4
	 * otherwise, and records its path for the email intent.
	 */
	private void createTempFile(int itemType)
	{
		try
		{
			// The previous share's copy is no longer needed once the next one is prepared.
			if(tempFilePath != null)
				new File(tempFilePath).delete();
			File result;
			File externalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

			if(itemType == TimeLockApplication.ContentEntry.ContentKind.Photo.ordinal())
			{
				result = File.createTempFile("tmv", ".png", externalStorage);
			}
			else
			{
				result = File.createTempFile("tmv", ".mp4", externalStorage);
			}
			// The file is removed when the next share is prepared or the viewer is destroyed, and
			// at the latest when the VM exits.
			result.deleteOnExit();
			tempFilePath = result.getAbsolutePath();
		}
		catch(Exception e)
		{
			//failed to create the temp file, the path stays as it was
		}
	}

	private void shareByEmail(final TimeLockApplication.ContentRecord item)
	{
		// The temp copy needs mounted external storage; otherwise an explanatory dialog is shown.
		if(Environment.getExternalStorageState() != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			getEmailDialog().setMessage(getString(R.string.view_email_preparing));
			getEmailDialog().show();
			suspendIdleTimer();

			executeTask(new ProgressCallback()
			{

				@Override
				protected void onPostExecute(Object result)
				{
					finishEmail((Integer) result);
				}

				// Returns 1 on success, -1 when no temp path exists and -2 when creating or
				// decrypting throws. finishEmail opens the chooser only for a positive result and
				// shows an error only for -1, so -2 just closes the progress dialog.
				protected Integer prepareInBackground(Void... params)
				{
					try
					{
						// createTempFile runs on the background thread and writes tempFilePath,
						// which finishEmail later reads on the main thread.
						createTempFile(item.getType());
						if(tempFilePath == null)
						{
							return -1;
						}

						FileCopier.copyDecryptWithProgress(item.getFilePath(), new File(tempFilePath), TimeLockApplication.getTimeKey(), this);
					}
					catch(Exception e)
					{
						return -2;
					}
					return 1;
				}

				protected void updateProgress(Integer... values)
				{
					super.onProgressUpdate(values);
					if(values[0] <= 8888)
					{
						if(isEmailDialogShowing())
						{
							String message = getString(R.string.view_email_preparing);
							if(values[1] >= 0 || values[2] >= 0)
							{
								message = message + "\n" + (values[1] < 0 ? "?" : String.format("%.2f", values[1] / 1048576f))
										+ "/" + (values[2] < 0 ? "?" : String.format("%.2f", values[2] / 1048576f));
							}
							getEmailDialog().setMessage(message);
						}
					}
				}

				@Override
				protected Object doInBackground(Object[] params)
				{
					return prepareInBackground((Void[]) params);
				}

				@Override
				protected void onProgressUpdate(Object[] values)
				{
					updateProgress((Integer[]) values);
				}

				protected void finishEmail(Integer result)
				{
					if(isEmailDialogShowing())
					{
						getEmailDialog().dismiss();
						resumeIdleTimer();
						if(result > 0)
						{
							//success, launch the email intent
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("message/rfc822");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.view_share_email_content));
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(tempFilePath)));
							startActivity(Intent.createChooser(emailIntent, "Send email"));
						}
						else if(result == -1)
						{
							//fail, notify caller and do nothing
							new AlertDialog.Builder(PhotoViewActivity.this).
									setMessage(R.string.view_email_prepare_fail_external).setNeutralButton(R.string.btn_ok1, null).create().show();
						}
					}
				}

			});
		}
		else
		{
			new AlertDialog.Builder(this).setNeutralButton(R.string.btn_ok1, null).
					setMessage(R.string.view_email_sdcard).create().show();
		}
	}

	/**
	 * Progress dialogs are created lazily and are not cancelable, so only the task callbacks and
	 * onPause close them; the null-safe isXShowing checks let onPause test them without creating
	 * any.
	 */
	private AlertDialog deleteDialog;
	private AlertDialog playDialog;
	private AlertDialog emailDialog;

	private boolean isDeleteDialogShowing()
	{
		return deleteDialog != null && deleteDialog.isShowing();
	}

	private AlertDialog getDeleteDialog()
	{
		if(deleteDialog == null)
		{
			deleteDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.view_share_delete_processing).setCancelable(false).create();
		}
		return deleteDialog;
	}

	private AlertDialog saveDialog;

	private boolean isSaveDialogShowing()
	{
		return saveDialog != null && saveDialog.isShowing();
	}

	private AlertDialog getSaveDialog()
	{
		if(saveDialog == null)
		{
			saveDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.view_save_back_processing).setCancelable(false).create();
		}
		return saveDialog;
	}

	private boolean isPlayDialogShowing()
	{
		return playDialog != null && playDialog.isShowing();
	}

	private AlertDialog getPlayDialog()
	{
		if(playDialog == null)
		{
			playDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.view_play_preprocessing).setCancelable(false).create();
		}
		return playDialog;
	}

	private boolean isEmailDialogShowing()
	{
		return emailDialog != null && emailDialog.isShowing();
	}

	private AlertDialog getEmailDialog()
	{
		if(emailDialog == null)
		{
			emailDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.view_email_preparing).setCancelable(false).create();
		}
		return emailDialog;
	}

	private void deleteItem(final int position)
	{
		// Deletion goes through the application with the shared DAO and folder id off the main
		// thread; the list and pager change only afterwards, on the main thread.
		getDeleteDialog().show();
		suspendIdleTimer();
		executeTask(new AsyncTask()
		{

			@Override
			protected Object doInBackground(Object[] params)
			{
				return deleteInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				finishDelete((Integer) result);

			}

			protected Integer deleteInBackground(Void... params)
			{
				((TimeLockApplication) getApplication()).deleteContent(items.get(position), getContentsDao(), getFolderId());
				return 1;
			}

			protected void finishDelete(Integer result)
			{
				if(isDeleteDialogShowing())
				{
					getDeleteDialog().dismiss();
					resumeIdleTimer();
					if(((TimeLockApplication) getApplication()).isSoundDeletionActive())
						playSound(5);
					// deleteInBackground always returns 1, so the local list is updated after
					// every completed delete.
					if(result > 0)
					{
						items.remove(position);
						pagerAdapter.notifyDataSetChanged();

						//go to the next photo
						if(items.isEmpty())
							finishWithFade();
						else
						{
							showPageAt(position);
							// playingIndex is compared with the page now shown. Playing at 3 and
							// deleting position 1 shows page 1, and playingIndex becomes 2; if it
							// equals the shown page, playback stops and the index resets to -1.
							if(playingIndex > pager.getCurrentItem())
							{
								playingIndex--;
							}
							else if(playingIndex == pager.getCurrentItem())
							{
								playingIndex = -1;
								if(videoView != null)
								{
									videoView.stopPlayback();
									videoView = null;
								}
							}
							//else, removed an item which is not currently showing, and not before the video, do nothing
						}
					}
				}
			}

		});
	}

	/**
	 * Shows the one-based page and the count, e.g. page index 2 of 7 items as 3/7, and 0/0 with no
	 * items.
	 */
	private void updateTitle()
	{
		int itemCount = items == null ? 0 : items.size();
		if(itemCount == 0)
			((TextView) findViewById(R.id.title)).setText("0/0");
		else
			((TextView) findViewById(R.id.title)).setText(String.format("%d/%d", pager.getCurrentItem() + 1, itemCount));
	}

	protected View createPhotoView(ViewGroup parent, int position)
	{
		PhotoView result = new PhotoView(parent.getContext());
		loadImage(items.get(position).getFilePath(), result, true);
		return result;
	}

	/**
	 * Page changes are followed only through scroll state: the title updates once scrolling
	 * settles, and starting a drag stops any video and restores the page's thumbnail and play
	 * overlay.
	 */
	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{

			//idle: refresh the title; dragging: stop the playing video
			if(state == ViewPager.SCROLL_STATE_IDLE)
			{
				updateTitle();
			}
			else if(state == ViewPager.SCROLL_STATE_DRAGGING)
			{
				if(videoView != null)
				{
					getVideoController().hide();
					videoView.stopPlayback();
					setOverlayVisible(false, currentView);
				}
			}
		}

		@Override
		public void onPageSelected(int position)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}
	};

	/**
	 * One MediaController is created on first use and reused for every video.
	 */
	public MediaController getVideoController()
	{
		if(mediaController == null)
		{
			mediaController = new MediaController(this);
		}
		return mediaController;
	}

	private void playCurrent()
	{
		preparePlayback(pager.getCurrentItem(), true, true);
	}


	/**
	 * decryptedPath holds the decrypted playback file. Null means the video is not decrypted yet.
	 */
	protected void preparePlayback(final int position, final boolean play, final boolean showProgress)
	{
		// A video is decrypted once into a temp file in the default temp directory, using
		// getPasscode() as the key. Its path stays on the record, so later plays go straight to
		// playVideoAt. play says whether to start afterwards; showProgress says whether the play
		// dialog is shown and the idle timer suspended.
		final TimeLockApplication.ContentRecord item = items.get(position);
		if(item.getDecryptedPath() == null)
		{
			if(showProgress)
			{
				getPlayDialog().setMessage(getString(R.string.view_play_preprocessing));
				getPlayDialog().show();
				suspendIdleTimer();
			}
			//playback not prepared, prepare it
			executeTask(new ProgressCallback()
			{

				@Override
				protected void onPostExecute(Object result)
				{
					finishDecrypt((Integer) result);
				}

				protected Integer decryptInBackground(Void... params)
				{
					int result = 0;
					try
					{
						File playbackFile = File.createTempFile("tmv", null);
						// The path is recorded before the copy; if the copy throws, finishDecrypt
						// clears it after showing the error.
						item.setDecryptedPath(playbackFile.getAbsolutePath());
						FileCopier.copyDecryptWithProgress(item.getFilePath(), playbackFile, getPasscode(), this);
					}
					catch(Exception e)
					{
						//error preparing the video, supply error message
						result = -1;
					}
					return result;
				}

				protected void updateProgress(Integer... values)
				{
					super.onProgressUpdate(values);
					if(values[0] <= 8888)
					{
						if(showProgress && isPlayDialogShowing())
						{
							String message = getString(R.string.view_play_preprocessing);
							if(values[1] >= 0 || values[2] >= 0)
							{
								message = message + "\n" + (values[1] < 0 ? "?" : String.format("%.2f", values[1] / 1048576f))
										+ "/" + (values[2] < 0 ? "?" : String.format("%.2f", values[2] / 1048576f));
							}
							getPlayDialog().setMessage(message);
						}
					}
				}

				protected void finishDecrypt(Integer result)
				{
					// With a progress dialog, the result is dropped if the dialog was already
					// dismissed, as onPause does; without one it is always handled.
					if((showProgress && isPlayDialogShowing()) || !showProgress)
					{
						if(showProgress)
						{
							getPlayDialog().dismiss();
							resumeIdleTimer();
						}

						if(result < 0)
						{
							//error preparing the video, supply error message
							new AlertDialog.Builder(PhotoViewActivity.this).setNeutralButton(R.string.btn_ok1, null).
									setMessage(R.string.view_decrypt_fail).create().show();
							item.setDecryptedPath(null);
						}
						else if(play)
						{
							playVideoAt(position);
						}
					}
				}

				@Override
				protected Object doInBackground(Object[] params)
				{
					return decryptInBackground((Void[]) params);
				}

				@Override
				protected void onProgressUpdate(Object[] values)
				{
					updateProgress((Integer[]) values);
				}
			});
		}
		else
		{
			//just play the video;
			if(play)
				playVideoAt(position);
		}
	}

	/**
	 * Wires both sides: the controller anchors to and drives the view, and the view is given the
	 * controller to show.
	 */
	private void attachController(VideoView videoView, MediaController controller)
	{
		controller.setAnchorView(videoView);
		controller.setMediaPlayer(videoView);
		videoView.setMediaController(controller);
	}

	/**
	 * The page is found by the id equal to its position set in createItemView, so that page must
	 * be instantiated. Hiding its overlay reveals the VideoView, and playingIndex and currentView
	 * record the playing page for delete and drag handling.
	 */
	protected void playVideoAt(int position)
	{
		TimeLockApplication.ContentRecord item = items.get(position);

		playingIndex = position;
		currentView = pager.findViewById(position);
		videoView = (VideoView) currentView.findViewById(R.id.video);
		videoView.setVideoPath(item.getDecryptedPath());
		setOverlayVisible(true, currentView);
		attachController(videoView, getVideoController());
		videoView.start();
	}

	private void setOverlayVisible(boolean visible, View mainView)
	{
		if(visible)
		{
			mainView.findViewById(R.id.thumbnail).setVisibility(View.GONE);
			mainView.findViewById(R.id.play).setVisibility(View.GONE);
			mainView.findViewById(R.id.videoClickable).setVisibility(View.GONE);
		}
		else
		{
			mainView.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.play).setVisibility(View.VISIBLE);
			mainView.findViewById(R.id.videoClickable).setVisibility(View.VISIBLE);
		}
	}

	protected final View.OnClickListener videoClickListener = new PlayClickListener();

	/**
	 * Set by playVideoAt; cleared when onPause, onFaceDown or a delete of the playing page stops
	 * playback.
	 */
	VideoView videoView;
	View currentView;

	class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			//prepare the current video if needed and play it
			playCurrent();
		}
	}

	/**
	 * Position of the page whose video was last started, -1 for none; deleteItem shifts or clears
	 * it.
	 */
	int playingIndex = -1;
}
