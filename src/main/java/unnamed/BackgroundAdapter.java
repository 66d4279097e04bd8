/*
 * Feeds an AbsListView with fixed-height image cells, one per BackgroundItem. Online items are
 * loaded by Picasso on every bind. Local items are decoded once into item.thumbnail and reused on
 * later binds: from assets when the path is an asset URL under assetFolder, and from the file
 * system otherwise.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of lock backgrounds. A local item's thumbnail is decoded on first show and kept in the
 * item; an online item is shown through Picasso.
 */
public class BackgroundAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<BackgroundItem> items;
    private final String assetFolder;
    private final int cellHeight;

    public BackgroundAdapter(Activity activity, ArrayList<BackgroundItem> items, String assetFolder) {
        this.activity = activity;
        this.items = items;
        this.assetFolder = assetFolder;
        // 160 dp in pixels, e.g. 320 px at density 2.0; thumbnails are requested at half that
        // width, 160 by 320.
        this.cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                activity.getResources().getDisplayMetrics());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BackgroundItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // Only a fresh view gets the layout params, crop and grey background; a recycled view
        // already has them.
        if (imageView == null) {
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(Color.DKGRAY);
        }
        BackgroundItem item = items.get(position);
        if (!item.isLocal) {
            // Picasso replaces an earlier request on the same ImageView, so a recycled cell does
            // not end up with a previous item's image.
            Picasso.with(activity).load(item.path).resize(cellHeight / 2, cellHeight).centerCrop().into(imageView);
            return imageView;
        }
        if (item.thumbnail == null) {
            String assetPrefix = "file:///android_asset/";
            if (item.path.startsWith(assetPrefix + assetFolder)) {
                item.thumbnail = AppLockUtil.decodeAssetBitmap(activity,
                        item.path.substring(assetPrefix.length()), cellHeight / 2, cellHeight);
            } else {
                item.thumbnail = AppLockUtil.decodeFileBitmap(item.path, cellHeight / 2, cellHeight);
            }
        }
        imageView.setImageBitmap(item.thumbnail);
        return imageView;
    }
}
