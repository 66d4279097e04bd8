/*
 * Wraps a list of FileItem for an AdapterView and keeps a set of selected entries alongside it.
 * Each getView rebuilds its row from the static itemLayout. The thumbnail is a folder or note
 * icon, a freshly decoded image, or a video frame. The checkbox mirrors the selected set; taps on
 * it toggle the set, which getSelectedItems and getSelectedPaths read back in list order.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calculator.vault.FileItem;
import com.jalletor.timelockphotos.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the calculator vault's entries in the row layout named by itemLayout (list or grid): a
 * thumbnail, the name and a selection checkbox.
 */
public class FileListAdapter extends BaseAdapter {

	/** R.layout.raw_item_list or R.layout.raw_item_grid. */
	public static int itemLayout = R.layout.raw_item_list;
	/** True while the vault is in selection mode. */
	public static boolean selectionEnabled;

	private final Context context;
	private final ArrayList<FileItem> items;
	/**
	 * Membership follows FileItem's equals and hashCode.
	 */
	private final Set<FileItem> selected = new HashSet<FileItem>();
	private int checkboxVisibility;

	public FileListAdapter(Context context, ArrayList<FileItem> items, boolean showCheckboxes) {
		this.context = context;
		this.items = items;
		this.checkboxVisibility = showCheckboxes ? View.VISIBLE : View.GONE;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCheckboxVisibility(int visibility) {
		// Rows already drawn keep the old checkbox visibility until the list redraws them, since
		// getView applies it.
		checkboxVisibility = visibility;
		selectionEnabled = visibility == View.VISIBLE;
	}

	public void toggleSelection(int position) {
		FileItem item = items.get(position);
		// remove returns false only when the item was absent, and only then is it added, so one
		// call flips its state.
		if (!selected.remove(item))
			selected.add(item);
	}

	public void clearSelection() {
		selected.clear();
	}

	/** The selected entries, in list order. */
	public ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> result = new ArrayList<FileItem>();
		// Walking items rather than the set gives list order and skips selected entries no longer
		// in the list.
		for (FileItem item : items)
			if (selected.contains(item))
				result.add(item);
		return result;
	}

	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> result = new ArrayList<String>();
		for (FileItem item : getSelectedItems())
			result.add(item.path);
		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The tag records which layout a view was built from; a recycled view from the other
		// layout, or one without a tag, is replaced because its child views would not match.
		if (convertView == null || !Integer.valueOf(itemLayout).equals(convertView.getTag()))
		{
			convertView = LayoutInflater.from(context).inflate(itemLayout, parent, false);
			convertView.setTag(itemLayout);
		}
		FileItem item = items.get(position);
		ImageView thumb = (ImageView) convertView.findViewById(R.id.calc_item_thumb);
		TextView name = (TextView) convertView.findViewById(R.id.calc_item_name);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.calc_item_check);

		name.setText(item.name);
		if (AppLockUtil.typeface != null)
			name.setTypeface(AppLockUtil.typeface);
		// Clears a recycled row's old picture before the new one is chosen.
		thumb.setImageBitmap(null);
		if (!item.isFile)
			thumb.setImageResource(R.drawable.calc_folder);
		else if (item.type == AppConstants.noteType || !item.canView)
			thumb.setImageResource(R.drawable.calc_note);
		else {
			Bitmap bitmap = null;
			if (item.type == AppConstants.imageType)
				bitmap = AppLockUtil.decodeScaledBitmap(item.path, 96, 96);
			else if (item.type == AppConstants.videoType)
				bitmap = ThumbnailUtils.createVideoThumbnail(item.path, MediaStore.Images.Thumbnails.MINI_KIND);
			// A null result, e.g. from an unreadable file, falls back to the type's icon.
			if (bitmap != null)
				thumb.setImageBitmap(bitmap);
			else
				thumb.setImageResource(item.type == AppConstants.videoType ? R.drawable.calc_video : R.drawable.calc_image);
		}

		check.setVisibility(checkboxVisibility);
		// Stops any listener from reacting to setChecked restoring this row's state.
		check.setOnCheckedChangeListener(null);
		check.setChecked(selected.contains(item));
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured per bind, so the listener toggles the entry this row
				// currently shows.
				toggleSelection(position);
			}
		});
		return convertView;
	}
}
