/*
 * Base activity that ties app-wide services into the lifecycle and routes media results to hooks
 * that subclasses override. onCreate restores the language from the LanguageApplication and, if
 * isSensorRequired, builds a SensorHelper whose face-down events reach onFaceDown. onResume and
 * onPause then resume and pause that helper and open and close the store that subclasses expose
 * through usesStore and getStore. capturePhoto and recordVideo keep the path from
 * MediaCaptureHelper in mediaCachePath, which survives recreation in the saved-state bundle and is
 * passed back when onActivityResult resolves the capture.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class BaseActivity extends Activity {

    /**
     * Created only in onCreate when isSensorRequired returns true and otherwise stays null.
     * isSensorRequired must therefore give the same answer in onResume and onPause, which use the
     * helper without a null check.
     */
    private SensorHelper sensorHelper;

    /**
     * Path returned by MediaCaptureHelper when a capture starts; resolveCaptureResult receives it
     * so the captured media can be found after the capture screen returns.
     */
    protected String mediaCachePath;

    private static final String STATE_MEDIA_FILE = "meobuCameraMediaCachePath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreLanguage();
        startSensorHelper();

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getString yields null when the key is absent, which is the case whenever no capture path
        // was set before the state was saved.
        mediaCachePath = savedInstanceState.getString(STATE_MEDIA_FILE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeSensor();
        openStore();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseSensor();
        closeStore();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when null, so a restored activity reads null back as its path.
        if (mediaCachePath != null) {
            outState.putString(STATE_MEDIA_FILE, mediaCachePath);
        }
    }


    protected void loadImage(final String filename, final ImageView imageView) {
        final LanguageApplication application = (LanguageApplication) getApplication();
        if (application.isImageLoaderEnabled()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file://" + filename, imageView);
        }

    }

    public void setLanguageIndex(int index) {
        LanguageApplication application = (LanguageApplication) getApplication();
        application.setLanguageIndex(index);
    }

    public int getLanguageIndex() {
        LanguageApplication application = (LanguageApplication) getApplication();
        return application.getLanguageIndex();
    }

    private void restoreLanguage() {
        LanguageApplication application = (LanguageApplication) getApplication();
        application.restoreLanguage();
    }

    public void playSound(int soundId) {
        LanguageApplication application = (LanguageApplication) getApplication();
        application.playSound(soundId);
    }

    protected void importPhotos() {
        MediaPicker.pickMedia(this);
    }

    protected void importVideos() {
        MediaPicker.pickVideo(this);
    }

    protected void onUrisSelected(Uri[] uris) {
        // Empty method for overwrite
    }

    protected void onFilesSelected(File[] files) {
        // Empty method for overwrite
    }

    protected void onMediaSelected(MediaPicker.PickedMedia[] media) {
        // Empty method for overwrite
    }

    protected void onUrisCaptured(Uri[] uris) {
        // Empty method for overwrite
    }

    protected void onFilesCaptured(File[] files) {
        // Empty method for overwrite
    }

    protected void capturePhoto() {
        mediaCachePath = MediaCaptureHelper.startImageCapture(this);
    }

    protected void recordVideo() {
        mediaCachePath = MediaCaptureHelper.startVideoCapture(this);

    }

    protected void onFileResult(File file) {
        // Empty method for overwrite
    }

    protected void onUriResult(Uri uri) {
        // Empty method for overwrite
    }

    protected void onCapturedFile(File file) {
        // Empty method for overwrite
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	
        // Cancelled or failed results reach no hook at all.
        if(resultCode == Activity.RESULT_OK){
    		// media pick requests
    		if(requestCode == 2508870 || requestCode == 2508872) {
    	        // The result type picks the hook. For the first pick code, Uri[], File[] or
    	        // PickedMedia[] go to the Selected hooks; for the other, Uri[] or File[] go to the
    	        // Captured hooks. A null result or any other type is dropped.
    	        Object[] result = MediaPicker.resolvePickResult(requestCode, resultCode, data, this);

    			if (result != null) {
	    			if (requestCode == 2508870) {
	    				if (result instanceof Uri[]) {
	    					onUrisSelected((Uri[]) result);
	    				} else if (result instanceof File[]) {
	    					onFilesSelected((File[]) result);
	    				} else if (result instanceof MediaPicker.PickedMedia[]) {
	    					onMediaSelected((MediaPicker.PickedMedia[]) result);
	    				}
	    			} else {
	    				if (result instanceof Uri[]) {
	    					onUrisCaptured((Uri[]) result);
	    				} else if (result instanceof File[]) {
	    					onFilesCaptured((File[]) result);
	    				}
	    			}
    			}
    		// capture requests
    		} else if(requestCode == 2508874 || requestCode == 2508878) {
       	        // mediaCachePath is set by capturePhoto or recordVideo, or
       	        // restored from saved state after recreation.
       	        Object result = MediaCaptureHelper.resolveCaptureResult(requestCode, resultCode, data, this, mediaCachePath);
    			
    			if (result != null) {
        	    	// For the first capture code only a File is delivered, to onFileResult. For
        	    	// the second, a File goes to onCapturedFile and a Uri goes to onUriResult.
        	    	if (requestCode == 2508874) {
        	            if (result instanceof File) {
        	            	onFileResult((File) result);
        	            }
        	        } else if (requestCode == 2508878) {
        	            if (result instanceof File) {
        	            	onCapturedFile((File) result);
        	            } else if (result instanceof Uri) {
        	            	onUriResult((Uri) result);
        	            }
        	        }	
    			}
    			
        	}
    	}
    }

    /**
     * Subclasses override this together with getStore.
     */
    protected boolean usesStore() {
        return false;
    }

    protected ActionComponent getStore() {
        return null;
    }

    /**
     * Called from onResume and does nothing unless usesStore returns true, in which case getStore
     * must return a non-null component.
     */
    protected void openStore() {
        if (!usesStore()) {
            return;
        }
        try {
            getStore().open();
        } catch (Exception e) {
        }
    }

    /**
     * Called from onPause as the counterpart of openStore, so each open on resume is matched by a
     * close on pause.
     */
    protected void closeStore() {
        if (!usesStore()) {
            return;
        }
        try {
            getStore().close();
        } catch (Exception e) {
        }
    }

    /**
     * Relaunches the activity with its own starting intent and no transition animation, then
     * finishes this instance; the new instance runs onCreate again, which reapplies the language.
     */
    public void restart() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    protected boolean isSensorRequired() {
        return false;
    }

    private void startSensorHelper() {
        if (isSensorRequired()) {
            this.sensorHelper = new SensorHelper(this);
            this.sensorHelper.setListener(new FaceDownListener());
        }
    }

    private void resumeSensor() {
        if (isSensorRequired()) {
            this.sensorHelper.resume();
        }
    }

    private void pauseSensor() {
        if (isSensorRequired()) {
            this.sensorHelper.pause();
        }
    }

    protected void onFaceDown() {}

    /**
     * Inner class, so it can call the enclosing activity's onFaceDown, which subclasses override.
     */
    class FaceDownListener extends SensorListener {

        @Override
        public void onFaceDown() {
            BaseActivity.this.onFaceDown();
        }
    }

    /**
     * Returns Integer.MIN_VALUE when the tag is null or is neither Integer nor Long. A Long tag
     * keeps only its low 32 bits, e.g. 4294967297L becomes 1.
     */
    public static int getIntTag(View v) {
        int t = Integer.MIN_VALUE;
        if (v.getTag() != null) {
            if (v.getTag() instanceof Integer) {
                t = (Integer)v.getTag();
            } else if (v.getTag() instanceof Long) {
                long l = (Long) v.getTag();
                t = (int)l;
            }
        }
        return t;
    }

    /**
     * Below Honeycomb it uses plain execute; from Honeycomb on it uses the shared
     * THREAD_POOL_EXECUTOR, so tasks started here can run at the same time as each other.
     */
    public static void executeTask(AsyncTask<Void, ?, ?> task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            executeOnSerialPool(task);
        } else {
            executeOnThreadPool(task);
        }
    }

    protected static void executeOnSerialPool(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected static void executeOnThreadPool(AsyncTask<Void, ?, ?> task) {
        // Only reached when SDK_INT is at least Honeycomb, where executeOnExecutor exists.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both branches call execute(data), so these tasks with parameters run through AsyncTask's
     * default executor at every SDK level.
     */
    public static void executeTask(AsyncTask<Object, ?, ?> task, Object... data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            executeOnSerialPool(task, data);
        } else {
            executeOnSerialPool(task, data);
        }
    }

    protected static void executeOnSerialPool(AsyncTask<Object, ?, ?> task, Object... data) {
        task.execute(data);
    }

    /**
     * Same as the Object overload, for tasks that take Long parameters.
     */
    public static void executeTask(AsyncTask<Long, ?, ?> task, Long... data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            executeOnSerialPool(task, data);
        } else {
            executeOnSerialPool(task, data);
        }
    }

    protected static void executeOnSerialPool(AsyncTask<Long, ?, ?> task, Long... data) {
        task.execute(data);
    }

    /**
     * startTask and launchTask choose their executor exactly as executeTask does for tasks without
     * parameters. launchTask is reachable only from subclasses and this package.
     */
    public static void startTask(AsyncTask<Void, ?, ?> task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            startTaskSerially(task);
        } else {
            startTaskOnPool(task);
        }
    }

    protected static void startTaskSerially(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected static void startTaskOnPool(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected static void launchTask(AsyncTask<Void, ?, ?> task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            launchTaskSerially(task);
        } else {
            launchTaskOnPool(task);
        }
    }

    protected static void launchTaskSerially(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected static void launchTaskOnPool(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
