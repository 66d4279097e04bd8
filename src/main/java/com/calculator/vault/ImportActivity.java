package com.calculator.vault;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.AppConstants;

/**
 * Add for the calculator vault: lets the user pick images, videos or text files and moves them
 * into the vault folder now open (AppConstants.currentPath). Answers RESULT_OK once a file was
 * added.
 */
public class ImportActivity extends Activity {

	static final int PICK_REQUEST = 5301;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			return;
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("*/*");
		pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*", "text/plain" });
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(pick, "Add files"), PICK_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_REQUEST)
			return;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (resultCode == RESULT_OK && data != null) {
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++)
					uris.add(clip.getItemAt(i).getUri());
			} else if (data.getData() != null)
				uris.add(data.getData());
		}
		if (uris.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		new MoveTask(uris).execute();
	}

	class MoveTask extends AsyncTask<Void, Void, Integer> {
		private final ArrayList<Uri> uris;

		MoveTask(ArrayList<Uri> uris) {
			this.uris = uris;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			File folder = new File(AppConstants.currentPath != null ? AppConstants.currentPath
					: getFilesDir() + "/locker1762");
			folder.mkdirs();
			int added = 0;
			for (Uri uri : uris) {
				try {
					moveIn(uri, folder);
					added++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return added;
		}

		@Override
		protected void onPostExecute(Integer added) {
			if (added < uris.size())
				Toast.makeText(ImportActivity.this, (uris.size() - added) + " file(s) could not be added", Toast.LENGTH_LONG).show();
			setResult(added > 0 ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}

	/** Moves one picked file into folder: a plain file is moved, other content copied then deleted. */
	private void moveIn(Uri uri, File folder) throws IOException {
		if ("file".equals(uri.getScheme())) {
			File source = new File(uri.getPath());
			File target = freeName(folder, source.getName());
			if (!source.renameTo(target))
				FileUtils.moveFile(source, target);
			return;
		}
		File target = freeName(folder, displayName(uri));
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null)
			throw new IOException("cannot open " + uri);
		OutputStream out = new FileOutputStream(target);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
		try {
			getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			// the provider keeps its copy; the vault has its own
		}
	}

	private String displayName(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		String last = uri.getLastPathSegment();
		return last != null ? last.substring(last.lastIndexOf('/') + 1) : "file" + System.currentTimeMillis();
	}

	/** name in folder, or name with a number before its extension if that is taken. */
	private static File freeName(File folder, String name) {
		File target = new File(folder, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; target.exists(); i++)
			target = new File(folder, base + "(" + i + ")" + ext);
		return target;
	}
}
