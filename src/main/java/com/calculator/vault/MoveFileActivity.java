/*
 * Lists the vault root and all its subfolders, except the folders being moved, under a first row
 * that makes a new folder, then moves each given path into the folder picked. Rows map to folders
 * by position: row 0 is the new-folder row and row n is folders.get(n - 1). An entry is skipped if
 * it is missing, already in that folder, or has a name already taken there. The screen closes only
 * once at least one entry has moved.
 */
package com.calculator.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppConstants;

/**
 * Moves the vault entries named by the extra "filePaths" into a folder of the vault that the user
 * picks, or into a new folder made here. Answers RESULT_OK once something was moved.
 */
public class MoveFileActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String NEW_FOLDER = "+ New folder";

	private ArrayList<String> filePaths;
	private final ArrayList<File> folders = new ArrayList<File>();
	private File root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_move);
		filePaths = getIntent().getStringArrayListExtra("filePaths");
		if (filePaths == null || filePaths.isEmpty()) {
			finish();
			return;
		}
		root = new File(AppConstants.lockerPath != null ? AppConstants.lockerPath
				: getFilesDir() + "/locker1762");
		folders.add(root);
		collectFolders(root);

		ArrayList<String> names = new ArrayList<String>();
		names.add(NEW_FOLDER);
		for (File folder : folders)
			names.add(folder.equals(root) ? "Vault" : "Vault" + folder.getAbsolutePath().substring(root.getAbsolutePath().length()));
		ListView list = (ListView) findViewById(R.id.calc_move_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	/** Every folder under dir except the ones being moved (a folder cannot go inside itself). */
	private void collectFolders(File dir) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			// There is no recursion into an excluded folder, so its subfolders are left out too,
			// and a folder can't be moved into its own child.
			if (child.isDirectory() && !filePaths.contains(child.getAbsolutePath())) {
				folders.add(child);
				collectFolders(child);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0)
			askNewFolder();
		else
			moveTo(folders.get(position - 1));
	}

	private void askNewFolder() {
		final EditText nameField = new EditText(this);
		nameField.setSingleLine(true);
		new AlertDialog.Builder(this)
				.setTitle("New folder")
				.setView(nameField)
				.setPositiveButton("Create", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameField.getText().toString().trim();
						// A slash would make a nested path, so such names are refused along with
						// blank ones.
						if (name.isEmpty() || name.contains("/")) {
							Toast.makeText(MoveFileActivity.this, "Enter a folder name", Toast.LENGTH_SHORT).show();
							return;
						}
						// The new folder goes into the folder now open, which need not be the root
						// listed at the top.
						String parent = AppConstants.currentPath != null ? AppConstants.currentPath : root.getAbsolutePath();
						File folder = new File(parent, name);
						// An existing folder of that name is reused rather than refused.
						if (!folder.exists() && !folder.mkdirs()) {
							Toast.makeText(MoveFileActivity.this, "Could not create the folder", Toast.LENGTH_SHORT).show();
							return;
						}
						moveTo(folder);
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void moveTo(File folder) {
		int moved = 0;
		for (String path : filePaths) {
			File source = new File(path);
			File target = new File(folder, source.getName());
			// target.equals(source) skips entries already in that folder, and target.exists keeps
			// a move from overwriting another entry.
			if (!source.exists() || target.equals(source) || target.exists())
				continue;
			// renameTo is tried first; the FileUtils moves, which can copy across filesystems, are
			// the fallback.
			if (source.renameTo(target)) {
				moved++;
				continue;
			}
			try {
				if (source.isDirectory())
					FileUtils.moveDirectory(source, target);
				else
					FileUtils.moveFile(source, target);
				moved++;
			} catch (IOException e) {
			}
		}
		if (moved > 0) {
			setResult(RESULT_OK);
			finish();
		} else
			Toast.makeText(this, "Nothing could be moved there", Toast.LENGTH_SHORT).show();
	}
}
