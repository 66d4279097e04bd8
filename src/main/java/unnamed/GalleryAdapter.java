/*
 * Adapter that shows MediaItem thumbnails through a shared ImageLoader and supports a multi-select
 * mode. getView reuses rows through a ViewHolder stored as the view's tag. It paints a
 * placeholder, then asks the loader to show the item's path as a file URI. Selection lives in each
 * MediaItem's selected flag, so it survives row recycling. toggleSelection flips the flag and
 * getSelectedItems collects the selected items in list order.
 */
package unnamed;

import android.content.Context;
import com.nostra13.universalimageloader.core.ImageLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	ImageLoader imageLoader;
	private boolean multiSelect;

	public GalleryAdapter(Context context, ImageLoader imageLoader) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = imageLoader;
		// Building an adapter wipes the loader's memory and disk caches, so thumbnails are loaded
		// again from the files.
		refresh();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAt(position);
	}

	public MediaItem itemAt(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the list changes.
		return position;
	}

	public void setMultiSelect(boolean ms){
		multiSelect=ms;
	}

	public ArrayList<MediaItem> getSelectedItems(){
		ArrayList<MediaItem> selectedItems=new ArrayList<>();
		for(int i=0;i<items.size();i++){
			if(items.get(i).selected)
				selectedItems.add(items.get(i));
		}
		return selectedItems;
	}

	public void setItems(ArrayList<MediaItem> items ){
		try{
			// Copies into the adapter's own list; later changes to the caller's list are not seen
			// until setItems is called again.
			this.items.clear();
			this.items.addAll(items);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	public void toggleSelection(View listView, int position){
		if(items.get(position).selected)
			items.get(position).selected=false;
		else
			items.get(position).selected=true;
		// listView must be a row built by getView, whose tag is its ViewHolder; any other view
		// fails this cast.
		ViewHolder holder = (ViewHolder) listView.getTag();
		holder.selectionMark.setSelected(items.get(position).selected);
	}

	public class ViewHolder
	{
		ImageView thumbnail;
		ImageView selectionMark;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.gallery_item, null);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) vi.findViewById(R.id.imgQueue);
			holder.selectionMark = (ImageView) vi.findViewById(R.id.imgQueueMultiSelected);
			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();
		// Set on every bind, so a recycled row follows the current mode.
		if(multiSelect)
			holder.selectionMark.setVisibility(View.VISIBLE);
		else
			holder.selectionMark.setVisibility(View.GONE);

		holder.thumbnail.setTag(position);
		try {
			// Resets a recycled view to the placeholder, then hands the loader the item's path as
			// a file URI; an exception here leaves the placeholder showing.
			holder.thumbnail.setImageResource(
					R.drawable.no_media);
			imageLoader.displayImage("file://"+items.get(position).path, holder.thumbnail);
			if(multiSelect)
				holder.selectionMark.setSelected(items.get(position).selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}

	public void refresh() {
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}


}
