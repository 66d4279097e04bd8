/*
 * Adapter over two parallel lists, names and paths, indexed by the same position. getCount follows
 * names, so paths must be at least as long, and getItem returns the path. Rows use the platform
 * two-line item layout and are recycled through convertView.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;

/**
 * Lists the folders a restore can go to: each row shows the folder's name and its path.
 */
public class ChooserAdapter extends BaseAdapter {

	private final ArrayList<String> names;
	private final ArrayList<String> paths;
	private final LayoutInflater inflater;

	public ChooserAdapter(ArrayList<String> names, ArrayList<String> paths, Context context) {
		this.names = names;
		this.paths = paths;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		TextView path = (TextView) convertView.findViewById(android.R.id.text2);
		name.setText(names.get(position));
		path.setText(paths.get(position));
		// the dialog's own background is light whatever the theme's text colours are
		name.setTextColor(convertView.getResources().getColor(R.color.calc_text_dark));
		path.setTextColor(convertView.getResources().getColor(R.color.calc_text_dark));
		// Only the folder name takes the custom typeface, and only when AppLockUtil has one
		// loaded.
		if (AppLockUtil.typeface != null)
			name.setTypeface(AppLockUtil.typeface);
		return convertView;
	}
}
