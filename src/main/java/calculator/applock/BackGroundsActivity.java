/*
 * Picks a lock-screen background from four sources: bundled assets, earlier downloads, an online
 * list and the gallery. The grid starts with the asset files and the saved downloads.
 * BackgroundListLoader then adds online items through ListLoadCallback, skipping any already
 * saved. Tapping a remote item downloads it, and a second tap applies it. Tapping a local item
 * decodes it to screen size and writes it as lock_bg.jpg on a background task. The gallery path
 * resolves the picked image to a file path and hands it to CropBgActivity, finishing when the crop
 * succeeds.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.vault.CropBgActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalletor.timelockphotos.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppLockUtil;
import unnamed.BackgroundAdapter;
import unnamed.BackgroundItem;
import unnamed.BackgroundListListener;
import unnamed.BackgroundListLoader;
import unnamed.ImageDownloadTask;

public class BackGroundsActivity
  extends Activity
  implements AdapterView.OnItemClickListener
{
  BackgroundAdapter adapter;
  String assetFolder;
  SharedPreferences.Editor prefsEditor;
  String backgroundDir;
  SharedPreferences prefs;
  public BackgroundListLoader backgroundLoader;
  ArrayList<BackgroundItem> backgrounds = new ArrayList<BackgroundItem>();
  boolean fromLock;
  /**
   * Position of the remote item being downloaded, so the download callback updates that entry.
   */
  private int selectedIndex;
  private InterstitialAd interstitialAd;
  /**
   * Absolute paths of files already in the BackGround folder, used to skip online items that were
   * already downloaded.
   */
  ArrayList<String> savedPaths = new ArrayList<String>();
  private ImageDownloadTask.DownloadCallback downloadListener = new DownloadCompleteCallback();
  private BackgroundListListener loadListener = new ListLoadCallback();
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1001 is the gallery pick; its image is passed on to the crop screen under request
    // 5565.
    if ((resultCode == RESULT_OK) && (requestCode == 1001) && (data != null)) {
      try
      {
        String path = getPathFromUri(data.getData());
        Intent cropIntent = new Intent(getApplicationContext(), CropBgActivity.class);
        cropIntent.putExtra("path", path);
        startActivityForResult(cropIntent, 5565);
      }
      catch (Exception exception)
      {
        Toast.makeText(this, "Error setting gallry background\n try again", Toast.LENGTH_LONG).show();
        finish();
      }
    }
    // The loop body returns at once, so this acts as an if: only a successful crop result goes on
    // to the success toast and finish.
    while ((requestCode != 5565) || (resultCode != RESULT_OK)) {
      return;
    }
    Toast.makeText(this, "Lock Background has been set", Toast.LENGTH_LONG).show();
    finish();
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    BackgroundItem item = this.backgrounds.get(position);
    if (!item.isLocal)
    {
      this.selectedIndex = position;
      new ImageDownloadTask(this, this.downloadListener).download(item.path);
    }
    else if (item.path.contains("android_asset"))
    {
      saveLockBackground(AppLockUtil.decodeAssetBitmap(getApplicationContext(), this.backgrounds.get(position).path.replace("file:///android_asset/", ""), AppLockUtil.screenWidth, AppLockUtil.screenHeight - 100));
    }
    else
    {
      saveLockBackground(AppLockUtil.decodeFileBitmap(item.path, AppLockUtil.screenWidth, AppLockUtil.screenHeight - 100));
    }
  }
  
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.activity_back_grounds);
    findViewById(R.id.head).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
    this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    this.prefsEditor = this.prefs.edit();
    // "hideAd" defaults to true, so no ad is made unless it is stored as false; interstitialAd
    // then stays null, which onSaved checks.
    if (!this.prefs.getBoolean("hideAd", true))
    {
      this.interstitialAd = new InterstitialAd(this);
      this.interstitialAd.setAdUnitId(getResources().getString(R.string.interestial));
      this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
    this.fromLock = getIntent().getBooleanExtra("fromLock", false);
    AppLockUtil.applyNightMode(findViewById(R.id.viewNightMode));
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // These static sizes are what the decode calls in onItemClick scale to.
    AppLockUtil.screenWidth = metrics.widthPixels;
    AppLockUtil.screenHeight = metrics.heightPixels;
    this.assetFolder = "bg";
    TextView titleView = (TextView)findViewById(R.id.textView1);
    GridView gridView = (GridView)findViewById(R.id.gridView1);
    try
    {
      // On an IOException the grid starts without the bundled backgrounds.
      for (String name : getAssets().list(this.assetFolder)) {
        this.backgrounds.add(new BackgroundItem("file:///android_asset/bg/" + name, null, true));
      }
    }
    catch (IOException exception)
    {
      exception.printStackTrace();
    }
    this.backgroundDir = (getFilesDir().getAbsolutePath() + "/BackGround");
    File dir = new File(this.backgroundDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    for (File savedFile : dir.listFiles())
    {
      this.savedPaths.add(savedFile.getAbsolutePath());
      this.backgrounds.add(new BackgroundItem(savedFile.getAbsolutePath(), null, true));
    }
    this.adapter = new BackgroundAdapter(this, this.backgrounds, this.assetFolder);
    gridView.setAdapter(this.adapter);
    gridView.setOnItemClickListener(this);
    Log.d("p1", "log 7" + this.loadListener);
    Log.d("p1", "log 74applock");
    Log.d("p1", "log 75" + this);
    // The online list arrives later through loadListener; onLoaded appends to the same list the
    // adapter shows.
    this.backgroundLoader = new BackgroundListLoader(this, "applock", this.loadListener);
    findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
    // When opened from the lock screen, the gallery button is hidden.
    if (this.fromLock) {
      findViewById(R.id.rlBtnGallery).setVisibility(View.GONE);
    } else {
      findViewById(R.id.rlBtnGallery).setOnClickListener(new GalleryClickListener());
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  protected void onPause()
  {
    overridePendingTransition(android.R.anim.fade_in, R.anim.slideout);
    super.onPause();
  }
  
  protected void onResume()
  {
    overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
    super.onResume();
  }
  
  public void saveLockBackground(final Bitmap bitmap)
  {
    new AsyncTask<Void, Void, Void>()
    {
      protected Void doInBackground(Void... params)
      {
        return compressImage(params);
      }
      
      protected Void compressImage(Void... params)
      {
        // Always the same file, so each choice overwrites the last; try-with-resources closes the
        // stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(new File(BackGroundsActivity.this.getFilesDir() + "/lock_bg.jpg")))
        {
          // Quality 100 is the highest JPEG setting.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          return null;
        }
        catch (IOException exception)
        {
          exception.printStackTrace();
        }
        return null;
      }
      
      protected void onPostExecute(Void result)
      {
        onSaved(result);
      }
      
      protected void onPreExecute()
      {
        Toast.makeText(BackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
      }
      
      protected void onSaved(Void result)
      {
        Toast.makeText(BackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
        // Callers that came from the lock screen get RESULT_OK; others get an extra toast.
        if (BackGroundsActivity.this.fromLock) {
          BackGroundsActivity.this.setResult(RESULT_OK, new Intent());
        } else {
          Toast.makeText(BackGroundsActivity.this.getApplicationContext(), "Applock background changed", Toast.LENGTH_LONG).show();
        }
        // The ad, if loaded, is shown after the activity is told to finish.
        BackGroundsActivity.this.finish();
        if ((BackGroundsActivity.this.interstitialAd != null) && (BackGroundsActivity.this.interstitialAd.isLoaded())) {
          BackGroundsActivity.this.interstitialAd.show();
        }
      }
    }.execute();
  }
  
  public String getPathFromUri(Uri uri)
  {
    if (uri != null)
    {
      // Asks the media provider for the file path column; a null cursor falls back to the URI's
      // own path.
      Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
      if (cursor == null)
      {
        return uri.getPath();
      }
      int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      return cursor.getString(columnIndex);
    }
    return null;
  }
  
  class BackClickListener
    implements View.OnClickListener
  {
    BackClickListener() {}
    
    public void onClick(View view)
    {
      BackGroundsActivity.this.onBackPressed();
    }
  }
  
  class DownloadCompleteCallback
    implements ImageDownloadTask.DownloadCallback
  {
    DownloadCompleteCallback() {}
    
    public void onDownloaded()
    {
      // Uses the position saved in onItemClick; a second download started before this runs would
      // change that position.
      BackgroundItem item = BackGroundsActivity.this.backgrounds.get(BackGroundsActivity.this.selectedIndex);
      item.isLocal = true;
      // Repoints the item to the BackGround folder under its URL's file name, the same rule
      // onLoaded uses to spot saved files.
      item.path = (BackGroundsActivity.this.backgroundDir + "/" + new File(item.path).getName());
      item.thumbnail = null;
      BackGroundsActivity.this.adapter.notifyDataSetChanged();
      // Applying takes a second tap, which now sees a local item.
      Toast.makeText(BackGroundsActivity.this.getApplicationContext(), "Select again to apply background", Toast.LENGTH_LONG).show();
    }
    
    /**
     * A failed download leaves the item remote, so a later tap tries again.
     */
    public void onFailed() {}
  }
  
  class GalleryClickListener
    implements View.OnClickListener
  {
    GalleryClickListener() {}
    
    public void onClick(View view)
    {
      BackGroundsActivity.this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001);
    }
  }
  
  class ListLoadCallback
    implements BackgroundListListener
  {
    ListLoadCallback() {}
    
    public void onLoadFailed() {}
    
    @SuppressWarnings("unchecked")
    public void onLoaded(ArrayList<?> list)
    {
      Log.d("main", "size:" + BackGroundsActivity.this.backgrounds.size() + " aplist size: " + list.size());
      // Skip online backgrounds that were already downloaded
      for (BackgroundItem item : (ArrayList<BackgroundItem>)list) {
        // For example, an item at ".../bg12.jpg" is skipped when the BackGround folder already
        // holds "bg12.jpg".
        if (!BackGroundsActivity.this.savedPaths.contains(BackGroundsActivity.this.backgroundDir + "/" + new File(item.path).getName())) {
          BackGroundsActivity.this.backgrounds.add(item);
        }
      }
      Log.d("main", "size1:" + BackGroundsActivity.this.backgrounds.size());
      BackGroundsActivity.this.adapter.notifyDataSetChanged();
    }
  }
}
