/*
 * Shows one folder of the vault as a list of shelf rows, each holding up to four thumbnail or
 * sub-folder slots, and imports, deletes and exports items for that folder. The folder id comes
 * from the launching intent's "folder" extra, with 0 for the top level. onResume starts a
 * RefreshTask that asks the application to refresh that folder and then rebuilds items, which the
 * ListBinder adapter reads. Slot views carry an int tag, positive for a content record id and
 * negative for a folder id, and the click listeners and the shared selection table key on that
 * tag. Imports run as background tasks that write a thumbnail pair through ThumbnailHelper and
 * pass it to the application's storeItem, while a progress dialog keeps the idle timer suspended.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.NotesActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.SafeActivity;
import com.jalletor.timelockphotos.TimeLockApplication;
import com.jalletor.timelockphotos.TimeLockApplication.ContentEntry;
import com.jalletor.timelockphotos.TimeLockApplication.ContentEntry.ContentKind;
import com.jalletor.timelockphotos.TimeLockApplication.ContentGroupItem;
import com.jalletor.timelockphotos.TimeLockApplication.ContentRecord;
import com.jalletor.timelockphotos.TimeLockApplication.FolderEntry;
import com.jalletor.timelockphotos.TimeLockApplication.FolderGroupItem;
import com.jalletor.timelockphotos.TimeLockApplication.ListItem;
import com.jalletor.timelockphotos.TimeLockApplication.NamedFolderEntry;
import com.jalletor.timelockphotos.TimeLockApplication.RefreshableItem;
import com.jalletor.timelockphotos.ViewActivity;
import com.jalletor.timelockphotos.VoicesActivity;

import common.view.FullWidthImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SafeFolderActivity extends AutoLockActivity
{

	/**
	 * True while the user is picking slots for delete or save. Change it through setMultiSelect so
	 * the toast, the selection table and the button bar stay in step.
	 */
	private boolean multiSelect = false;
	/**
	 * Passed to the ListBinder as one layout per view type. bindView reads each view type as a
	 * ListItem.ItemType ordinal, so the order here has to follow that enum. The header layout
	 * serves two of the types.
	 */
	final static int[] layoutIds = new int[] { R.layout.activity_safe_empty, R.layout.activity_safe_header,
			R.layout.activity_safe_content, R.layout.activity_safe_header, R.layout.activity_safe_contentf };

	/**
	 * Parallel slot tables: shelf slot i uses containerIds[i], imageIds[i] and textIds[i], so all
	 * of them must keep the same length and order.
	 */
	final static int[] containerIds = new int[] { R.id.img1container, R.id.img2container, R.id.img3container,
			R.id.img4container };
	static final int[] imageIds = new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
	static final int[] textIds = new int[] { R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4 };
	ContentsDao contentsDao;
	FoldersDao foldersDao;
	/**
	 * Set in onCreate and cleared by the first refresh result or by onRestoreInstanceState. While
	 * it is true, a refresh always does a full reload.
	 */
	boolean restoring = false;

	/**
	 * Timestamp of the folder detail seen by the last refreshItems call. A different timestamp
	 * forces a full adapter refresh; 0 means no folder was found.
	 */
	private long lastModified;
	/**
	 * Rows the adapter shows. refreshItems replaces the whole list and always pads it to at least
	 * five entries.
	 */
	ArrayList<ListItem> items;

	/**
	 * Hands the cached passcode on as an extra, so the next screen does not need it entered again.
	 */
	protected void startBillingActivity() {
        Intent intent = new Intent(this, BillingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intent_cache_passcode", getPasscode());
        startActivity(intent);
        overridePendingTransition(R.anim.hold_fade_in, R.anim.slide_out_to_right);
    }

	private void openFolder(int id)
	{
		// Fixed ids choose a dedicated activity. Every other id opens SafeActivity, and in each
		// case the id travels in the "folder" extra, which getFolderId reads back.
		Intent intent;
		if (id == 2147483646) // notes folder
		{
			intent = new Intent(this, NotesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else if (id == 2147483645) // voice folder
		{
			intent = new Intent(this, VoicesActivity.class);
		} else
			intent = new Intent(this, SafeActivity.class);
		intent.putExtra("folder", id);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}

	/**
	 * Leaving the top level (id 0) also clears all content the application holds, uses a different
	 * animation and may play sound 6. Leaving a sub folder only finishes this activity.
	 */
	private void exitFolder()
	{
		if (getFolderId() == 0)
		{
			((TimeLockApplication) getApplication()).clearAllContent();
			finish();
			overridePendingTransition(R.anim.slide_in_from_top, R.anim.hold_fade_out);
			if (((TimeLockApplication) getApplication()).isSoundSafeActive())
				playSound(6);
		} else
		{
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
	}

	/**
	 * position is an index into the application's getContents list for this folder, not a record
	 * id. onItemClicked does that conversion first.
	 */
	private void openItem(int position)
	{
		Intent intent = new Intent(this, ViewActivity.class);
		intent.putExtra(ViewActivity.EXTRA_POSITION, position);
		intent.putExtra("folder", getFolderId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold_fade_out);
	}

	/**
	 * A missing extra yields 0, which the rest of the class treats as the top level.
	 */
	protected int getFolderId()
	{
		return getIntent().getIntExtra("folder", 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the first RefreshTask result after a fresh start forces a
		// full reload.
		restoring = true;
		super.onCreate(savedInstanceState);
		// The top level uses its own layout. Sub folders share one layout whose title is set per
		// folder id, and the folder with the first fixed id also hides its add button.
		if (getFolderId() == 0)
		{
			setContentView(R.layout.activity_safe);
		} else
		{
			if (getFolderId() == 2147483642) // spy folder
			{
				setContentView(R.layout.activity_safe_folder);
				((TextView) findViewById(R.id.title)).setText(R.string.safe_folder_spy_title);
				findViewById(R.id.add).setVisibility(View.GONE);
			} else if (getFolderId() == Integer.MAX_VALUE) // secured folder
			{
				setContentView(R.layout.activity_safe_folder);
				((TextView) findViewById(R.id.title)).setText(R.string.safe_folder_secured_title);
			}
			else if (getFolderId() == 2147483644) // attachment folder
			{
				setContentView(R.layout.activity_safe_folder);
				((TextView) findViewById(R.id.title)).setText(R.string.attachment_folder);
			}
			else
			{
				setContentView(R.layout.activity_safe_folder);
				// Default title for ordinary folders. The lookup below replaces it with the
				// folder's stored name.
				String title = getString(R.string.safe_folder_title);
				try
				{
					// If the folder lookup fails, the generic folder title is kept.
					title = ((TimeLockApplication) getApplication()).getFolders().get(getFolderId())
							.getName();
				} catch (Exception e)
				{
				}
				((TextView) findViewById(R.id.title)).setText(title);
			}
		}
		// These steps look up views, so they must run after setContentView above.
		bindAdapter();
		bindButtons();
		bindSettings();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (restoring)
		{
			// Once the system restores state, the next refresh result alone decides whether to
			// reload.
			restoring = false;
		}
		super.onRestoreInstanceState(savedInstanceState);
		// The passcode saved in onSaveInstanceState becomes the time key only when no key is set,
		// so a key set since then is not overwritten.
		if (savedInstanceState.containsKey("cachePasscode"))
		{
			String passcode = savedInstanceState.getString("cachePasscode");
			if (passcode != null && (TimeLockApplication.getTimeKey() == null || TimeLockApplication.getTimeKey().length() <= 0))
				TimeLockApplication.setTimeKey(passcode);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Leaving selection mode here clears any selection left over from before the pause,
		// because slot views are rebound by the refresh.
		setMultiSelect(false);
		refreshOnResume();
	}

	/**
	 * Starts a RefreshTask through startRefresh, so every resume refreshes the list.
	 */
	protected void refreshOnResume()
	{
		// Subclasses can override this to skip or delay the refresh on resume.
		startRefresh();
	}

	protected void startRefresh()
	{
		// Each call builds a new task, since an AsyncTask instance can only run once.
		BaseActivity.executeTask(new RefreshTask());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The dialogs are dismissed and selection mode is left so nothing stays open over a paused
		// activity. dismissAddProgress resumes the idle timer again only if its dialog was
		// showing.
		resumeIdleTimer();
		dismissAddProgress();
		setMultiSelect(false);
		if (isDeleteDialogShowing())
			getDeleteDialog().dismiss();
		if (isSaveDialogShowing())
			getSaveDialog().dismiss();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onRestoreInstanceState under the same key.
		outState.putString("cachePasscode", getPasscode());
	}

	@Override
	public void onBackPressed()
	{
		// Back first leaves selection mode; only a second press leaves the folder.
		if (multiSelect)
		{
			setMultiSelect(false);
		} else
			exitFolder();
	}

	/**
	 * Hook that runs after every RefreshTask result; empty here.
	 */
	protected void onRefreshDone()
	{
	}

	protected void reloadList()
	{
		// A forced refresh always rebuilds every row through adapter.refresh.
		refreshItems(true);
	}

	private void refreshItems(boolean forced)
	{
		// Decides between a full adapter refresh and rebinding a single visible row. The folder's
		// timestamp, a change in row count or the caller can each force the full refresh.
		boolean refresh = forced;
		ArrayList<ListItem> items = null;
		FolderDetail folder = ((TimeLockApplication) getApplication()).getFolder(getFolderId());
		if (folder != null)
		{
			if (folder.timestamp != lastModified)
			{
				refresh = true;
				lastModified = folder.timestamp;
			}
			// getLabels gives the grouped rows (headers and shelves) for this folder.
			items = folder.getLabels();
		} else
		{
			lastModified = 0;
		}

		if (items == null)
		{
			items = new ArrayList<ListItem>();
		} else
		{
			// The padding below works on this copy, so the list returned by getLabels is left
			// unchanged.
			items = new ArrayList<ListItem>(items);
		}
		// A list with exactly one row is emptied. For example, a one-row folder ends up as five
		// EmptyItem rows after the loop below.
		if (items.size() == 1)
		{
			items.clear();
		}
		// pad the list with empty rows up to five
		for (int i = items.size(); i < 5; i++)
		{
			items.add(new TimeLockApplication.EmptyItem());
		}
		// A different row count forces the full path, because the partial path below indexes items
		// by the list view's current positions.
		if (this.items != null && this.items.size() != items.size())
			refresh = true;
		this.items = items;
		if (!refresh)
		{
			// only rebind the first visible row that needs it
			ListView listView = (ListView) this.findViewById(R.id.list);
			// Example: if rows 2 to 6 are visible and row 4 is the first RefreshableItem, getView
			// rebinds child 2 (4 - 2) in place and stops.
			int start = listView.getFirstVisiblePosition();
			int end = listView.getLastVisiblePosition();
			for (int i = start; i <= end; i++)
			{
				if (items.get(i) instanceof RefreshableItem)
				{
					listView.getAdapter().getView(i, listView.getChildAt(i - start), listView);
					break;
				}
			}
		} else
		{
			// Full path: every row is rebound from the new items.
			adapter.refresh();
		}
	}

	/**
	 * Resets every selected slot to the unselected grey before emptying the table. multiSelect is
	 * set directly, so no toast is shown and the buttons are not updated here.
	 */
	private void clearSelection()
	{
		for (View selected : getSelectedMap().values())
		{
			selected.setBackgroundColor(0xff545454);
		}
		getSelectedMap().clear();
		multiSelect = false;
	}

	private void bindAdapter()
	{
		adapter.bindListView(this, R.id.list);
	}

	/**
	 * Adapter over items. createView wires slot listeners once per new row view, and bindView
	 * fills slots and tags them each time a row is shown.
	 */
	final ListBinder<ListItem> adapter = new ListBinder<ListItem>(layoutIds)
	{
		public ArrayList<ListItem> getItems()
		{
			return items;
		}

		public View createView(int position, int viewType, android.view.ViewGroup parent)
		{
			View view = super.createView(position, viewType, parent);
			if (viewType == ListItem.ItemType.GroupContent.ordinal()
					|| viewType == ListItem.ItemType.GroupFolders.ordinal())
			{
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// widthRatio is the screen width in inches. Example: 1080 px at 480 dpi gives
				// 2.25, so the shelf gets 9 px of bottom padding.
				float widthRatio = 1.0f * metrics.widthPixels / metrics.densityDpi;
				view.findViewById(R.id.shelfContainer).setPadding(0, 0, 0, (int) (widthRatio * 4));

				// Listeners are set only when a view is created. The slot's tag, which they read,
				// is set later in bindView for each binding.
				for (int i = 0; i < imageIds.length; i++)
				{
					View imageView = view.findViewById(containerIds[i]);
					imageView.setOnClickListener(folderClickListener);
					imageView.setOnLongClickListener(folderLongClickListener);
				}
			}
			if (viewType == ListItem.ItemType.GroupFolderHeader.ordinal())
			{
				((TextView) view.findViewById(R.id.title)).setText(R.string.safe_folder_title);
			}
			return view;
		};

		public void bindView(int position, int viewType, View view)
		{
			ListItem item = getItemAt(position);
			// The view type is read as an ItemType ordinal, matching the order of layoutIds.
			switch (ListItem.ItemType.values()[viewType])
			{
				case GroupHeader:
					TextView text = (TextView) view.findViewById(R.id.title);
					if (item != null && text != null)
					{
						text.setText(item.getTitle());
					}
					break;
				case GroupEmpty:
				case GroupFolderHeader:
					break;
				default:
					if (item == null)
						for (int i = 0; i < containerIds.length; i++)
						{
							View imgContainer = view.findViewById(containerIds[i]);
							imgContainer.setBackgroundColor(0xff545454);
						}
					// One pass per filled slot; getCount is at most four here, since the slot
					// tables have four entries.
					for (int i = 0; i < item.getCount(); i++)
					{
						Object itm = null;
						if (item instanceof ContentGroupItem)
						{
							itm = ((ContentGroupItem) item).getContentItems().get(i);
						} else if (item instanceof FolderGroupItem)
						{
							itm = ((FolderGroupItem) item).getFolderEntries().get(i);
						}
						if (itm != null)
						{
							// positive tags mark content items, negative ones folders
							int id = 0;
							// Example: a content entry with media id 12 is tagged 12, and folder 7
							// is tagged -7.
							if (itm instanceof ContentEntry)
							{
								id = ((MediaItemWrapper) itm).media.getId();
							} else if (itm instanceof FolderEntry)
							{
								id = -((FolderEntry) itm).getFolderId();
							}
							View imgContainer = view.findViewById(containerIds[i]);
							imgContainer.setVisibility(View.VISIBLE);
							imgContainer.setTag(id);
							// Background shows state: white when selected, transparent for a
							// folder slot and grey for an unselected content slot.
							if (getSelectedMap().containsKey(id))
								imgContainer.setBackgroundColor(Color.WHITE);
							else if (id < 0)
								imgContainer.setBackgroundColor(Color.TRANSPARENT);
							else
								imgContainer.setBackgroundColor(0xff545454);
							FullWidthImageView imageView = (FullWidthImageView) view
									.findViewById(SafeFolderActivity.imageIds[i]);
							// Folder slots pick an icon by entry id, 1 to 5 for the special
							// folders. Any other id gets the plain folder icon.
							if (!(itm instanceof ContentEntry) && itm instanceof FolderEntry)
							{
								switch (((FolderEntry) itm).getEntryId())
								{
									case 1:
										imageView.setImageBitmap(SafeFolderActivity.this.getSecuredIcon());
										break;
									case 2:
										imageView.setImageBitmap(SafeFolderActivity.this.getIntruderIcon());
										break;
									case 3:
										imageView.setImageBitmap(SafeFolderActivity.this.getNotesIcon());
										break;
									case 4:
										imageView.setImageBitmap(SafeFolderActivity.this.getVoiceIcon());
										break;
									case 5:
										imageView.setImageBitmap(SafeFolderActivity.this.getAttachmentIcon());
										break;
									default:
										imageView.setImageBitmap(SafeFolderActivity.this.getFolderIcon());
										break;
								}
							}
							// A content slot shows its item's thumbnail (a plain PNG beside the
							// encrypted file); the launcher icon only stands in for a record without one.
							else if (itm instanceof MediaItemWrapper)
								loadImage(((MediaItemWrapper) itm).media.getThumbnail(), imageView);
							else
								imageView.setImageBitmap(SafeFolderActivity.this.getLauncherIcon());
							// Only named folder entries get a caption. Entries 1 to 5 hide theirs,
							// and other folders show their stored name.
							View textView = view.findViewById(SafeFolderActivity.textIds[i]);
							Log.w("text", "text" + textView);
							if (textView != null && textView instanceof TextView && itm instanceof NamedFolderEntry)
							{
								switch (((FolderEntry) itm).getEntryId())
								{
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
										textView.setVisibility(View.INVISIBLE);
										break;
									default:
										textView.setVisibility(View.VISIBLE);
										((TextView) textView).setText(((NamedFolderEntry) itm).getName());
										break;
								}
							}
						}
					}
					// hide unused slots of the shelf
					for (int i = item.getCount(); i < SafeFolderActivity.imageIds.length; i++)
					{
						View img = view.findViewById(SafeFolderActivity.containerIds[i]);
						img.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	};

	/**
	 * Each icon is decoded on first use and then reused for every row of this activity.
	 */
	Bitmap folderIcon;

	Bitmap getFolderIcon()
	{
		if (folderIcon == null)
			folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_normal);
		return folderIcon;
	}


	Bitmap securedIcon;

	Bitmap getSecuredIcon()
	{
		if (securedIcon == null)
			securedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_secured);
		return securedIcon;
	}

	Bitmap intruderIcon;

	Bitmap getIntruderIcon()
	{
		if (intruderIcon == null)
			intruderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_intruder);
		return intruderIcon;
	}

	Bitmap notesIcon;

	Bitmap getNotesIcon()
	{
		if (notesIcon == null)
			notesIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_notes);
		return notesIcon;
	}

	Bitmap voiceIcon;

	Bitmap getVoiceIcon()
	{
		if (voiceIcon == null)
			voiceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_voice);
		return voiceIcon;
	}

	Bitmap attachmentIcon;

	Bitmap getAttachmentIcon()
	{
		if (attachmentIcon == null)
			attachmentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_folder_attachment);
		return attachmentIcon;
	}

	Bitmap launcherIcon;

	Bitmap getLauncherIcon()
	{
		if (launcherIcon == null)
			launcherIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		return launcherIcon;
	}

	private final View.OnLongClickListener folderLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			// the slot's id is stored in its tag
			if (multiSelect)
				return false;
			// The tag set in bindView: a record id, or a negated folder id.
			int id = getIntTag(v);
			// A folder slot never starts a selection here. onFolderLongClick only decides whether
			// the long press is consumed.
			if (id < 0)
			{
				return onFolderLongClick(-id);
			}
			// A long press on a content slot starts selection mode with that slot already
			// selected.
			getSelectedMap().put(id, v);
			setMultiSelect(true);
			v.setBackgroundColor(Color.WHITE);
			return true;
		}
	};
	private final View.OnClickListener folderClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Slots hidden by bindView stay clickable views, so this visibility check keeps them
			// from acting.
			if (v != null && v.getVisibility() == View.VISIBLE)
			{
				int id = getIntTag(v);
				if (!multiSelect)
					onItemClicked(id);
				else
				{
					// In selection mode a folder tap is handed to onFolderClickedInSelection
					// (empty here), and content taps toggle the slot.
					if (id < 0)
						onFolderClickedInSelection(-id);
					else if (getSelectedMap().containsKey(id))
					{
						getSelectedMap().remove(id);
						v.setBackgroundColor(0xff545454);
						// Removing the last selected slot leaves selection mode.
						if (getSelectedMap().isEmpty())
							setMultiSelect(false);
					} else
					{
						getSelectedMap().put(id, v);
						v.setBackgroundColor(Color.WHITE);
					}
				}
			}
		}
	};

	/**
	 * Maps a slot tag to its slot view, so backgrounds can be reset on clear. It is created on
	 * first use.
	 */
	private Hashtable<Integer, View> selectedItems = null;

	private Hashtable<Integer, View> getSelectedMap()
	{
		if (selectedItems == null)
			selectedItems = new Hashtable<Integer, View>();
		return selectedItems;
	}

	private void setMultiSelect(boolean multiSelect)
	{
		// The toast, and the clear when turning off, happen only on a real change. The buttons
		// below are set on every call.
		if (this.multiSelect != multiSelect)
		{
			showMultiSelectToast(multiSelect);
			this.multiSelect = multiSelect;
		}
		if (this.multiSelect)
		{
			// The folder whose add button onCreate hides keeps it hidden in both modes.
			if (getFolderId() != 2147483642)
				findViewById(R.id.add).setVisibility(View.GONE);
			findViewById(R.id.save).setVisibility(View.VISIBLE);
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
		} else
		{
			if (getFolderId() != 2147483642)
				findViewById(R.id.add).setVisibility(View.VISIBLE);
			findViewById(R.id.save).setVisibility(View.GONE);
			findViewById(R.id.delete).setVisibility(View.GONE);
		}
	}

	private void showMultiSelectToast(boolean enable)
	{
		Toast.makeText(this, "Multiple Selection Mode: " + (enable ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
		// Runs before setMultiSelect stores the new value. clearSelection sets the flag to false
		// as well.
		if (!enable)
			clearSelection();
	}

	protected void onItemClicked(int id)
	{
		Log.d("meobudebug", "clicked on id: " + id);
		// Non-negative tags are record ids. The record is looked up in the folder's content list
		// to get the position ViewActivity expects.
		if (id >= 0)
		{ // item
			ArrayList<ContentRecord> records = ((TimeLockApplication) getApplication()).getContents(getFolderId());
			int index = -1;
			for (int i = 0; i < records.size(); i++)
				if (records.get(i).getId() == id)
				{
					index = i;
					break;
				}
			// A record no longer in the list is ignored.
			if (index >= 0)
				openItem(index);
		}
		else
		{ // folder
			// Negative tags hold the negated folder id.
			openFolder(-id);
		}
	}

	@Override
	protected boolean isSensorRequired()
	{
		// Enables the device sensor handling; onFaceDown then leaves the folder the same way as
		// back.
		return true;
	}

	@Override
	protected void onFaceDown()
	{
		exitFolder();
	}

	private void bindButtons()
	{
		findViewById(R.id.add).setOnClickListener(addListener);
		findViewById(R.id.folder).setOnClickListener(folderMenuListener);
		findViewById(R.id.delete).setOnClickListener(deleteListener);
		findViewById(R.id.save).setOnClickListener(saveListener);
	}

	private final View.OnClickListener addListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showAddOptions();
		}
	};

	private final View.OnClickListener folderMenuListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onFolderMenuClicked();
		}
	};

	private void onFolderMenuClicked()
	{
		// Only one action here; the folder menu button creates a folder through the overridable
		// hook.
		onNewFolder();
	}

	protected void showAddOptions()
	{
		// The listener maps positions 0 to 3 to the import actions and anything else to
		// onNewFolder. Dropping the last entry of a five-entry array therefore removes the folder
		// choice, in the fixed-id folder or when the AppFeatures setting is off.
		String[] items = getResources().getStringArray(R.array.safe_add_options);
		if (getFolderId() == 2147483642
				|| !((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[1]))
		{
			// drop the last option
			String[] newChoices = new String[items.length - 1];
			for (int i = 0; i < newChoices.length; i++)
				newChoices[i] = items[i];
			items = newChoices;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(R.string.safe_add_message);
		// Indexed by list position, so the options array may hold at most these five entries.
		final int[] iconIds = new int[] { R.drawable.icon_import_photo, R.drawable.icon_import_video,
				R.drawable.icon_import_capture, R.drawable.icon_import_record, R.drawable.icon_import_folder, };
		dialog.setAdapter(new ArrayAdapter<String>(SafeFolderActivity.this, android.R.layout.select_dialog_item,
				android.R.id.text1, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setBackgroundColor(0xff545454);
				textView.setTextColor(0xfff7f7f7);
				textView.setCompoundDrawablesWithIntrinsicBounds(iconIds[position], 0, 0, 0);
				// 10 dp in pixels, rounded: at density 3.0 this is 30.5, truncated to 30.
				textView.setCompoundDrawablePadding((int) (10 * getResources().getDisplayMetrics().density + 0.5f));
				return view;
			}
		}, new AddOptionListener()).setOnCancelListener(new ResumeIdleListener()).create().show();
		// The idle timer stays suspended while the dialog is open. AddOptionListener resumes it
		// when an option is picked, ResumeIdleListener when the dialog is cancelled.
		suspendIdleTimer();
	}

	class AddOptionListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The idle timer paused in showAddOptions is resumed before the chosen action runs.
			dialog.dismiss();
			resumeIdleTimer();
			if (which == 0)
				importPhotos();
			else if (which == 1)
				importVideos();
			else if (which == 2)
				capturePhoto();
			else if (which == 3)
				recordVideo();
			else
				onNewFolder();
		}
	};

	protected void onNewFolder()
	{
	}

	@Override
	protected void onUrisSelected(Uri[] resultUris)
	{
		// Picked items are stored as photos and captured items as videos. In the plain callbacks
		// the sources are kept, while the single-result callbacks below delete them after import.
		queueUris(resultUris, ContentKind.Photo.ordinal());
	}

	@Override
	protected void onFilesSelected(File[] resultFiles)
	{
		queueFiles(resultFiles, ContentKind.Photo.ordinal());
	}

	@Override
	protected void onMediaSelected(MediaPicker.PickedMedia[] mediaList)
	{
		processMedia(mediaList, ContentKind.Photo.ordinal(), false);
	}

	@Override
	protected void onUrisCaptured(Uri[] resultUris)
	{
		queueUris(resultUris, ContentKind.Video.ordinal());
	}

	@Override
	protected void onFilesCaptured(File[] resultFiles)
	{
		queueFiles(resultFiles, ContentKind.Video.ordinal());
	}

	@Override
	protected void onFileResult(File resultFile)
	{
		queueFilesWithDelete(new File[] { resultFile }, ContentKind.Photo.ordinal(), true);
	}

	@Override
	protected void onCapturedFile(File resultFile)
	{
		queueFilesWithDelete(new File[] { resultFile }, ContentKind.Video.ordinal(), true);
	}

	@Override
	protected void onUriResult(Uri resultUri)
	{
		queueUrisWithDelete(new Uri[] { resultUri }, ContentKind.Video.ordinal(), true);
	}

	/**
	 * One non-cancelable progress dialog, built once and reused for every import batch.
	 */
	private AlertDialog addDialog;

	protected boolean isAddDialogShowing()
	{
		return addDialog != null && addDialog.isShowing();
	}

	protected AlertDialog getAddDialog()
	{
		if (addDialog == null)
			addDialog = new AlertDialog.Builder(this).setMessage(R.string.safe_add_processing).setCancelable(false)
					.create();
		return addDialog;
	}

	protected void showAddProgress()
	{
		// Skipped while finishing, so no dialog is shown over a closing window. The idle timer
		// stays suspended until dismissAddProgress.
		if (!isFinishing())
		{
			getAddDialog().setMessage(getString(R.string.safe_add_processing));
			getAddDialog().show();
			suspendIdleTimer();
		}
	}

	protected void dismissAddProgress()
	{
		// Errors are swallowed, for example when the dialog's window is already gone.
		try
		{
			if (isAddDialogShowing())
			{
				getAddDialog().dismiss();
				resumeIdleTimer();
			}
		} catch (Exception e)
		{
		}
	}

	private void queueFiles(File[] resultFiles, int kind)
	{
		queueFilesWithDelete(resultFiles, kind, false);
	}

	private void queueFilesWithDelete(File[] resultFiles, int kind, boolean deleteSource)
	{
		// The folder id is read now, before the task starts, so the import goes to the folder
		// shown when it was queued.
		processFiles(resultFiles, kind, deleteSource, getFolderId());
	}

	protected void processFiles(final File[] files, final int kind, final boolean deleteSource,
			final int folderId)
	{
		showAddProgress();
		// Progress flows from the worker through reportProgress to showProgress on the main
		// thread, and the failure count flows to finishTask.
		BaseActivity.startTask(new AsyncTaskAdapter()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				return computeInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				finishTask((Integer) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				showProgress((Integer[]) values);
			}

			protected Integer computeInBackground(Void... p1)
			{
				int unsupportCount = 0;
				// A null array imports nothing and reports no failures.
				if (files == null)
					return unsupportCount;
				// total and done feed the progress numbers that showProgress formats, for example
				// "3 of 10".
				total = files.length;
				boolean external = ((TimeLockApplication) getApplication()).isStoreExternalEnabled();
				for (int i = 0; i < files.length; i++)
				{
					done = i + 1;
					reportProgress(-1, -1);
					File file = files[i];
					// A fresh pair of temp paths for each file. storeItem takes them over on
					// success, and both are deleted on failure.
					String[] thumbPaths = ThumbnailHelper.createTempPaths(SafeFolderActivity.this, external);
					try
					{
						ThumbnailHelper.generateThumbnailWithProgress(file, kind, thumbPaths, this);
						((TimeLockApplication) getApplication()).storeItem(thumbPaths, kind, getContentsDao(), getFoldersDao(),
								file.lastModified(), folderId);
						// The source is removed only after storeItem has returned, so a failed
						// store keeps the original.
						if (deleteSource)
						{
							try
							{
								file.delete();
							} catch (Exception e)
							{
							}
						}
					} catch (Exception ex)
					{
						Log.w("meobuwarning", "Create file fail: " + ex.getMessage());
						ex.printStackTrace();
						// Counted failures decide between a reload and a not-supported toast in
						// finishTask.
						unsupportCount++;
						try
						{
							new File(thumbPaths[0]).delete();
						} catch (Exception ex2)
						{
						}
						try
						{
							new File(thumbPaths[1]).delete();
						} catch (Exception ex2)
						{
						}
					}
				}
				return unsupportCount;
			}

			protected void finishTask(Integer unsupportCount)
			{
				dismissAddProgress();
				// Any failure skips the reload, even when other files in the batch were stored.
				if (unsupportCount <= 0)
				{
					reloadList();
					// Before KitKat, the user is offered deletion of the sources when the import
					// did not already delete them.
					if (!deleteSource && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
						new AlertDialog.Builder(SafeFolderActivity.this).setMessage(R.string.safe_import_delete_source)
								.setPositiveButton(R.string.safe_delete_confirm_yes, new DeleteSourceListener())
								.setNegativeButton(R.string.safe_delete_confirm_no, null).create().show();
				} else
				{
					if (unsupportCount == 1)
						Toast.makeText(SafeFolderActivity.this, R.string.safe_add_notsupport, Toast.LENGTH_SHORT)
								.show();
					else
						Toast.makeText(SafeFolderActivity.this,
								String.format(getString(R.string.safe_add_notsupport_count), unsupportCount),
								Toast.LENGTH_SHORT).show();
				}
			}

			protected void showProgress(Integer... progress)
			{
				super.onProgressUpdate(progress);
				// Index 1 and 2 fill the percentage message, and 3 and 4 are byte counts shown in
				// MiB, with a negative value shown as "?". Example: 3670016 bytes shows as 3.50.
				// Updates whose first value exceeds 8888 are not shown.
				if (progress[0] <= 8888 && isAddDialogShowing())
				{
					String message = String.format(getString(R.string.safe_add_percentage_processing), progress[1],
							progress[2]);
					if (progress[3] >= 0 || progress[4] >= 0)
					{
						String current = String.format("%.2f", progress[3] / 1048576f);
						String total = String.format("%.2f", progress[4] / 1048576f);
						message = message + "\n" + (progress[3] < 0 ? "?" : current) + "/"
								+ (progress[4] < 0 ? "?" : total);
					}
					getAddDialog().setMessage(message);
				}
			}

			// Deletes every file of the batch. The array is captured by the task, so the choice
			// applies to this batch only.
			class DeleteSourceListener implements DialogInterface.OnClickListener
			{
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex)
				{
					for (File file : files)
					{
						try
						{
							file.delete();
						} catch (Exception e)
						{
						}
					}
				}
			};
		});
	}

	private void queueUris(Uri[] resultUris, int kind)
	{
		queueUrisWithDelete(resultUris, kind, false);
	}

	private void queueUrisWithDelete(Uri[] resultUris, int kind, boolean deleteSource)
	{
		processUris(resultUris, kind, deleteSource, getFolderId());
	}

	protected void processUris(final Uri[] uris, final int kind, final boolean deleteSource, final int folderId)
	{
		// URIs are tried in up to five ways, and every failure is written to a temp log file that
		// can be attached to a support mail.
		showAddProgress();
		BaseActivity.launchTask(new AsyncTaskAdapter()
		{
			// Log of failed attempts, kept open for the whole batch; tempFile is handed to
			// showUnsupportedDialog.
			PrintStream logStream = null;
			File tempFile = null;

			@Override
			protected Object doInBackground(Object[] params)
			{
				return computeInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				finishTask((Integer) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				showProgress((Integer[]) values);
			}

			protected Integer computeInBackground(Void... p1)
			{
				int unsupportCount = 0;
				if (uris == null)
					return unsupportCount;
				total = uris.length;
				try
				{
					// If the log file cannot be created, logStream stays null and the checks below
					// skip logging.
					tempFile = FileCopier.createTempCacheFile(SafeFolderActivity.this);
					logStream = new PrintStream(tempFile);
				} catch (Exception e)
				{
				}
				boolean external = ((TimeLockApplication) getApplication()).isStoreExternalEnabled();

				FileInputStream fis = null;
				ParcelFileDescriptor pfd = null;
				boolean validPhoto;
				for (int i = 0; i < uris.length; i++)
				{
					// Each URI starts unread. Every attempt below runs only while validPhoto is
					// false, and each failed attempt deletes its partial thumbnails before the
					// next.
					validPhoto = false;
					File tmpFile = null;
					done = i + 1;
					reportProgress(-1, -1);
					logStream.println("##########Item." + i + "##########" + String.valueOf(uris[i]));
					long importingFileDate = 0;
					// The same thumbnail paths are reused by every attempt for this URI.
					String[] thumbPaths = ThumbnailHelper.createTempPaths(SafeFolderActivity.this, external);
					pfd = null;
					fis = null;

					// first try: read through a file descriptor
					try
					{
						pfd = getContentResolver().openFileDescriptor(uris[i], "r");
						FileDescriptor fd = pfd.getFileDescriptor();
						fis = new FileInputStream(fd);
						ThumbnailHelper.generateThumbnailFromStream(fd, fis, kind, thumbPaths, this);
						validPhoto = true;
						Log.d("meobudebug", "import at 1st try");
					} catch (Exception ex)
					{
						if (logStream != null)
						{
							logStream.println("###1st try###");
							ex.printStackTrace(logStream);
						}
					} finally
					{
						// Stream and descriptor are closed whether or not the first attempt
						// succeeded.
						try
						{
							if (fis != null)
								fis.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						try
						{
							if (pfd != null)
								pfd.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					if (!validPhoto)
					{
						new File(thumbPaths[0]).delete();
						new File(thumbPaths[1]).delete();
					}

					// second try: read a local file directly
					if (!validPhoto && uris[i].getScheme().contains("file"))
					{
						File file = new File(uris[i].getPath());
						if (file.exists())
						{
							try
							{
								ThumbnailHelper.generateThumbnailWithProgress(file, kind, thumbPaths, this);
								importingFileDate = file.lastModified();
								validPhoto = true;
								Log.d("meobudebug", "import at 2nd try");
							} catch (Exception ex)
							{
							}
						}
						if (!validPhoto)
						{
							new File(thumbPaths[0]).delete();
							new File(thumbPaths[1]).delete();
						}
					}

					// third try: read through an asset file descriptor
					if (!validPhoto)
					{
						AssetFileDescriptor apfd = null;
						FileInputStream fis2 = null;
						try
						{
							apfd = getContentResolver().openAssetFileDescriptor(uris[i], "r");
							FileDescriptor fd = apfd.getFileDescriptor();
							fis2 = new FileInputStream(fd);
							ThumbnailHelper.generateThumbnailFromStream(fd, fis2, kind, thumbPaths, this);
							validPhoto = true;
							Log.d("meobudebug", "import at 3rd try");
						} catch (Exception ex)
						{
						} finally
						{
							try
							{
								if (fis2 != null)
									fis2.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							try
							{
								if (apfd != null)
									apfd.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						if (!validPhoto)
						{
							new File(thumbPaths[0]).delete();
							new File(thumbPaths[1]).delete();
						}
					}

					// fourth try: copy the input stream to a temporary file
					if (!validPhoto)
					{
						InputStream is = null;
						try
						{
							is = getContentResolver().openInputStream(uris[i]);
							// The stream is copied to a temp file first, so the thumbnail step
							// gets a real file.
							tmpFile = File.createTempFile("mbu", null);
							FileCopier.copyFile(is, tmpFile);
							ThumbnailHelper.generateThumbnailWithProgress(tmpFile, kind, thumbPaths, this);
							validPhoto = true;
							Log.d("meobudebug", "import at 4th try");
						} catch (Exception ex)
						{
						} finally
						{
							if (is != null)
								try
								{
									is.close();
								} catch (IOException e)
								{
									e.printStackTrace();
								}
						}
						if (!validPhoto)
						{
							new File(thumbPaths[0]).delete();
							new File(thumbPaths[1]).delete();
						}
					}

					// fifth try: copy from whichever descriptor opens
					if (!validPhoto)
					{
						// Opens a plain descriptor first and falls back to an asset descriptor
						// only if that failed, then copies whichever stream opened into a temp
						// file.
						pfd = null;
						fis = null;
						AssetFileDescriptor apfd = null;
						try
						{
							pfd = getContentResolver().openFileDescriptor(uris[i], "r");
							fis = new FileInputStream(pfd.getFileDescriptor());
						} catch (Exception ex)
						{
						}
						try
						{
							if (fis == null)
							{
								apfd = getContentResolver().openAssetFileDescriptor(uris[i], "r");
								fis = new FileInputStream(apfd.getFileDescriptor());
							}
						} catch (Exception ex)
						{
						}
						try
						{
							if (fis != null)
							{
								tmpFile = File.createTempFile("mbu", null);
								FileCopier.copyFile(fis, tmpFile);
								ThumbnailHelper.generateThumbnailWithProgress(tmpFile, kind, thumbPaths, this);
								validPhoto = true;
								Log.d("meobudebug", "import at 5th try");
							}
						} catch (Exception ex)
						{
						}
						finally
						{
							try
							{
								if (fis != null)
									fis.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							try
							{
								if (pfd != null)
									pfd.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							try
							{
								if (apfd != null)
									apfd.close();
							} catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}

					if (validPhoto)
					{
						// Date order: the file's own date, then the date the media query returns,
						// then the current time when both give 0.
						long itemDate = importingFileDate;
						if (itemDate == 0)
						{
							itemDate = MediaPicker.queryMediaDate(SafeFolderActivity.this, uris[i]);
						}
						if (itemDate == 0)
						{
							itemDate = System.currentTimeMillis();
						}
						((TimeLockApplication) getApplication()).storeItem(thumbPaths, kind, getContentsDao(), getFoldersDao(),
								itemDate, folderId);
					} else
					{
						// Example: a batch of two failures where one URI matches the prefix
						// checked below gives 1 + 1 + 5016 = 5018.
						unsupportCount++;
						// items from Google apps are counted with an offset of 5016
						if (uris[i].toString().contains("com.google.android.apps"))
							unsupportCount += 5016;
					}

					// Sources are removed only when deleteSource is set: file URIs by path, other
					// URIs either directly or through the MediaStore row of the matching kind.
					// Errors are ignored per item.
					try
					{
						if (deleteSource)
						{
							if (uris[i].getScheme().contains("file"))
								new File(uris[i].getPath()).delete();
							else
							{
								// A parsed id of 0 or more selects the MediaStore images or video
								// row; a negative one deletes the URI itself.
								long id = ContentUris.parseId(uris[i]);
								if (id < 0)
									getContentResolver().delete(uris[i], null, null);
								else
								{
									Uri targetUri;
									if (kind == ContentKind.Photo.ordinal())
										targetUri = ContentUris.withAppendedId(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
									else
										targetUri = ContentUris.withAppendedId(
												MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
									getContentResolver().delete(targetUri, null, null);
								}
							}
						}
					} catch (Exception ex)
					{
					}
				}
				// The log is flushed and closed before the count returns, so the file is complete
				// when attached to a mail.
				try
				{
					if (logStream != null)
					{
						try
						{
							logStream.flush();
						} catch (Exception ex)
						{
						}
						try
						{
							logStream.close();
						} catch (Exception ex)
						{
						}
						logStream = null;
					}
				} catch (Throwable t)
				{
					t.printStackTrace();
				}
				return unsupportCount;
			}

			protected void finishTask(Integer unsupportCount)
			{
				// The count is compared against offsets from the top down, and the matched offset
				// is subtracted. Example: 5018 goes to the middle branch, shows the toast and
				// becomes 2.
				boolean showSupport = false;
				dismissAddProgress();
				if (unsupportCount > 0)
				{
					// large counts carry an offset that selects the message
					if (unsupportCount > 7524)
					{
						new AlertDialog.Builder(SafeFolderActivity.this).setMessage(R.string.safe_add_google_offline)
								.setNeutralButton(R.string.btn_ok1, null).create().show();
						// Example: 7530 shows the dialog and leaves 6.
						unsupportCount = unsupportCount - 7524;
					} else if (unsupportCount > 5016)
					{
						Toast.makeText(SafeFolderActivity.this, R.string.safe_add_notsupport_filebrowse,
								Toast.LENGTH_SHORT).show();
						unsupportCount = unsupportCount - 5016;
					} else if (unsupportCount > 2508)
					{
						new AlertDialog.Builder(SafeFolderActivity.this).setMessage(R.string.safe_add_google_offline)
								.setNeutralButton(R.string.btn_ok1, null).create().show();
						unsupportCount = unsupportCount - 2508;
					} else
					{
						showSupport = true;
					}
					// The list reloads only if at least one URI was stored. Example: three URIs
					// with one failure reload, while three failures out of three do not.
					if (unsupportCount < uris.length)
						reloadList();
					// Only counts below every offset reach the support dialog, which carries the
					// log file.
					if (showSupport)
						showUnsupportedDialog(tempFile, unsupportCount);
				} else
				{
					reloadList();
					// Same pre-KitKat offer as for files, reached only when every URI was stored.
					if (!deleteSource && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
						new AlertDialog.Builder(SafeFolderActivity.this).setMessage(R.string.safe_import_delete_source)
								.setPositiveButton(R.string.safe_delete_confirm_yes, new DeleteSourceListener())
								.setNegativeButton(R.string.safe_delete_confirm_no, null).create().show();
				}
			}

			protected void showProgress(Integer... progress)
			{
				super.onProgressUpdate(progress);
				// Updates above 8888 are written to the log as "[value]" and never reach the
				// dialog.
				if (progress[0] > 8888)
				{
					if (logStream != null)
						try
						{
							logStream.println("[" + progress[1] + "]");
						} catch (Exception ex)
						{
						}
				} else if (isAddDialogShowing())
				{
					String message = String.format(getString(R.string.safe_add_percentage_processing), progress[1],
							progress[2]);
					if (progress[3] >= 0 || progress[4] >= 0)
					{
						String current = String.format("%.2f", progress[3] / 1048576f);
						String total = String.format("%.2f", progress[4] / 1048576f);
						message = message + "\n" + (progress[3] < 0 ? "?" : current) + "/"
								+ (progress[4] < 0 ? "?" : total);
					}
					getAddDialog().setMessage(message);
				}
			}

			class DeleteSourceListener implements DialogInterface.OnClickListener
			{
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex)
				{
					// Repeats the deleteSource routing for every URI of the batch. Here a URI
					// whose id cannot be parsed keeps -1 and is deleted directly.
					for (int i = 0; i < uris.length; i++)
					{
						try
						{
							if (uris[i].getScheme().contains("file"))
								new File(uris[i].getPath()).delete();
							else
							{
								long id = -1;
								try
								{
									id = ContentUris.parseId(uris[i]);
								} catch (Exception ex)
								{
								}
								if (id < 0)
									getContentResolver().delete(uris[i], null, null);
								else
								{
									Uri targetUri;
									if (kind == ContentKind.Photo.ordinal())
										targetUri = ContentUris.withAppendedId(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
									else
										targetUri = ContentUris.withAppendedId(
												MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
									getContentResolver().delete(targetUri, null, null);
								}
							}
						} catch (Exception ex)
						{
						}
					}
				}
			};

		});
	}

	protected void showUnsupportedDialog(final File file, int unsupportCount)
	{
		String msg;
		// One failure gets the plain message, and more get the counted format.
		if (unsupportCount == 1)
			msg = getString(R.string.safe_add_notsupport);
		else
			msg = String.format(getString(R.string.safe_add_notsupport_count), unsupportCount);
		new AlertDialog.Builder(this).setMessage(msg).setNegativeButton(R.string.btn_ok1, null)
				.setPositiveButton(R.string.safe_import_faile_support, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Builds a support mail holding the device model and OS release, with the
						// import log attached as a file URI.
						String supportEmail = getString(R.string.settingSupportEmailTo);
						String supportContent = getString(R.string.settingSupportEmailContent1) + Build.MODEL
								+ getString(R.string.settingSupportEmailContent3) + Build.VERSION.RELEASE
								+ getString(R.string.settingSupportEmailContent4);
						String supportSubject = getString(R.string.settingSupportEmailSubject) + " / "
								+ getString(R.string.safe_import_faile_support_title);
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { supportEmail });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, supportSubject);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, supportContent);
						emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						startActivity(Intent.createChooser(emailIntent, "Send email"));
					}
				}).create().show();
	}

	/**
	 * Unlike processFiles, this reads the folder id when the task runs. Null entries are skipped
	 * without counting as failures.
	 */
	protected void processMedia(final MediaPicker.PickedMedia[] mediaList, final int kind, final boolean deleteSource)
	{
		showAddProgress();
		BaseActivity.startTask(new AsyncTaskAdapter()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				return computeInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				finishTask((Integer) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				showProgress((Integer[]) values);
			}

			protected Integer computeInBackground(Void... p1)
			{
				int unsupportCount = 0;
				if (mediaList == null)
					return unsupportCount;
				total = mediaList.length;
				boolean external = ((TimeLockApplication) getApplication()).isStoreExternalEnabled();
				for (int i = 0; i < mediaList.length; i++)
				{
					// A null entry is skipped before done advances, so the progress number can
					// jump past it.
					if (mediaList[i] == null)
						continue;
					done = i + 1;
					reportProgress(-1, -1);
					// A fresh pair of temp paths per entry, deleted again on failure.
					String[] thumbPaths = ThumbnailHelper.createTempPaths(SafeFolderActivity.this, external);
					File file;
					boolean deleteFile;
					try
					{
						file = new File(mediaList[i].path);
						ThumbnailHelper.generateThumbnailWithProgress(file, kind, thumbPaths, this);
						((TimeLockApplication) getApplication()).storeItem(thumbPaths, kind, getContentsDao(),
								getFoldersDao(), mediaList[i].date, getFolderId());
						// deleteFile is set only on success, and the catch continues the loop, so
						// a failed entry never reaches the deletion below.
						deleteFile = deleteSource;
					} catch (Exception ex)
					{
						Log.w("meobuwarning", "Create file fail: " + ex.getMessage());
						ex.printStackTrace();
						unsupportCount++;
						try
						{
							new File(thumbPaths[0]).delete();
						} catch (Exception ex2)
						{
						}
						try
						{
							new File(thumbPaths[1]).delete();
						} catch (Exception ex2)
						{
						}
						continue;
					}
					// Deletion removes both the MediaStore images row for the picked id and the
					// file at its path.
					if (deleteFile)
					{
						try
						{
							getContentResolver().delete(
									ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											mediaList[i].id), null, null);
						} catch (Exception ex)
						{
						}
						try
						{
							file.delete();
						} catch (Exception ex)
						{
						}
					}
				}
				return unsupportCount;
			}

			protected void finishTask(Integer unsupportCount)
			{
				dismissAddProgress();
				if (unsupportCount <= 0)
				{
					// Here the delete offer is shown before the reload, while the other import
					// paths reload first.
					if (!deleteSource && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
						new AlertDialog.Builder(SafeFolderActivity.this).setMessage(R.string.safe_import_delete_source)
								.setPositiveButton(R.string.safe_delete_confirm_yes, new DeleteSourceListener())
								.setNegativeButton(R.string.safe_delete_confirm_no, null).create().show();
					reloadList();
				} else
				{
					if (unsupportCount == 1)
						Toast.makeText(SafeFolderActivity.this, R.string.safe_add_notsupport, Toast.LENGTH_SHORT)
								.show();
					else
						Toast.makeText(SafeFolderActivity.this,
								String.format(getString(R.string.safe_add_notsupport_count), unsupportCount),
								Toast.LENGTH_SHORT).show();
				}
			}

			protected void showProgress(Integer... progress)
			{
				super.onProgressUpdate(progress);
				if (progress[0] <= 8888 && isAddDialogShowing())
				{
					String message = String.format(getString(R.string.safe_add_percentage_processing), progress[1],
							progress[2]);
					if (progress[3] >= 0 || progress[4] >= 0)
					{
						String current = String.format("%.2f", progress[3] / 1048576f);
						String total = String.format("%.2f", progress[4] / 1048576f);
						message = message + "\n" + (progress[3] < 0 ? "?" : current) + "/"
								+ (progress[4] < 0 ? "?" : total);
					}
					getAddDialog().setMessage(message);
				}
			}

			class DeleteSourceListener implements DialogInterface.OnClickListener
			{
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex)
				{
					// Like the import path, deletion removes both the MediaStore row and the file,
					// ignoring errors for each.
					for (int i = 0; i < mediaList.length; i++)
					{
						try
						{
							getContentResolver().delete(
									ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											mediaList[i].id), null, null);
						} catch (Exception ex)
						{
						}
						;
						try
						{
							new File(mediaList[i].path).delete();
						} catch (Exception ex)
						{
						}
						;
					}
				}
			};
		});
	}

	/**
	 * Progress dialog for deleteItems, built once and reused.
	 */
	private AlertDialog deleteDialog;

	private void confirmDeleteSelection()
	{
		// Nothing happens with an empty selection. The idle timer is suspended while the dialog is
		// open; "no" and cancel resume it through ResumeIdleListener, and "yes" resumes it itself.
		if (!getSelectedMap().isEmpty())
		{
			// folders are passed as negative ids, content items as list positions
			DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					resumeIdleTimer();
					// Example: selection {12, -4} with record 12 at index 3 of the list gives ids
					// {3, -4}. The order follows the hash table's keys.
					int[] ids = new int[getSelectedMap().size()];
					ArrayList<ContentRecord> records = ((TimeLockApplication) getApplication())
							.getContents(getFolderId());
					int index = 0;
					for (Integer key : getSelectedMap().keySet())
					{
						try
						{
							int id = key.intValue();
							if (id > 0)
							{
								// An id no longer in the list deletes nothing (removeFolder ignores it).
								ids[index] = Integer.MIN_VALUE;
								for (int i = 0; i < records.size(); i++)
									if (records.get(i).getId() == id)
									{
										ids[index] = i;
										break;
									}
							} else
								ids[index] = id;
						} catch (Exception ex)
						{
						}
						index++;
					}
					// Selection mode is left right after the task starts, which resets the
					// selected slots' backgrounds.
					deleteItems(ids);
					setMultiSelect(false);
				}

			};
			ResumeIdleListener resumeIdle = new ResumeIdleListener();
			new AlertDialog.Builder(this).setNegativeButton(R.string.safe_delete_confirm_no, resumeIdle)
					.setOnCancelListener(resumeIdle)
					.setPositiveButton(R.string.safe_delete_confirm_yes, deleteConfirmListener)
					.setMessage(String.format(getString(R.string.safe_delete_confirm), getSelectedMap().size()))
					.create().show();
			suspendIdleTimer();
		}
	}

	private boolean isDeleteDialogShowing()
	{
		return deleteDialog != null && deleteDialog.isShowing();
	}

	private AlertDialog getDeleteDialog()
	{
		if (deleteDialog == null)
			deleteDialog = new AlertDialog.Builder(SafeFolderActivity.this)
					.setMessage(R.string.view_share_delete_processing).setCancelable(false).create();
		return deleteDialog;
	}

	protected void deleteItems(final int[] ids)
	{
		// Non-negative entries are positions in the folder's content list, and negative ones are
		// negated folder ids.
		if (ids != null)
		{
			getDeleteDialog().show();
			suspendIdleTimer();
			BaseActivity.launchTask(new AsyncTask<Void, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(Void... params)
				{
					// A copy is taken before any deletion, so every position refers to the list as
					// it was when the task started.
					ArrayList<ContentRecord> contents = new ArrayList<ContentRecord>(((TimeLockApplication) getApplication()).getContents(getFolderId()));
					for (int i = 0; i < ids.length; i++)
					{
						Log.d("meobudebug", "delete: " + ids[i]);
						if (ids[i] >= 0)
						{
							try
							{
								((TimeLockApplication) getApplication()).deleteContent(contents.get(ids[i]),
										getContentsDao(), getFolderId());
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						} else
						{
							try
							{
								((TimeLockApplication) getApplication()).removeFolder(-ids[i], getFoldersDao(),
										getContentsDao());
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
					return 1;
				}

				@Override
				protected void onPostExecute(Integer result)
				{
					// If onPause already dismissed the dialog, the sound and the refresh are
					// skipped, and the refresh that onResume starts updates the list.
					if (isDeleteDialogShowing())
					{
						getDeleteDialog().dismiss();
						resumeIdleTimer();
						if (((TimeLockApplication) getApplication()).isSoundDeletionActive())
							playSound(5);
						// doInBackground always returns 1, so this refresh runs whenever the
						// dialog was still showing.
						if (result > 0)
							refreshItems(true);
					}
				}
			});
		}
	}

	private void saveSelectedItems()
	{
		// Collects the records of the selected content slots plus every record in the selected
		// folders and their sub folders, then exports them through saveBackup.
		if (!getSelectedMap().isEmpty())
		{
            ArrayList<ContentRecord> contents = new ArrayList<ContentRecord>();
            ArrayList<Integer> folders = new ArrayList<Integer>();
            ArrayList<ContentRecord> allContents = ((TimeLockApplication) getApplication()).getContents(getFolderId());
            Enumeration<Integer> selectedKeys = getSelectedMap().keys();
            while (selectedKeys.hasMoreElements()) {
                try {
                    int itemId = selectedKeys.nextElement();
                    if (itemId > 0) {
                        for (ContentRecord c : allContents) {
                            if (c.getId() == itemId) {
                                contents.add(c);
                                break;
                            }
                        }
                    }
                    // The negated key goes into the folder queue. A key with no snapshot entry is
                    // passed over through the catch in the loop below.
                    folders.add(-itemId);
                } catch (Exception ex) {
                }
            }
            // collect the contents of the selected folders and their sub folders
            Hashtable<Integer, FolderDetail> folderDetails = ((TimeLockApplication) getApplication()).getFolderSnapshot();
            // The queue grows while it is walked, so sub folders are visited breadth first. The
            // duplicate check makes each folder id appear only once.
            for (int i = 0; i < folders.size(); i++) {
                try {
                    FolderDetail folder = folderDetails.get(folders.get(i));
                    contents.addAll(folder.getItems());
                    for (int l = 0; l < folder.getSubFolders().size(); l++) {
                        int subFolderId = folder.getSubFolders().get(l).getId();
                        boolean isSubFolderExist = false;
                        for (int m = 0; m < folders.size(); m++) {
                            // folders.get(m) is unboxed to int for this comparison, so equal ids
                            // match by value.
                            if (folders.get(m) == subFolderId) {
                                isSubFolderExist = true;
                                break;
                            }
                        }
                        if (!isSubFolderExist){
                            folders.add(subFolderId);
                        }
                    }
                } catch (Exception ex) {
                }
            }
            ContentRecord[] items = new ContentRecord[contents.size()];
            for (int i = 0; i < contents.size(); i++) {
                items[i] = contents.get(i);
            }
            saveBackup(items);
            setMultiSelect(false);
        }
	}

	private AlertDialog saveDialog;

	private boolean isSaveDialogShowing()
	{
		return saveDialog != null && saveDialog.isShowing();
	}

	private AlertDialog getSaveDialog()
	{
		if (saveDialog == null)
			saveDialog = new AlertDialog.Builder(SafeFolderActivity.this)
					.setMessage(R.string.view_save_back_processing).setCancelable(false).create();
		return saveDialog;
	}

	private void saveBackup(final ContentRecord[] records)
	{
		// External storage must be mounted; otherwise a notice is shown and nothing is exported.
		if (records == null) return;
		String state = Environment.getExternalStorageState();
		if (state == null || !state.equals(Environment.MEDIA_MOUNTED))
		{
			new AlertDialog.Builder(SafeFolderActivity.this).setNeutralButton(R.string.btn_ok1, null)
					.setMessage(R.string.view_saveback_sdcard).create().show();
			return;
		}
		getSaveDialog().setMessage(getString(R.string.view_save_back_processing));
		getSaveDialog().show();
		suspendIdleTimer();
		BaseActivity.launchTask(new AsyncTaskAdapter()
		{
			@Override
			protected Object doInBackground(Object[] params)
			{
				return computeInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result)
			{
				finishTask((Integer) result);
			}

			@Override
			protected void onProgressUpdate(Object[] values)
			{
				showProgress((Integer[]) values);
			}

			protected Integer computeInBackground(Void... params)
			{
			    total = records.length;
				for (int i = 0; i < records.length; i++)
				{
					// done advances even for a null record, which is skipped without progress.
					done = i + 1;
					ContentRecord record = records[i];
					if (record == null) continue;
					reportProgress(-1, -1);
					// The file name comes from the current time; photos go to the public Pictures
					// folder as .png and other kinds to Movies as .mp4.
					String name = "timelockphotos" + System.currentTimeMillis();
					File destFile;
					if (record.getType() == ContentKind.Photo.ordinal())
						destFile = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name
										+ ".png");
					else
						destFile = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
								name + ".mp4");
					try
					{
						// When createNewFile reports the file already exists, the file is deleted
						// and created again. Errors here are ignored and the copy below still
						// runs.
						if (!destFile.createNewFile())
						{
							destFile.delete();
							if (!destFile.createNewFile())
							{
								deleteFile(destFile.getAbsolutePath());
								destFile.createNewFile();
							}
						}
					} catch (Exception ex)
					{
					}
					String filePath = record.getFilePath();
					File file = new File(filePath);
					// Decrypts the stored file with the session passcode straight into the public
					// file, reporting byte progress to this task.
					FileCopier.copyDecryptWithProgress(file, destFile, getPasscode(), this);
					try
					{
						// The file is announced both through the scan broadcast and through
						// MediaScannerConnection, each guarded on its own.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						intent.setData(Uri.fromFile(destFile));
						sendBroadcast(intent);
					} catch (Exception ex)
					{
					}
					try
					{
						MediaScannerConnection.scanFile(SafeFolderActivity.this, new String[] {
								destFile.getAbsolutePath() },
								null, null);
					} catch (Exception ex)
					{
					}
				}
				return 1;
			}

			protected void showProgress(Integer... progress)
			{
				super.onProgressUpdate(progress);
				// Same progress layout as the imports, with the save message as the format.
				if (progress[0] <= 8888 && isSaveDialogShowing())
				{
					String message = String.format(getString(R.string.view_save_back_processing_many), progress[1], progress[2]);
                    if (progress[3] >= 0 || progress[4] >= 0)
                    {
                        String current = String.format("%.2f", progress[3] / 1048576f);
                        String total = String.format("%.2f", progress[4] / 1048576f);
                        message = message + "\n" + (progress[3] < 0 ? "?" : current) + "/"
                                + (progress[4] < 0 ? "?" : total);
                    }
                    getSaveDialog().setMessage(message);
                }
            }

            protected void finishTask(Integer result)
            {
                Log.d("meobudebug", "saveBackGallery finish.");
                // If onPause already dismissed the dialog, the idle timer is not resumed here.
                if (isSaveDialogShowing())
                {
                    getSaveDialog().dismiss();
                    try
                    {
                        resumeIdleTimer();
                    } catch (Exception ex)
                    {
                    }
                }
            }

        });
    }

	@Override
	protected boolean usesStore()
	{
		// Makes openStore and closeStore also open and close the folders DAO.
		return true;
	}

	/**
	 * The DAOs are created lazily, once per activity. The contents DAO also serves as the store
	 * that getStore returns.
	 */
	private ContentsDao getContentsDao()
	{
		if (contentsDao == null)
		{
			// Created on first use and kept for the activity's lifetime. Both background tasks and
			// the main thread reach it through this getter.
			contentsDao = new ContentsDao(this);
		}
		return contentsDao;
	}

	@Override
	protected ActionComponent getStore()
	{
		return getContentsDao();
	}

	protected FoldersDao getFoldersDao()
	{
		if (foldersDao == null)
		{
			foldersDao = new FoldersDao(this);
		}
		return foldersDao;
	}

	@Override
	protected void openStore()
	{
		// The base store opens first, then the folders DAO.
		super.openStore();
		// The folders DAO is open only between openStore and closeStore.
		if (usesStore())
			getFoldersDao().open();
	}

	@Override
	protected void closeStore()
	{
		// The base store closes first, then the folders DAO.
		super.closeStore();
		if (usesStore())
		{
			getFoldersDao().close();
		}
	}

	/**
	 * Runs refreshFolderContents off the main thread, then updates the list from the result.
	 */
	class RefreshTask extends AsyncTask<Void, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return refreshInBackground(params);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onRefreshResult(result);
		}

		protected Boolean refreshInBackground(Void... params)
		{
			TimeLockApplication app = ((TimeLockApplication) getApplication());
			// The application reports through the returned flag whether the folder's contents
			// changed.
			boolean result = app.refreshFolderContents(getContentsDao(), getFoldersDao(), getFolderId());
			// Thumbnail size is 22.5% of the screen width. Example: 1080 px gives 243.
			ThumbnailHelper.THUMB_SIZE = (int) (225.0f * getResources().getDisplayMetrics().widthPixels / 1000f);
			return result;
		}

		protected void onRefreshResult(Boolean result)
		{
			// A full reload happens when the application reports a change or on the first refresh after
			// a fresh start. Otherwise only the rows that need it are rebound.
			if (result || restoring)
			{
				restoring = false;
				reloadList();
			} else
			{
				refreshItems(false);
			}
			// Runs after either branch, so subclasses see every refresh finish.
			onRefreshDone();
		}
	};

	private void bindSettings()
	{
		// The settings button opens the billing screen, through openSettings.
		findViewById(R.id.setting).setOnClickListener(settingsListener);
	}

	private final View.OnClickListener settingsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			openSettings();
		}
	};

	private void openSettings()
	{
		startBillingActivity();
	}

	/**
	 * Always false here, so a long press on a folder is not consumed unless a subclass overrides
	 * this.
	 */
	protected boolean onFolderLongClick(int folderId)
	{
		return false;
	}

	private final View.OnClickListener deleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			confirmDeleteSelection();
		}
	};

    private final View.OnClickListener saveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            saveSelectedItems();
		}
	};

	protected void onFolderClickedInSelection(int folderId)
	{
	}

}
