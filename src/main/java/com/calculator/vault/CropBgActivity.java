/*
 * Lets the user crop an image whose path arrives in the launching intent, then saves the crop as
 * lock_bg.jpg in the app's private files directory. onCreate starts LoadImageTask, which decodes
 * the image off the UI thread behind a progress dialog and then adds a crop view locked to a 5:8
 * ratio. The save menu action compresses the cropped bitmap on a background task and finishes with
 * RESULT_OK. The shared state is cropView, which stays null until a decode succeeds.
 */
package com.calculator.vault;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.AppLockUtil;
import unnamed.BaseActivity;
import com.edmodo.cropper.CropImageView;

public class CropBgActivity extends BaseActivity {

    /**
     * Set only in showCropView after a successful decode; the save action checks it for null.
     */
    CropImageView cropView;
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_bg);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The task is built on the UI thread here, so its progress dialog is created with the
        // activity as context before any background work starts.
        new LoadImageTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crop_bg, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_save && cropView != null) {
            // cropView exists once the image is decoded; a tap before that saves nothing.
            saveCroppedImage(cropView.getCroppedImage());
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveCroppedImage(final Bitmap bitmap) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(CropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return saveImageToFile(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishWithResult(aVoid);
            }

            protected Void saveImageToFile(Void... voids) {
                // Each save overwrites the same file, and try-with-resources closes the stream
                // even when compress or the write fails.
                try (FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"))) {
                    // Quality 100 is the highest JPEG setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void finishWithResult(Void aVoid) {
                // Runs on the UI thread once the background write returns, handing RESULT_OK back
                // to the caller.
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }

    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        ProgressDialog progressDialog = new ProgressDialog(CropBgActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("please wait..");
            progressDialog.show();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadBitmap(voids);
        }

        protected Bitmap loadBitmap(Void... voids) {
            String imagePath = getIntent().getStringExtra("path");
            // Bounds are the full screen width and the screen height less 100; for example, a 1080
            // by 1920 screen passes 1080 by 1820.
            return AppLockUtil.decodeScaledBitmap(imagePath, AppLockUtil.screenWidth, AppLockUtil.screenHeight - 100);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showCropView(bitmap);
        }

        protected void showCropView(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            progressDialog.dismiss();
            // A null bitmap shows a message and ends the activity, so cropView stays null.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "could not find image", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // The view is built in code and laid over the inflated layout with addContentView
                // rather than declared in it.
                cropView = new CropImageView(getApplicationContext());
                cropView.setImageBitmap(bitmap);
                cropView.setBackgroundColor(Color.BLACK);
                // With the ratio fixed, a crop 500 wide is always 800 tall.
                cropView.setAspectRatio(5, 8);
                cropView.setFixedAspectRatio(true);
                addContentView(cropView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

}
