/*
 * Builds its layout in code, an OK button above a three-column grid, and fills the grid from a
 * MediaStore image query ordered by date taken, newest first. GalleryAdapter tracks which cells
 * are tapped. Each image's MediaStore _ID goes into the ids map, keyed by its MediaItem, and
 * returnSelection reads it back when it builds the result. Multi-select is on only when the
 * starting intent's action is ACTION_MULTIPLE_PICK.
 */
package com.luminous.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.GalleryAdapter;
import unnamed.MediaItem;

/**
 * Multi-pick gallery over MediaStore images (action luminous.ACTION_MULTIPLE_PICK). "Done" returns
 * the picks as parallel arrays: String[] all_path, long[] all_date (DATE_TAKEN), long[] all_id.
 */
public class CustomGalleryActivity extends Activity {
    public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";

    GridView gridGallery;
    Button btnGalleryOk;
    GalleryAdapter adapter;
    /**
     * Filled in loadImages for every listed item, so returnSelection can find the id of each
     * selected one.
     */
    final HashMap<MediaItem, Long> ids = new HashMap<MediaItem, Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        btnGalleryOk = new Button(this);
        btnGalleryOk.setText(android.R.string.ok);
        gridGallery = new GridView(this);
        gridGallery.setNumColumns(3);
        root.addView(btnGalleryOk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the grid all the space left below the button.
        root.addView(gridGallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        adapter = new GalleryAdapter(getApplicationContext(), ImageLoader.getInstance());
        adapter.setMultiSelect(ACTION_MULTIPLE_PICK.equals(getIntent().getAction()));
        gridGallery.setAdapter(adapter);
        gridGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleSelection(view, position);
            }
        });
        btnGalleryOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        adapter.setItems(loadImages());
    }

    private ArrayList<MediaItem> loadImages() {
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        // Column order matters: the indexes 0 to 3 read below are path, date taken, id and date
        // modified.
        String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED };
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                    null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                MediaItem item = new MediaItem();
                item.path = cursor.getString(0);
                // dateAdded holds DATE_TAKEN, and that value is what is returned as all_date.
                item.dateAdded = cursor.getLong(1);
                item.dateModified = cursor.getLong(3);
                ids.put(item, cursor.getLong(2));
                result.add(item);
            }
        } catch (Exception ex) {
            // A query failure is only logged; the rows read up to that point are still shown,
            // possibly none.
            ex.printStackTrace();
        } finally {
            // Closing in finally means the cursor is released even when reading a row throws.
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    private void returnSelection() {
        ArrayList<MediaItem> selected = adapter.getSelectedItems();
        // The three arrays have equal length and index i describes the same image in each; two
        // picks fill indexes 0 and 1 of all three.
        String[] paths = new String[selected.size()];
        long[] dates = new long[selected.size()];
        long[] idArray = new long[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            MediaItem item = selected.get(i);
            paths[i] = item.path;
            dates[i] = item.dateAdded;
            idArray[i] = ids.get(item);
        }
        Intent data = new Intent().putExtra("all_path", paths).putExtra("all_date", dates).putExtra("all_id", idArray);
        setResult(RESULT_OK, data);
        finish();
    }
}
