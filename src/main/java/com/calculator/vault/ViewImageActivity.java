/*
 * Resolves the name against AppConstants.currentPath, decodes the file scaled to the screen and
 * shows it. When decoding gives null, it puts a cannot-be-shown note in the title instead. With no
 * name or no open folder it closes at once.
 */
package com.calculator.vault;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.io.File;

import unnamed.AppConstants;
import unnamed.AppLockUtil;

/**
 * Shows an image of the vault folder now open; the extra "name" is the file's name in it.
 */
public class ViewImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calc_view_image);
		String name = getIntent().getStringExtra("name");
		if (name == null || AppConstants.currentPath == null) {
			finish();
			return;
		}
		File file = new File(AppConstants.currentPath, name);
		((TextView) findViewById(R.id.calc_image_name)).setText(name);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The display's width and height in pixels are the target size passed to
		// decodeScaledBitmap.
		Bitmap bitmap = AppLockUtil.decodeScaledBitmap(file.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
		ImageView image = (ImageView) findViewById(R.id.calc_image);
		if (bitmap != null)
			image.setImageBitmap(bitmap);
		else
			((TextView) findViewById(R.id.calc_image_name)).setText(name + ": cannot be shown");
	}
}
