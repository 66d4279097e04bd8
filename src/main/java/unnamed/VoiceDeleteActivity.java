/*
 * Adds long-press delete to the playback list. After the user confirms, the memo's record is
 * removed from the store, its file is deleted and the list is reloaded from the store.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalletor.timelockphotos.R;

import java.io.File;

public class VoiceDeleteActivity extends VoicePlaybackActivity {
	private final AdapterView.OnItemLongClickListener longClickListener = new ItemLongClickListener();

	@Override
	protected void bindList() {
		super.bindList();
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setOnItemLongClickListener(longClickListener);
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The row id wins when it differs from the position. A negative id returns false, so
			// the long press is not consumed.
			if (position != id) position = (int) id;
			if (position < 0) return false;
			confirmDelete(position);
			return true;
		}
	}

	private void confirmDelete(final int position) {
		new AlertDialog.Builder(this).setMessage("Do you want to delete?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						((VoiceMemoStore) getStore()).deleteVoiceMemo(getNotes().get(position));
						new File(getNotes().get(position).getPath()).delete();
						loadNotes();
					}
				}).setNegativeButton("No", null).create().show();
	}
}
