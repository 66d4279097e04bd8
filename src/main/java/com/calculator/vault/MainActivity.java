/*
 * Shows the contents of a folder in app-private storage as a list or a grid, and lets the user
 * open, select, delete, move or restore its items to a folder on shared storage. loadItems scans
 * AppConstants.currentPath on a background thread, orders entries by modification time and by
 * folders-or-files according to saved preferences, then replaces the static items list and builds
 * a new FileListAdapter for whichever view gridMode selects. A long press enters selection mode,
 * and the edit-header buttons pass the adapter's selection to AsyncTask inner classes that change
 * the disk, remove the handled entries from items and refresh the adapter. Preferences hold the
 * view style, the sort order, whether ads show and the face-down action; onResume registers the
 * accelerometer listener, and onStop schedules a check that can finish the activity. The instance
 * and items fields are public and static, so other classes can reach them directly.
 */
package com.calculator.vault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jalletor.timelockphotos.ClockActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.SpyActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppLaunchCallback;
import unnamed.AppLaunchListener;
import unnamed.AppLauncher;
import unnamed.AppConstants;
import unnamed.AppLockUtil;
import unnamed.CalculatorLockActivity;
import unnamed.ChooserAdapter;
import unnamed.FileListAdapter;
import unnamed.LockerLauncher;
import unnamed.ToastHelper;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Assigned only when the "hideAd" preference is explicitly false, because it defaults to true;
	 * otherwise it stays null, which is why onPause, onResume and onDestroy check it first.
	 */
	private AdView bannerAd;
	/**
	 * Interstitial shown right after an image or video viewer is started; onResume rebuilds and
	 * reloads it each time ads are enabled and sets it to null when they are hidden.
	 */
	private InterstitialAd viewerAd;
	FrameLayout listStyleButton;
	FrameLayout gridStyleButton;
	RelativeLayout adContainer;
	View nightModeView;
	/**
	 * Set in onCreate; loadItems and onBackPressed use it as the Context for loading animations.
	 */
	public static MainActivity instance;
	/**
	 * The list the current adapter displays, so click and long-click positions index into it.
	 * loadItems replaces it wholesale, while the sort listener and the delete and restore tasks
	 * edit it in place and then call notifyDataSetChanged.
	 */
	public static ArrayList<FileItem> items = new ArrayList<FileItem>();
	/**
	 * Records the position of the last file opened from onItemClick.
	 */
	static int selectedIndex = 0;
	/**
	 * Rebuilt on every load and on every style switch; selection state lives in the adapter, so
	 * replacing it drops any current selection.
	 */
	FileListAdapter adapter;
	RelativeLayout addButtonContainer;
	ImageView addButton;
	GridView gridView;
	ListView listView;

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		// Unregisters the face-down listener and, one second later, runs SecurityCheckTask on the
		// Timer's own thread rather than the UI thread.
		super.onStop();

		// The listener may never have been registered (face-down off or no accelerometer), so any
		// failure here is ignored.
		try{
			if(sensorManager!=null)
				sensorManager.unregisterListener(faceDownListener);
		}
		catch(Exception e){}

		// telephonyManager is assigned in onCreate, so in practice the check is scheduled on every
		// stop after creation.
		if(telephonyManager!=null)
			new Timer().schedule(new SecurityCheckTask(),1000);

	}

	@Override
	protected void onPause(){
		if(bannerAd!=null)
			bannerAd.pause();
		super.onPause();
	}

	TextView emptyText;
	SensorManager sensorManager;
	Sensor faceDownSensor;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	/**
	 * faceDownFired latches after the first face-down event and is not cleared anywhere in this
	 * class, so the action runs at most once per activity instance. animateLoad requests the enter
	 * animation after a load, and newFirst and foldersFirst set the sort order used by scanFolder
	 * and the sort listener.
	 */
	boolean gridMode,faceDownFired,animateLoad,foldersFirst,newFirst,navigatingBack;

	private SensorEventListener faceDownListener = new FaceDownListener();
	/**
	 * faceDownAction selects what a face-down event does: 0 opens the home screen, 1 launches the
	 * saved package and 2 opens the saved URL. backPressCount is set to 1 after each load and
	 * consumed by onBackPressed.
	 */
	public int faceDownAction,backPressCount;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen is kept on while this activity is shown; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		AppLauncher.init(this,new AppLaunchCallback(),new AppLaunchListener());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// View style and sort order are read before the views are wired, because the visibility
		// switch below and loadItems both depend on them.
		gridMode = prefs.getBoolean("isGrid", false);
		newFirst = prefs.getBoolean("isNewFirst",false);
		foldersFirst = prefs.getBoolean("foldersFirst",true);
		prefsEditor = prefs.edit();
		instance=this;

		// interstitialAd is created here whether or not ads are hidden, so onClick can call
		// isLoaded on it without a null check.
		loadInterstitialAd();
		adContainer = (RelativeLayout) findViewById(R.id.rl_ad);

		// Because the default is true, the banner is requested only after the preference has been
		// set to false.
		if(!prefs.getBoolean("hideAd", true))
		{
			bannerAd = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			bannerAd.loadAd(adRequest);
			bannerAd.setAdListener(new AdLoadedListener());

		}

		nightModeView = findViewById(R.id.viewNightMode);
		newFirstButton = (RadioButton) findViewById(R.id.radioNew);
		oldFirstButton = (RadioButton) findViewById(R.id.radioOld);
		foldersButton = (RadioButton) findViewById(R.id.radioFolders);
		filesButton = (RadioButton) findViewById(R.id.radioFiles);
		sortMenu =(LinearLayout) findViewById(R.id.view_popup);

		AppLockUtil.applyNightMode(nightModeView);
		emptyText = (TextView) findViewById(R.id.textView2);
		emptyText.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.textView1);
		title.setTypeface(AppLockUtil.typeface);

		TextView hintText = (TextView) findViewById(R.id.textView3);
		hintText.setTypeface(AppLockUtil.typeface);

		// appUseCount is the number of earlier destroys; onDestroy stores it plus one.
		appUseCount = prefs.getInt("appUse", 0);

		// The hint runs when "showHinttNew" is still true (its default), or when "forgetHintNew"
		// is false and this is exactly the launch with a stored count of 10; a count of 9 or 11
		// does not trigger the second condition.
		if(prefs.getBoolean("showHinttNew", true) || (!prefs.getBoolean("forgetHintNew", false) && appUseCount==10))
			new Handler().postDelayed(new HintRunnable(),1000);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The flag is static and outlives the activity, so it is reset to start without selection.
		FileListAdapter.selectionEnabled=false;

		// Screen size is stored in static AppLockUtil fields for use elsewhere.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppLockUtil.screenHeight=metrics.heightPixels;
		AppLockUtil.screenWidth=metrics.widthPixels;

		headerLayout = (RelativeLayout) findViewById(R.id.header);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
		addButtonContainer = (RelativeLayout) findViewById(R.id.rl_addBtn);
		editHeaderLayout = (RelativeLayout)findViewById(R.id.header_edit);

		// currentPath is static, so a recreated activity reopens the last visited folder; it is
		// set to the root folder only when null.
		if(AppConstants.currentPath == null)
			AppConstants.currentPath = this.getFilesDir()+"/"+lockerFolderName;
		File currentFolder = new File(AppConstants.currentPath);

		// The root folder is created on first run so that the scan has a directory to list.
		if(!currentFolder.exists())
			currentFolder.mkdirs();

		addButton = (ImageView) findViewById(R.id.add_btn);
		addButton.setOnClickListener(this);
		gridStyleButton = (FrameLayout)findViewById(R.id.grid_style);
		gridStyleButton.setOnClickListener(this);
		listStyleButton = (FrameLayout)findViewById(R.id.list_style);
		listStyleButton.setOnClickListener(this);
		findViewById(R.id.rlSetting).setOnClickListener(this);
		findViewById(R.id.rlSort).setOnClickListener(this);
		findViewById(R.id.rlCancel).setOnClickListener(this);
		findViewById(R.id.rlRestore).setOnClickListener(this);
		findViewById(R.id.rlMove).setOnClickListener(this);
		findViewById(R.id.rlDelete).setOnClickListener(this);
		findViewById(R.id.rlInfo).setOnClickListener(this);
		listView=(ListView)findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		gridView = (GridView)findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// Only the button that switches to the other style is visible.
		if(gridMode)  
		{
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);
		}
		else
		{
			gridStyleButton.setVisibility(View.VISIBLE);
			listStyleButton.setVisibility(View.GONE);
		}

		// Runs last, because onPostExecute touches the views and listeners wired above.
		loadItems();

		// Starts SpyActivity on top of this one whenever the "isNew" preference is true.
		if(prefs.getBoolean("isNew", false))
			startActivity(new Intent(getApplicationContext(),SpyActivity.class));

	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.rlSetting:
			// When an interstitial is ready, opening settings is deferred to onAdClosed, which
			// also requests a fresh ad; otherwise settings opens at once.
			if (interstitialAd.isLoaded())
			{
				interstitialAd.setAdListener(new AdListener()
				{
					@Override
					public void onAdClosed()
					{
						super.onAdClosed();

						loadInterstitialAd();
						startActivity(new Intent(getApplicationContext(),SettingActivity.class));
						overridePendingTransition(R.anim.activitychange,android.R.anim.fade_out);
						
					}
				});

				interstitialAd.show();
			}
			else
			{
				startActivity(new Intent(getApplicationContext(),SettingActivity.class));
				overridePendingTransition(R.anim.activitychange,android.R.anim.fade_out);
			}

			break;

		// Same deferral as the settings button; the import result comes back with request code
		// 98794, which onActivityResult uses to reload the list.
		case R.id.add_btn:
			if (interstitialAd.isLoaded()){
				interstitialAd.setAdListener(new AdListener(){
					@Override
					public void onAdClosed(){
						super.onAdClosed();
						loadInterstitialAd();
						startActivityForResult(new Intent(getApplicationContext(),ImportActivity.class),98794);
					}

				});
				interstitialAd.show();
				
			}
			else{
				startActivityForResult(new Intent(getApplicationContext(),ImportActivity.class),98794);
			}

			break;

		// Switching style persists the choice and rebuilds the adapter on the same items with the
		// grid layout, which drops any selection; the list branch below mirrors this.
		case R.id.grid_style:
			gridMode = true;
			prefsEditor.putBoolean("isGrid", gridMode);
			prefsEditor.commit();
			FileListAdapter.itemLayout = R.layout.raw_item_grid;
			FileListAdapter.selectionEnabled=false;
			listStyleButton.setVisibility(View.VISIBLE);
			gridStyleButton.setVisibility(View.GONE);
			adapter = new FileListAdapter(this,items,false);
			Log.d("p1", "Lazy Adpter");

			gridView.setAdapter(adapter);
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			break;

		case R.id.list_style:
			gridMode = false;
			prefsEditor.putBoolean("isGrid", gridMode);
			prefsEditor.commit();
			FileListAdapter.itemLayout = R.layout.raw_item_list;
			FileListAdapter.selectionEnabled=false;
			listStyleButton.setVisibility(View.GONE);
			gridStyleButton.setVisibility(View.VISIBLE);
			adapter = new FileListAdapter(this,items,false);
			Log.d("p1", "Lazy Adpter1");

			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			break;

		case R.id.rlSort:
			// The sort button toggles the sortMenu layout; the popup itself is created in
			// showSortMenu.
			if(sortMenu.getVisibility() == View.GONE){
				sortMenu.setVisibility(View.VISIBLE);
				showSortMenu();
			}
			else if(sortMenu.getVisibility() == View.VISIBLE){
				sortMenu.setVisibility(View.GONE);
			}
			
			break;

		case R.id.rlCancel:
			exitSelectionMode();
			break;

		case R.id.rlRestore:
			// Default target is a folder named after the app under the primary external storage
			// directory.
			if(AppConstants.restorePath==null)
				AppConstants.restorePath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);

			// offer the external sdcard folder too when one is available
			ArrayList<String> dirNames = new ArrayList<String>();
			final ArrayList<String> dirPaths  = new ArrayList<String>();

			dirNames.add("Calculator folder (internal memory)");
			dirPaths.add(AppConstants.restorePath);

			// Index 0 is the primary volume and index 1 the first removable one. Removing the
			// app-specific segment turns "<volume>/Android/data/<package>/files/Calculator" into
			// "<volume>/Calculator"; if the segment was not found, the path still contains the
			// package name and the sdcard choice is not offered.
			File[] dirs = getExternalFilesDirs("Calculator");
			if(dirs!=null && dirs.length>1){
				File dir = dirs[1];
				String path = new File(dir, "").getAbsolutePath().replace("/Android/data/" + getPackageName() + "/files", "");
				if(!path.contains(getPackageName())){
					dirNames.add("Calculator folder (external sdcard)");
					dirPaths.add(path);
				}
			}

			final Dialog dialog = new Dialog(this,R.style.CustomDialogTheme);

			View chooserView = getLayoutInflater().inflate(R.layout.dialog_restore_chooser, null);
			((TextView)chooserView.findViewById(R.id.textView1)).setTypeface(AppLockUtil.typeface);
			ListView listView = (ListView) chooserView.findViewById(R.id.lvDirs);

			ChooserAdapter chooserAdapter = new ChooserAdapter(dirNames, dirPaths, getApplicationContext());
			listView.setAdapter(chooserAdapter);

			listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View itemView, int index,long id) {
					dialog.dismiss();

					// dirPaths is parallel to dirNames, so the tapped index selects the matching
					// path.
					AppConstants.restorePath = dirPaths.get(index);
					// The selection is read when a folder is tapped, not when the dialog opened;
					// an empty selection only shows a toast.
					final ArrayList<FileItem> filesForRestoring = adapter.getSelectedItems();
					if(filesForRestoring.size()<1){
						ToastHelper.show(MainActivity.this, "No items selected to restore");
					} else {
						if(AppConstants.restorePath==null)
							AppConstants.restorePath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);

						final File targetFolder = new File(AppConstants.restorePath);
						if(!targetFolder.exists())
							targetFolder.mkdirs();

						RestoreItemsTask restoreItemsTask = new RestoreItemsTask(filesForRestoring);

						restoreItemsTask.execute();
					}
				}
			});

			//display the dialog
			dialog.setContentView(chooserView);
			dialog.show();


			break;

		case R.id.rlMove:
			// Paths of the selected items go to MoveFileActivity; a RESULT_OK for request 9510
			// leaves selection mode and reloads.
			ArrayList<String> paths = adapter.getSelectedPaths();
			if(paths.size()>0){
				Intent moveIntent = new Intent(getApplicationContext(),MoveFileActivity.class);
				moveIntent.putExtra("filePaths",paths);
				startActivityForResult(moveIntent,9510);
			}
			else showToast("Select atleast one item");
			break;

		case R.id.rlDelete:
			// The confirm handler reads the selection at tap time and deletes through
			// DeleteItemsTask, which also leaves selection mode.
			final Dialog deleteDialog = new Dialog(this,R.style.CustomDialogTheme);
			View deleteView = getLayoutInflater().inflate(R.layout.delete_dialog, null);
			((TextView)deleteView.findViewById(R.id.textView1)).setTypeface(AppLockUtil.typeface);
			((TextView)deleteView.findViewById(R.id.tv_dialogText)).setTypeface(AppLockUtil.typeface);

			deleteDialog.setContentView(deleteView);
			deleteView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {
				public void onClick(View confirmView){
					ArrayList<FileItem> filesForDeleting = adapter.getSelectedItems();

					deleteDialog.dismiss();

					if(filesForDeleting.size()<1)
						ToastHelper.show(MainActivity.this, "No items selected to delete");
					else{
						DeleteItemsTask deleteItemsTask = new DeleteItemsTask(filesForDeleting);
						deleteItemsTask.execute();						
					}
				}
			});

			deleteView.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view){
					deleteDialog.dismiss();
				}
			});

			deleteDialog.show();

			break;

		// Opens the same LockerLauncher dialog that showRateDialog posts after an import.
		case R.id.rlInfo:
			LockerLauncher.showDialog(this,prefsEditor);
			break;
		default:
			break;
		}
	}

	/**
	 * Each call replaces interstitialAd with a new instance and starts loading it; the click
	 * handlers call it from onAdClosed so the next click can show another ad.
	 */
	private void loadInterstitialAd()
	{
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.interestial));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

	}


	/**
	 * Long press enters selection mode with the pressed item already checked; returning true stops
	 * a normal click from also firing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		enterSelectionMode(position);
		return true;
	}

	/**
	 * Files open a viewer chosen by their type, and folders are entered by changing currentPath
	 * and reloading. Any exception, such as a position no longer in items, is swallowed.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		try{
			FileItem item = items.get(position);
			if(item.isFile){
				selectedIndex = position;
				int type = item.type;
				// Notes open for a result (request 423), so returning from the viewer with
				// RESULT_OK rescans the folder.
				if(type==AppConstants.noteType){
					Intent viewIntent = new Intent(getApplicationContext(),ViewNoteActivity.class);
					Log.d("p1", "log 1+++++++++++");
					viewIntent.putExtra("filePath", item.path);
					startActivityForResult(viewIntent, 423);
				}
				else	
					if(type==AppConstants.imageType){

						// The image viewer is given the item name, while the note and video
						// viewers are given the full path.
						Intent viewIntent = new Intent(getApplicationContext(),ViewImageActivity.class);
						Log.d("p1", "log 33+++++++++++");
						viewIntent.putExtra("name",item.name);
						startActivity(viewIntent);
						// The interstitial is shown after the viewer has started, and only when
						// one has finished loading.
						if(viewerAd!=null && viewerAd.isLoaded()){
							viewerAd.show();
						}

					}
					else	if(type==AppConstants.videoType){
						Intent viewIntent = new Intent(getApplicationContext(),VideoViewNEWActivity.class);
						Log.d("p1", "VideoViewNEWActivity+++++++++++");
						viewIntent.putExtra("videoPath", item.path);
						startActivity(viewIntent);
						if(viewerAd!=null && viewerAd.isLoaded()){
							viewerAd.show();
						}

					}
			}
			else{
				FileListAdapter.selectionEnabled = false;
				// items is cleared before the new folder is scanned; the adapter still refers to
				// the old list until onPostExecute replaces both.
				items.clear();
				AppConstants.currentPath = item.path;
				navigatingBack = false;
				animateLoad = true;
				loadItems();
			}
		}
		catch (Exception e) {
		}

	}

	boolean selectionMode;
	@Override
	public void onBackPressed() {

		// backPressCount is 1 after every load, so the first Back resets it to 0; a second Back
		// while it is 0 shows the toast and starts ClockActivity. In both cases the code below
		// still runs.
		if( backPressCount == 1 )
			backPressCount = 0;

		else
		{
			Toast.makeText(this, "Click Double To Back Exit", Toast.LENGTH_LONG).show();

			Intent i=	new Intent(MainActivity.this,ClockActivity.class);
			startActivity(i);


		}

		// In selection mode Back only leaves it; otherwise it climbs one level until the root
		// folder is reached.
		if(selectionMode){
			exitSelectionMode();
		}
		else{

			File f = new File(AppConstants.currentPath);
			// The root is recognised by its folder name alone, compared ignoring case and
			// surrounding spaces.
			if(!f.getName().toString().trim().equalsIgnoreCase(lockerFolderName)){
				AppConstants.currentPath= f.getParent();
				animateLoad = false;
				navigatingBack = true;
				Animation exit = AnimationUtils.loadAnimation(instance, R.anim.exit);
				exit.setAnimationListener(new ReloadAnimationListener());
				// With nothing shown there is nothing to animate, so the parent loads at once;
				// otherwise the exit animation plays and ReloadAnimationListener loads when it
				// ends.
				if(items.size()<=0)
					loadItems();
				else{
					if(gridMode){
						gridView.startAnimation(exit);
					}
					else listView.startAnimation(exit);

				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 19999 is handled before the RESULT_OK checks: result 29999 finishes the
		// activity, and 39999 opens this package's store page, falling back to the web page when
		// no app handles the market scheme.
		if(requestCode ==19999){
			if(resultCode == 29999)
			{
				finish();
			}else if(resultCode == 39999)
			{
				try {
					Uri uri = Uri
							.parse("market://details?id=" + this.getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Uri uri = Uri
							.parse("https://play.google.com/store/apps/details?id="
									+ this.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		}
		if(resultCode==RESULT_OK){
			if(requestCode==98794){
				// The delayed dialog is posted while "addCount" is below 2; its default is 0.
				int addCount = prefs.getInt("addCount", 0);
				if(addCount<2)
					showRateDialog();
				// "rateCount" rises by one per successful import, and the read happens before the
				// increment, so the rate dialog appears on the sixth and ninth imports (stored
				// counts 5 and 8) unless "neverRate" is set.
				int count=prefs.getInt("rateCount", 0);
				boolean neverRate=prefs.getBoolean("neverRate", false);
				if((count==5||prefs.getInt("rateCount", 0)==8)&&neverRate==false)
				{
					LockerLauncher.showRateDialog(instance,prefs);
				}
				prefsEditor.putInt("rateCount", ++count);
				prefsEditor.commit();
				// Both lists are cleared so that the rescan starts empty.
				items.clear();
				allItems.clear();
				showToast("File Added");
				loadItems();
			}
			else 
				if(requestCode == 9510){
					exitSelectionMode();
					items.clear();
					allItems.clear();
					showToast("File(s) Moved");
					loadItems();

				}
			else if(requestCode ==423){
					items.clear();
					allItems.clear();
					loadItems();
			
			}
		}

	}

	/**
	 * Name of the root folder under getFilesDir(); Back stops there, and loadItems falls back to
	 * it for short or null paths.
	 */
	private String lockerFolderName = "locker1762";
	/**
	 * Copy of the latest scan, refilled in doInBackground.
	 */
	ArrayList<FileItem> allItems = new ArrayList<FileItem>();
	
	 int appUseCount;

	/**
	 * Calls LockerLauncher.showDialog two seconds later, on the Handler of the calling thread's
	 * looper.
	 */
	void showRateDialog(){
		new Handler().postDelayed(new Runnable() {
			public void run() {
				LockerLauncher.showDialog(MainActivity.this,prefsEditor);
			}
		},2000);
	}


	/**
	 * Empties a directory tree depth-first, deleting each subdirectory once its contents are gone;
	 * the directory passed in is kept, so callers delete it themselves.
	 */
	private void deleteRecursively(File dir){

		File[] files = dir.listFiles();
		for(File f:files){
			if(f.isDirectory()){
				deleteRecursively(f);
				f.delete();
			}
			else
				f.delete();
		}
	}

	/**
	 * The toast is posted with a one-second delay; new Handler() binds to the calling thread's
	 * looper, so callers must be on a thread that has one, such as the UI thread.
	 */
	public void showToast(final String message){

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}, 1000);
	}

	/**
	 * Only shows the placeholder when the adapter is empty; hiding it is left to onPostExecute of
	 * loadItems.
	 */
	private void updateEmptyView(){
		if(adapter.getCount()<1)
		{
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getString(R.string.add_files_string));
		}
	}

	/**
	 * Removes by equals from the shared list and refreshes the view without rescanning the disk.
	 */
	public void removeExportedItem(FileItem origItem){
		items.remove(origItem);
		adapter.notifyDataSetChanged();
		showToast("File Exported");

	}
	public void removeDeletedItem(FileItem item){
	
	
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}

	/**
	 * pos must be a valid index into items; the task deletes from disk and then removes the entry.
	 */
	public void deleteItemAt(int pos){
		DeleteFileTask deleteTask = new DeleteFileTask(items.get(pos));
		deleteTask.execute();
	}

	/**
	 * Like deleteItemAt, but moves the item out through RestoreFileTask.
	 */
	public void restoreItemAt(int pos){
		RestoreFileTask restoreTask = new RestoreFileTask(items.get(pos));
		restoreTask.execute();
	}

    @Override
    protected void onDestroy(){
        if(prefsEditor!=null){
            // Incrementing on destroy makes the stored count equal to the number of finished
            // sessions, which feeds the hint check in onCreate.
            prefsEditor.putInt("appUse", appUseCount+1);
            prefsEditor.commit();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(bannerAd!=null)
            bannerAd.destroy();
        super.onDestroy();

    }


	@Override
	protected void onResume() {
		if(nightModeView!=null)
			AppLockUtil.applyNightMode(nightModeView);

		// prefs is set in onCreate; this covers a resume without it.
		if(prefs==null)
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if(!prefs.getBoolean("hideAd", true))
		{
			if(bannerAd!=null)
				bannerAd.resume();

			// A new interstitial is requested on every resume while ads are on, so the viewer ad
			// is fresh after returning from a viewer.
			viewerAd = new InterstitialAd(getApplicationContext());
			viewerAd.setAdUnitId(getResources().getString(R.string.interestial));
			AdRequest adRequest = new AdRequest.Builder().build();
			viewerAd.loadAd(adRequest);

		}
		else if(adContainer!=null){
			// With ads hidden the viewer ad is dropped and the ad area collapsed.
			viewerAd = null;
			adContainer.setVisibility(View.GONE);
		}
		// The accelerometer is registered only when the "faceDown" preference is on, read on each
		// resume so a choice made in settings applies. Any failure leaves face-down disabled.
		try{
			if(prefs.getBoolean("faceDown",false)){
				faceDownAction = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch(Exception e){}

		super.onResume();
	}



	/**
	 * Rescans the current folder off the UI thread and swaps in a new adapter when done. The
	 * empty-text view doubles as a loading indicator until then.
	 */
	private void loadItems(){
		new AsyncTask<Void,Void,Void>(){
			protected void onPreExecute() {

				emptyText.setVisibility(View.VISIBLE);
				emptyText.setText("Loading data...");
				emptyText.setTypeface(AppLockUtil.typeface);
				// A null path or one shorter than five characters is treated as invalid and
				// replaced by the root folder.
				if(AppConstants.currentPath==null || AppConstants.currentPath.length()<5)
					AppConstants.currentPath = MainActivity.this.getFilesDir()+"/"+lockerFolderName;

				File currentFolder = new File(AppConstants.currentPath);
				String currentFolderName = currentFolder.getName();

				if(currentFolderName.equals(lockerFolderName)){
				}
				super.onPreExecute();
			}

			ArrayList<FileItem> scanned;

			@Override
			protected Void doInBackground(Void... params) {
				// The new list is built off the UI thread; onPostExecute makes it the static list
				// together with the adapter built on it, so clicks never index a list the adapter
				// does not show.
				scanned=scanFolder(AppConstants.currentPath);
				// allItems is filled on the background thread; items is swapped only in
				// onPostExecute.
				allItems.clear();
				for(FileItem item:scanned){
					allItems.add(item);
				}
				return null;
			}

			// Builds separate folder and file lists from one directory, applies the reversal for
			// new-first order, and joins them in the order foldersFirst selects. An unreadable or
			// missing directory yields an empty list.
			private ArrayList<FileItem> scanFolder(String path){
				ArrayList<FileItem> folders = new ArrayList<FileItem>();
				ArrayList<FileItem> files = new ArrayList<FileItem>();
				ArrayList<FileItem> combinedList=new ArrayList<FileItem>();
				File file = new File(path);
				File[] allFiles = file.listFiles();
				if(allFiles==null) allFiles = new File[0];
				// oldest first, so that the new-first order is this one reversed
				java.util.Arrays.sort(allFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
				for(File f : allFiles){
					if(f.isDirectory()){
						String dirPath = f.getAbsolutePath();
						// The display name is the text after the last '/', for example "Trip" for
						// "<root>/Trip".
						folders.add(new FileItem(dirPath,false, dirPath.substring(dirPath.lastIndexOf("/")+1, dirPath.length()),false,AppConstants.folderType));
					}
				}

				// Reversing the oldest-first list gives newest first without a second sort.
				if(newFirst && !folders.isEmpty()) Collections.reverse(folders);
				for(File f : allFiles)
					if(!f.isDirectory()){
						// Anything that matches no pattern stays typed as an image with canView
						// false.
						boolean canView = false;
						String filePath = f.getAbsolutePath();
						String name=f.getName();
						// The type is chosen by a substring test on the whole path, not the
						// extension: "<root>/jpgs/clip.mp4" becomes an image because "jpg" is
						// tested first, and only the listed spellings match ("Png" matches
						// nothing).
						int fileType = AppConstants.imageType;
						if(filePath.contains("jpg")||filePath.contains("jpeg")||filePath.contains("JPG")||filePath.contains("JPEG")||filePath.contains("PNG")||filePath.contains("png")||filePath.contains("gif")){
							fileType = AppConstants.imageType;
							canView=true;
						}
						else	if(filePath.contains("mp4")||filePath.contains("3gp")||filePath.contains("avi")||filePath.contains("wmv")||filePath.contains("mkv")){
							fileType = AppConstants.videoType;
							canView = true;
						}
						else if(filePath.contains("txt")){
							// Text files are typed as notes; onItemClick opens them in
							// ViewNoteActivity.
							fileType = AppConstants.noteType;
							canView=false;
						}
						files.add(new FileItem(filePath, true, name,canView,fileType));						
					}
				if(newFirst && !files.isEmpty()) Collections.reverse(files);
				// Groups keep their internal order; only which group comes first changes.
				if(foldersFirst){
					combinedList.addAll(folders);
					combinedList.addAll(files);
				}
				else{
					combinedList.addAll(files);
					combinedList.addAll(folders);
				}
				return combinedList;	
			}

			@SuppressWarnings("deprecation")
			protected void onPostExecute(Void result) {

				// The static list and the new adapter are replaced together on the UI thread.
				// backPressCount goes back to 1 after every load.
				items=scanned;
				if(gridMode){
					backPressCount=1;
					FileListAdapter.itemLayout = R.layout.raw_item_grid;
					adapter = new FileListAdapter(MainActivity.this,items,false);Log.d("p1","log 1"+items);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(MainActivity.this);
					gridView.setOnItemLongClickListener(MainActivity.this);
					// animateLoad is set only when entering a folder; loads after Back use the
					// exit animation instead.
					if(animateLoad)
						gridView.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.activitychange));
				}
				else{

					backPressCount=1;
					FileListAdapter.itemLayout = R.layout.raw_item_list;
					adapter = new FileListAdapter(MainActivity.this,items,false);
					Log.d("p1","log 2"+items);
					listView.setVisibility(View.VISIBLE);	
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(MainActivity.this);
					listView.setOnItemLongClickListener(MainActivity.this);
					if(animateLoad)
						listView.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.activitychange));
				}

				// The placeholder hides only when something was found; an empty folder shows the
				// add-files text.
				if(items.size()>0)
					emptyText.setVisibility(View.GONE);
				else{
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(getResources().getString(R.string.add_files_string));
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	RelativeLayout headerLayout,editHeaderLayout;
	InterstitialAd interstitialAd;

	/**
	 * Swaps the normal header for the edit header with animations, hides the add button, shows
	 * checkboxes and checks the item at index when it is not negative. The normal header and add
	 * container are hidden only when the header animation ends.
	 */
	private void enterSelectionMode(int index){

		// setStatusBarColor needs API 21, so older devices keep the default status bar.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.toolbar_color_selected_dark));
		}
		editHeaderLayout.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go));
		AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaledown_and_go);
		Animation headerAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.header_animation);
		headerAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerLayout.setVisibility(View.GONE);

				addButtonContainer.setVisibility(View.GONE);

			}
		});

		headerLayout.startAnimation(headerAnim);

		Animation edAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.header_edit_animation);
		editHeaderLayout.startAnimation(edAnim);


		adapter.setCheckboxVisibility(View.VISIBLE);
		// A negative index enters the mode with nothing checked.
		if(index>=0)
			adapter.toggleSelection(index);
		adapter.notifyDataSetChanged();
		// selectionMode decides whether Back leaves selection mode or navigates up.
		selectionMode = true;

	}

	/**
	 * Reverses enterSelectionMode: restores the status bar colour, hides checkboxes, clears the
	 * selection, brings back the add button and animates the headers back.
	 */
	private void exitSelectionMode(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		selectionMode = false;
		adapter.setCheckboxVisibility(View.GONE);
		// Clearing here means a later restore, move or delete sees no stale selection.
		adapter.clearSelection();
		adapter.notifyDataSetChanged();

		addButtonContainer.setVisibility(View.VISIBLE);
		addButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_scaleup_and_come));

		Animation headerAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rev_header_animation);
		headerAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The edit header is hidden only after its exit animation finishes, so it stays
				// visible while sliding out.
				editHeaderLayout.setVisibility(View.GONE);

			}
		});

		editHeaderLayout.startAnimation(headerAnim);

		headerLayout.setVisibility(View.VISIBLE);
		Animation edAnim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rev_header_edit_animation);
		headerLayout.startAnimation(edAnim);
	}

	/**
	 * Inserts an entry at the top marked as a folder (isFile false), so tapping it sets
	 * currentPath to the given path and scans it.
	 */
	public void addIntruderSelfie(String path){
		items.add(0,new FileItem(path, false, "IntruderSelfie",false,AppConstants.folderType));
		adapter.notifyDataSetChanged();
	}


	PopupWindow sortPopup;
	private LinearLayout sortMenu;
	
	/**
	 * Checks the radio buttons that match the current order, then attaches the shared listener and
	 * shows a 150dp-wide popup below the sort button, raised by 50dp.
	 */
	private void showSortMenu(){

		sortPopup = new PopupWindow(this);

		// Setting the check before the listener is attached means that on the first open the
		// preselection does not resort the list.
		if(newFirst)
			newFirstButton.setChecked(true);
		else
			oldFirstButton.setChecked(true);

		if(foldersFirst)
			foldersButton.setChecked(true);
		else
			filesButton.setChecked(true);

		RadioGroup orderGroup = (RadioGroup)findViewById(R.id.radioGroup2);
		RadioGroup typeGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		orderGroup.setOnCheckedChangeListener(sortChangeListener);
		typeGroup.setOnCheckedChangeListener(sortChangeListener);

		sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setWidth(AppLockUtil.dpToPx(150, this));
		sortPopup.showAsDropDown(findViewById(R.id.rlSort), 10, -AppLockUtil.dpToPx(50, this));
	}

	private RadioButton newFirstButton,oldFirstButton,foldersButton,filesButton; 
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;


	/**
	 * Resorts items in place without rescanning. Tapping an order button toggles newFirst and
	 * reverses each group, since the list is always in one time order; tapping a type button only
	 * swaps the groups. Example: files a (oldest), b, c with old-first; tapping New gives c, b, a.
	 */
	RadioGroup.OnCheckedChangeListener sortChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			switch(checkId){
			case R.id.radioNew:
				newFirst=true;
				sortMenu.setVisibility(View.GONE);
				break;
			case R.id.radioOld:
				newFirst=false;
				sortMenu.setVisibility(View.GONE);
				break;
			case R.id.radioFolders:
				foldersFirst=true;
				sortMenu.setVisibility(View.GONE);
				break;
			case R.id.radioFiles:
				foldersFirst=false;
				sortMenu.setVisibility(View.GONE);
				break;
			}

			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();

			// Splitting keeps each group's current order, which the reversal below relies on.
			for(FileItem item : items){
				if(item.isFile)
					files.add(item);
				else
					folders.add(item);
			}

			// Only order changes reverse the groups; tapping Old while already old-first would
			// still reverse them.
			if(checkId==R.id.radioNew || checkId==R.id.radioOld){
				if(!folders.isEmpty()) Collections.reverse(folders);
				if(!files.isEmpty()) Collections.reverse(files);
			}
			items.clear();
			if(foldersFirst){
				items.addAll(folders);
				items.addAll(files);
			}

			else{
				items.addAll(files);
				items.addAll(folders);
			}
			if(gridMode)
				gridView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			else listView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			adapter.notifyDataSetChanged();
			// Both flags are saved so that the next scan in loadItems uses the same order.
			prefsEditor.putBoolean("isNewFirst", newFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();
			sortPopup.dismiss();

		}
	};

	/**
	 * Deletes the selected items, including whole directory trees, advancing a progress dialog by
	 * one per top-level item, then removes them from the shared list and leaves selection mode.
	 */
	class DeleteItemsTask extends AsyncTask<Void, Integer, Void>{		

		ProgressDialog progressDialog;
		/**
		 * Shadows the static MainActivity.items, which is why onPostExecute names that list in
		 * full.
		 */
		ArrayList<FileItem> items;

		public DeleteItemsTask(ArrayList<FileItem> items){
			this.items = items;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			progressDialog.setMax(items.size());

			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... params) {
			int progress = 0;
			for(FileItem file : items){
				File f = new File(file.path);
				if(f.isDirectory()){
					deleteRecursively(f);
					f.delete();

				}
				else
					f.delete();

				publishProgress(++progress);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				if(progressDialog!=null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception e){}

			// Removal is by equals, so only the same FileItem objects from the adapter's selection
			// are dropped.
			MainActivity.items.removeAll(items);
			exitSelectionMode();
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		} 

	}

	/**
	 * Moves the selected items into AppConstants.restorePath, keeping their path relative to the
	 * current folder, and shows "n/total" plus a per-file percentage bar. Directories are restored
	 * file by file and then deleted.
	 */
	class RestoreItemsTask extends AsyncTask<Void, Integer, Void>{		

		ProgressDialog progressDialog;
		ArrayList<FileItem> items;

		public RestoreItemsTask(ArrayList<FileItem> items){
			this.items = items;

		}
		/**
		 * totalCount is the number of top-level items; nested files do not change it.
		 */
		int totalCount;
		TextView countText;
		NumberProgressBar progressBar;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(MainActivity.this);
			
			View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
			progressDialog.show();
			progressDialog.setContentView(view);
			progressDialog.setCancelable(false);
			progressBar = (NumberProgressBar)view.findViewById(R.id.progressBar1);
		
			TextView tv = (TextView)view.findViewById(R.id.textView2);
			TextView title = (TextView) view.findViewById(R.id.tvTitle);
			title.setText("Unhiding..");
			countText = (TextView)view.findViewById(R.id.tvCount);

			// The counter starts at "1/total" before any work is done.
			totalCount = items.size();
			countText.setText("1/"+ totalCount);
			countText.setTypeface(AppLockUtil.typeface);
			tv.setTypeface(AppLockUtil.typeface);
			tv.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.textslidedown));
			super.onPreExecute();
		}
		/**
		 * currentIndex is the 1-based number of the item being restored, shown in countText.
		 */
		int currentIndex = 1;
		int lastProgress = -1;
		String mimeType;

		@Override
		protected Void doInBackground(Void... params) {

			Iterator<FileItem> it = items.iterator();

			while(it.hasNext()){
				final FileItem file = it.next();
				final File f = new File(file.path);
				// Views may only be changed on the UI thread, so the counter text is posted there
				// from the worker.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(f.isDirectory())
							countText.setText(currentIndex+"/"+totalCount+"\n(directory)");
						else countText.setText(currentIndex+"/"+totalCount);

					}
				});
				if(!f.isDirectory()){

					restoreFile(f);

				}
				else{
					// A non-empty directory is restored and then deleted; an empty one is just
					// deleted and is not recreated at the target.
					if(f.list().length>0){
						restoreDirectory(f);
						f.delete();
					}
					else{
						f.delete();
					}

				}
				// With lastProgress reset to -1, the published 0 passes the forward-only check (0
				// - -1 > 0), so the bar restarts for the next item.
				lastProgress =-1;
				publishProgress(0);
				currentIndex++;

			}
			return null;
		}

		/**
		 * Walks the tree depth-first, restoring each file and deleting each subdirectory once it
		 * is empty; before each file the bar is reset to 0.
		 */
		private void restoreDirectory(File dir){

			File[] files = dir.listFiles();
			for(File f:files){
				if(f.isDirectory()){
					restoreDirectory(f);
					f.delete();
				}
				else{lastProgress =-1;
				publishProgress(0);
				restoreFile(f);}
			}

		}

		/**
		 * Picks a media type from the lowercased extension, builds the target by replacing the
		 * currentPath prefix with restorePath, creates missing parent folders and moves the file.
		 */
		private void restoreFile(File f){

			String filePath = f.getAbsolutePath();
			String name = f.getName().toLowerCase();
			// Without a dot, lastIndexOf gives -1 and the whole name becomes the extension, so
			// "notes" gets an empty media type.
			String extension = name.substring(name.lastIndexOf(".")+1, name.length());

			if(extension.equals("jpg")||extension.equals("jpeg")
					||extension.equals("png")||
					extension.equals("gif"))
				mimeType="image/*";
			else	if(extension.equals("mp4")||extension.equals("3gp")||extension.equals("avi")||extension.equals("mkv")||extension.equals("wmv"))
				mimeType="video/*";
			else if(extension.equals("txt"))
				mimeType="";
			else
				mimeType="";

			// Example: with currentPath "<root>/Trip" and restorePath "<restore>",
			// "<root>/Trip/Sub/b.png" becomes "<restore>/Sub/b.png".
			final File restoredFile = new File(filePath.replace(AppConstants.currentPath, AppConstants.restorePath));
			if(!restoredFile.getParentFile().exists())restoredFile.getParentFile().mkdirs();
			// A rename is tried first. If it fails, the file is copied byte by byte with percent
			// progress, the source is deleted, and FileUtils.moveFile is the last resort.
			if(f.renameTo(restoredFile)){

			}
			else{
				try{
					int count = 0;
					InputStream fis = new FileInputStream(f);
					OutputStream fos = new FileOutputStream(restoredFile);
					byte[] buffer = new byte[1024];
					long progress =0;
					// available() is used as the total size, and progress is 100 * copied / size;
					// for 4096 bytes, the first 1024 give 25.
					int size = fis.available();
					while((count=fis.read(buffer))!=-1){
						progress +=count;
						int currentProgress = (int) (100 * progress / size);
						publishProgress(currentProgress);
						fos.write(buffer, 0, count );

					}
					fos.flush();fos.close();
					fis.close();
					boolean deleted = f.delete();
					if(!deleted){
						FileUtils.forceDelete(f);
					}
					if(mimeType.length()>2){
						AppLockUtil.scanMedia(getApplicationContext(), restoredFile, mimeType);
					}
				}
				catch(Exception e){
					// If the manual copy throws, moveFile from Commons IO is tried; if that also
					// fails, a toast is posted to the UI thread.
					try {
						FileUtils.moveFile(f,restoredFile);
						if(mimeType.length()>2)
						{
							AppLockUtil.scanMedia(getApplicationContext(), restoredFile, mimeType);
						}
					} catch (IOException ioe) {
						runOnUiThread(new ExportFailedRunnable());
					}

				}
			}

		}

		class ExportFailedRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Exception,File Export Failed..", Toast.LENGTH_LONG).show();

			}
		}

		/**
		 * The bar only moves forward; lower values are ignored until lastProgress is reset.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// only move the bar forward
			if(values[0]-lastProgress>0){
				progressBar.setProgress(values[0]);
				lastProgress=values[0];
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				// restorePath goes back to the primary-storage default, so an sdcard choice
				// applies only to this run.
				AppConstants.restorePath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);
				if(progressDialog!=null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception e){}

			// The restored entries leave the shared list, and selection mode ends as the existing
			// note explains.
			MainActivity.items.removeAll(items);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			// Selection mode is left once the restore is done (Back could open the clock instead).
			exitSelectionMode();
			Toast.makeText(MainActivity.this, "Files are restored", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		} 

	}

	/**
	 * Moves one item, file or directory, out of the vault with a horizontal progress dialog fed by
	 * per-file percentages sent as strings.
	 */
	class RestoreFileTask extends AsyncTask<Void, String, File>{		

		ProgressDialog progressDialog;
		FileItem item;
		/**
		 * Number of entries under the item, directories included, counted when the task is
		 * constructed: a folder holding two files and a subfolder with one file gives 4.
		 */
		int fileCount;
		public RestoreFileTask(FileItem item){
			this.item = item;
			countFiles(new File(item.path));
		}

		@Override
		protected void onPreExecute() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				progressDialog =new ProgressDialog(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				progressDialog =new ProgressDialog(MainActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Restoring ...");
			progressDialog.setMessage("please do not press home button or Lock the screen.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Recurses into each subdirectory after counting it; a null listing (a plain file or
		 * unreadable folder) adds nothing.
		 */
		private void countFiles(File dir){

			File[] files = dir.listFiles();
			if(files!=null){
				for(File f:files){
					fileCount++;
					if(f.isDirectory()){
						countFiles(f);
					}
				}
			}
		}

		String mimeType;

		@Override
		protected File doInBackground(Void... params) {
			File f = new File(item.path);
			if(!f.isDirectory()){

				restoreFile(f);

			}
			else{
				if(f.list().length>0){
					restoreDirectory(f);
					f.delete();
				}
				else{
					f.delete();
				}

			}
			return f;
		}

		private void restoreDirectory(File dir){

			File[] files = dir.listFiles();
			for(File f:files){
				if(f.isDirectory()){
					restoreDirectory(f);
					f.delete();
				}
				else restoreFile(f);
			}

		}

		/**
		 * Same move procedure as RestoreItemsTask.restoreFile: rename first, then a byte copy with
		 * delete, then moveFile, with media scanning for image and video types.
		 */
		private void restoreFile(File f){
			String filePath = f.getAbsolutePath();
			String name = f.getName().toLowerCase();
			String extension = name.substring(name.lastIndexOf(".")+1, name.length());
			if(extension.equals("jpg")||extension.equals("jpeg")
					||extension.equals("png")||
					extension.equals("gif"))
				mimeType="image/*";
			else	if(extension.equals("mp4")||extension.equals("3gp")||extension.equals("avi")||extension.equals("mkv")||extension.equals("wmv"))
				mimeType="video/*";
			else if(extension.equals("txt"))
				mimeType="";

			final File restoredFile = new File(filePath.replace(AppConstants.currentPath, AppConstants.restorePath));
			if(!restoredFile.getParentFile().exists())restoredFile.getParentFile().mkdirs();
			if(f.renameTo(restoredFile)){

			}
			else{
				try{
					int count = 0;
					InputStream fis = new FileInputStream(f);
					OutputStream fos = new FileOutputStream(restoredFile);
					byte[] buffer = new byte[1024];
					long progress =0;
					int size = fis.available();
					while((count=fis.read(buffer))!=-1){
						progress +=count;
						int currentProgress = (int) (100 * progress / size);
						publishProgress(""+currentProgress);
						fos.write(buffer, 0, count );

					}
					fos.flush();fos.close();
					fis.close();
					boolean deleted = f.delete();
					if(!deleted){
						FileUtils.forceDelete(f);
					}
					if(mimeType.length()>2){
						AppLockUtil.scanMedia(getApplicationContext(), restoredFile, mimeType);
					}
				}
				catch(Exception e){
					try {
						FileUtils.moveFile(f,restoredFile);
						if(mimeType.length()>2){
							AppLockUtil.scanMedia(getApplicationContext(), restoredFile, mimeType);
						}
					} catch (IOException ioe) {
						runOnUiThread(new ExportFailedRunnable());
					}

				}
			}

		}

		class ExportFailedRunnable implements Runnable {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "Exception,File Export failed..", Toast.LENGTH_LONG).show();

			}
		}


		/**
		 * Progress values arrive as decimal strings and are parsed back into the dialog's 0-100
		 * value.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setProgress(Integer.parseInt(values[0]));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(File result) {
			try{
				AppConstants.restorePath = Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.app_name);
				if(progressDialog!=null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception e){}

			// Only this single item is removed from the shared list; selection mode is not
			// touched.
			MainActivity.items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			AppLockUtil.scanMedia(getApplicationContext(), result, mimeType);
			Toast.makeText(MainActivity.this, "File restored", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		} 

	}

	/**
	 * Deletes one item, recursively when it is a directory, behind a non-cancelable dialog, then
	 * removes it from the shared list.
	 */
	public class DeleteFileTask extends AsyncTask<Void, String, Void>
	{

		ProgressDialog progressDialog;
		FileItem item;
		public DeleteFileTask(FileItem item)
		{
			this.item = item;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(MainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();
		}


		@Override
		protected Void doInBackground(Void... params)
		{
			File f = new File(item.path);
			if(f.isDirectory())
			{
				deleteRecursively(f);
				f.delete();
			}
			else
			{
				f.delete();	
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				if(progressDialog!=null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(Exception e){}

			MainActivity.items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		} 

	}

	class HintRunnable implements Runnable
	{

		@Override
		public void run()
		{
		}
	}

	class FaceDownListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		/**
		 * Reacts to accelerometer readings and performs the saved action once the phone lies
		 * screen down.
		 */
		@Override
		public void onSensorChanged(SensorEvent e) {
			try{
				float z = e.values[2];
				// z-axis gravity close to -9.8 means the screen faces down
				if((z<=9||z>=10)&&z>-10&&z<-9){
					// The latch means later face-down readings do nothing until the activity is
					// created again.
					if(faceDownFired!=true){
						faceDownFired=true;
						if(faceDownAction==1){

							// Action 1 launches the package stored under "Package_Name".
							AppLockUtil.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));

						}

						if(faceDownAction==2){
							// Action 2 opens the "URL_Name" preference with ACTION_VIEW; any
							// failure, including a missing value, is swallowed by the surrounding
							// catch.
							url = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}

						if(faceDownAction==0){
							// Action 0, the default, opens the home screen.
							Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory(Intent.CATEGORY_HOME);
							homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(homeIntent);
						}
					}
				}
			}
			catch(Exception ex){}
		}

	}
	String url;

	/**
	 * Runs on the Timer thread one second after onStop. It finishes the activity when a call is
	 * active or another package is in the foreground, and it also finishes when the screen is off,
	 * starting CalculatorLockActivity with CLEAR_TOP.
	 */
	class SecurityCheckTask extends TimerTask{

		@Override
		public void run() {
			try{
				if(AppLockUtil.isCallActive(telephonyManager)||
						!AppLockUtil.getForegroundPackage(getApplicationContext()).equals(getPackageName()))
					finish();

				// This test is independent of the one above, so both can call finish in one run.
				if(AppLockUtil.isScreenOn(powerManager)){}
				else{
					finish();
					Intent i = new Intent(getApplicationContext(),CalculatorLockActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(i);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reloads the folder when the exit animation ends, so the old contents slide out before
	 * currentPath's new listing appears.
	 */
	class ReloadAnimationListener implements Animation.AnimationListener{

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			loadItems();
		}

	}
	/**
	 * Makes the ad area visible only once a banner has actually loaded.
	 */
	class AdLoadedListener extends AdListener
	{
		public AdLoadedListener()
		{
		}

		@Override
		public void onAdLoaded()
		{
			adContainer.setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	}
}
