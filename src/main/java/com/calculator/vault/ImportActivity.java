/*
 * On Android 6 and later it first asks for storage permission, then scans external storage on a
 * background task and shows the matches newest first in a multiple-choice list. The Add button
 * maps the ticked positions back to files in found, which only the scan fills. A second task then
 * moves those files into the open vault folder, each under a free name. Before closing it reports
 * how many files failed and sets the result code.
 */
package com.calculator.vault;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppConstants;
import unnamed.AppLockUtil;

/**
 * Add for the calculator vault: lists the pictures, videos and text files on the device's
 * storage, and moves the ones the user ticks into the vault folder now open
 * (AppConstants.currentPath). The picking stays in the app, so the vault's relaunch check sees
 * the app in front. Answers RESULT_OK once a file was added.
 */
public class ImportActivity extends Activity implements View.OnClickListener {

	/**
	 * Matched against the end of the lower-cased name, so PHOTO.JPG counts as .jpg.
	 */
	private static final String[] EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".mp4", ".3gp",
			".avi", ".mkv", ".wmv", ".txt" };
	private static final int PERMISSION_REQUEST = 5301;

	private final ArrayList<File> found = new ArrayList<File>();
	private ListView list;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_import);
		list = (ListView) findViewById(R.id.calc_import_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		status = (TextView) findViewById(R.id.calc_import_status);
		status.setTypeface(AppLockUtil.typeface);
		Button add = (Button) findViewById(R.id.calc_import_add);
		add.setOnClickListener(this);
		// READ comes first in the request, so onRequestPermissionsResult decides on its answer in
		// grantResults[0].
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST);
		else
			new ScanTask().execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != PERMISSION_REQUEST)
			return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			new ScanTask().execute();
		else {
			Toast.makeText(this, "Storage access is needed to add files", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		ArrayList<File> picked = new ArrayList<File>();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		// Positions match indexes in found because the adapter was built from it in the same
		// order; a null SparseBooleanArray means nothing is ticked.
		for (int i = 0; i < found.size(); i++)
			if (checked != null && checked.get(i))
				picked.add(found.get(i));
		if (picked.isEmpty())
			Toast.makeText(this, "Select at least one file", Toast.LENGTH_SHORT).show();
		else
			new MoveTask(picked).execute();
	}

	class ScanTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			status.setText("Looking for files...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// found is filled here on the worker thread; the list gets its adapter only in
			// onPostExecute.
			scan(Environment.getExternalStorageDirectory(), 0);
			// newest first, as a gallery shows them
			Collections.sort(found, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Arguments are swapped so larger lastModified values, the newer files, sort
					// first.
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ArrayList<String> names = new ArrayList<String>();
			for (File f : found)
				names.add(f.getName() + "  (" + f.getParentFile().getName() + ")");
			list.setAdapter(new ArrayAdapter<String>(ImportActivity.this,
					android.R.layout.simple_list_item_multiple_choice, names));
			status.setText(found.isEmpty() ? "No pictures, videos or text files found"
					: "Tick the files to hide in the vault");
		}
	}

	/** Collects the matching files under dir, leaving out hidden folders and apps' own data. */
	private void scan(File dir, int depth) {
		File[] children = dir.listFiles();
		// Folders nested more than eight levels below the storage root are not listed, nor are
		// ones listFiles cannot read (it returns null).
		if (children == null || depth > 8)
			return;
		for (File f : children) {
			String name = f.getName();
			if (name.startsWith("."))
				continue;
			if (f.isDirectory()) {
				// Only the top-level Android folder is skipped; a folder of that name deeper down
				// is still scanned.
				if (!(depth == 0 && name.equals("Android")))
					scan(f, depth + 1);
			} else {
				String lower = name.toLowerCase();
				for (String ext : EXTENSIONS)
					if (lower.endsWith(ext)) {
						found.add(f);
						break;
					}
			}
		}
	}

	class MoveTask extends AsyncTask<Void, Void, Integer> {
		private final ArrayList<File> picked;

		MoveTask(ArrayList<File> picked) {
			this.picked = picked;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// With no vault folder open, files go to the vault root in the app's private files
			// directory.
			File folder = new File(AppConstants.currentPath != null ? AppConstants.currentPath
					: getFilesDir() + "/locker1762");
			folder.mkdirs();
			int added = 0;
			for (File source : picked) {
				File target = freeName(folder, source.getName());
				try {
					// renameTo works only within one filesystem; when it fails, FileUtils.moveFile
					// can copy and then delete, as when storage and the private directory sit on
					// different mounts.
					if (!source.renameTo(target))
						FileUtils.moveFile(source, target);
					// the gallery forgets the file that left its place
					AppLockUtil.scanMedia(getApplicationContext(), source, null);
					added++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return added;
		}

		@Override
		protected void onPostExecute(Integer added) {
			if (added < picked.size())
				Toast.makeText(ImportActivity.this, (picked.size() - added) + " file(s) could not be added", Toast.LENGTH_LONG).show();
			// RESULT_OK even when only some files moved, so the caller refreshes whenever anything
			// was added.
			setResult(added > 0 ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}

	/** name in folder, or name with a number before its extension if that is taken. */
	private static File freeName(File folder, String name) {
		File target = new File(folder, name);
		int dot = name.lastIndexOf('.');
		// dot > 0 treats a name with only a leading dot, such as .nomedia, as having no extension.
		// Example: with a.jpg and a(1).jpg both taken, the loop returns a(2).jpg.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; target.exists(); i++)
			target = new File(folder, base + "(" + i + ")" + ext);
		return target;
	}
}
