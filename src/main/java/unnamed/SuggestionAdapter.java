/*
 * Feeds autocomplete suggestions from a fixed array. The Filter keeps entries that start with the
 * typed text, ignoring case, and publishResults swaps them in as the current list that getCount,
 * getItem and getView read. The list is empty until the first non-empty constraint is filtered.
 * Each row shows the text and, when an icon was given, that drawable in an icon view.
 */
package unnamed;

import android.content.Context;
import com.jalletor.timelockphotos.R;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    private ArrayList<String> suggestions;
    private String[] arr_suggestions;
    private Drawable itemIcon;
    private boolean mSingleLine;

    public SuggestionAdapter(final Context c, final String[] suggests, Drawable icon, boolean singleLine) {
        inflater = LayoutInflater.from(c);
        suggestions = new ArrayList<String>();
        arr_suggestions = suggests;
        itemIcon = icon;
        mSingleLine = singleLine;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                // An empty or null constraint leaves values null, so publishResults keeps the
                // previous suggestions on screen.
                if (!TextUtils.isEmpty(constraint)) {
                    // Retrieve the autocomplete results.
                    List<String> list = new ArrayList<String>();
                    for (String s : arr_suggestions) {
                        // Example: "ap" matches "Apple" and "apricot" but not "grape"; lowercasing
                        // uses the default locale.
                        if (s.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            list.add(s);
                        }
                    }
                    // performFiltering runs on a worker thread and publishResults on the UI
                    // thread, so the list is swapped only on the UI thread.
                    result.values = list;
                    result.count = list.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results.values != null) {
                    // The cast holds because performFiltering always fills values with an
                    // ArrayList.
                    suggestions = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (contentView == null) {
            View view = inflater.inflate(R.layout.lib_exit_suggest_item, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
            contentView = view;
        } else {
            // A recycled row carries the ViewHolder stored in its tag when it was inflated.
            viewHolder = (ViewHolder) contentView.getTag();
        }
        String suggestion = (String) getItem(position);
        viewHolder.textView.setText(suggestion);
        // The flag is fixed per adapter, so recycled rows never need it undone.
        if(mSingleLine){
            viewHolder.textView.setSingleLine();
            viewHolder.textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        return contentView;
    }

    class ViewHolder {
        ImageView iconView;
        TextView textView;

        public ViewHolder(View convertView){
            textView = (TextView) convertView.findViewById(R.id.suggestion_text);
            // The same drawable serves every row, so it is set once when the holder is made;
            // without an icon iconView stays null.
            if(itemIcon != null){
                iconView = (ImageView)convertView.findViewById(R.id.suggestion_icon);
                iconView.setImageDrawable(itemIcon);
            }
        }
    }
}
