/*
 * Reads the whole file as UTF-8 into the text view, with the file's name as the title; a failed
 * read shows a fixed message instead of closing.
 */
package com.calculator.vault;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import unnamed.AppLockUtil;

/**
 * Shows a text file of the calculator vault, named by the extra "filePath".
 */
public class ViewNoteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_view_note);
		String path = getIntent().getStringExtra("filePath");
		TextView title = (TextView) findViewById(R.id.calc_note_title);
		TextView text = (TextView) findViewById(R.id.calc_note_text);
		// The shared typeface is applied only when it is set; otherwise the layout's default
		// stays.
		if (AppLockUtil.typeface != null)
			title.setTypeface(AppLockUtil.typeface);
		if (path == null) {
			finish();
			return;
		}
		File file = new File(path);
		title.setText(file.getName());
		try {
			text.setText(FileUtils.readFileToString(file, "UTF-8"));
		} catch (IOException e) {
			text.setText("This note cannot be read.");
		}
	}
}
