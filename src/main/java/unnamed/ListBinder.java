/*
 * Binds a ListView to data supplied by a subclass. The adapter asks getItems for the list on every
 * call, each item's ViewTyped.getViewType picks an index into layoutIds, createView inflates that
 * layout and bindView fills it. setListView or bindListView must run before refresh, which uses
 * the stored ListView.
 */
package unnamed;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class ListBinder<ViewData extends ViewTyped> {
    ListView listView;
    ListBinder<ViewData>.ItemAdapter adapter = new ItemAdapter();
    int[] layoutIds;

    public ListBinder(int[] layoutIds) {
        this.layoutIds = layoutIds;
        // A null array becomes empty, so getLayoutCount returns 0 instead of throwing.
        if (layoutIds == null) {
            this.layoutIds = new int[0];
        }
    }

    public void setListView(final ListView view) {
        listView = view;
        listView.setAdapter(adapter);
    }

    /**
     * Setting the adapter again resets the list, so the scroll state saved first is restored
     * afterwards to return to the same position.
     */
    public void refresh() {
        // maintain the scroll position
        final Parcelable state = listView.onSaveInstanceState();

        listView.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        adapter.notifyDataSetChanged();

        listView.onRestoreInstanceState(state);
    }

    public void bindListView(BaseActivity c, int listId) {
        ListView listView = (ListView) c.findViewById(listId);
        setListView(listView);
    }

    @SuppressWarnings("unchecked")
    public ViewData getItemAt(int position) {
        return (ViewData) adapter.getItem(position);
    }

    /**
     * The view type is used directly as an index, e.g. type 1 inflates layoutIds[1], so every
     * getViewType value must lie below layoutIds.length.
     */
    public View createView(int position, int viewType, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(layoutIds[viewType], parent, false);
    }

    public abstract ArrayList<ViewData> getItems();

    public abstract void bindView(int position, int viewType, View viewItem);

    public class ItemAdapter extends BaseAdapter {
        protected ItemAdapter() {
        }

        @Override
        public int getCount() {
            // get the source data each time
            ArrayList<ViewData> dataList = getItems();
            if (dataList == null) {
                return 0;
            } else {
                return dataList.size();
            }
        }

        public int getLayoutCount() {
            return layoutIds.length;
        }

        @Override
        public int getViewTypeCount() {
            return getLayoutCount();
        }

        public int getViewTypeAt(int position) {
            // A null item, from a null list or an out-of-range position, maps to view type 0.
            return getItem(position) == null ? 0 :
                    ((ViewTyped) getItem(position)).getViewType();
        }

        @Override
        public int getItemViewType(int position) {
            return getViewTypeAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // get the source data each time
            ArrayList<ViewData> dataList = getItems();
            if (dataList == null || position >= dataList.size() || position < 0) {
                return null;
            } else {
                return dataList.get(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View reusedView = convertView;
            final View resultView;
            int viewType = getItemViewType(position);
            // ListView passes back a recycled view of the same view type, so it is reused without
            // inflating and bindView must set every field it uses.
            if (reusedView == null) {
                resultView = createView(position, viewType, parent);
            } else {
                resultView = reusedView;
            }
            bindView(position, viewType, resultView);
            return resultView;
        }
    }
}
