/*
 * Switch screen for the spy camera setting, plus a static capture path used by other screens.
 * takeIntruderPhoto checks the same TimeLockApplication flag that this screen toggles, then opens
 * a CameraCompat. When the camera reports a saved file, addIntruder appends its path to a JSON
 * array kept in prefs. onResume reads the flag and draws the switch, and each tap flips the flag,
 * stores it and redraws.
 */
package com.jalletor.timelockphotos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;

import java.io.File;

import unnamed.AutoLockActivity;
import unnamed.CameraCompat;

public class SpyActivity extends AutoLockActivity {
    boolean spyEnabled;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private void finishWithSlide(){

        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }
    @Override
    public void onBackPressed() {
        finishWithSlide();
    }

    public SpyActivity() {
    }

    /**
     * Called on a wrong time: with the spy setting on, the front camera takes one photo and its
     * path is queued in prefs intruder/intruders, which the vault imports on its next refresh.
     */
    static CameraCompat intruderCamera;

    public static void takeIntruderPhoto(final Activity activity) {
        // Returns before touching the camera when the setting is off.
        if (!((TimeLockApplication) activity.getApplication()).isSpyCameraActivated())
            return;
        final CameraCompat camera = new CameraCompat();
        // Held until the photo is saved, so the capture outlives the clock screen that asked.
        intruderCamera = camera;
        // attach, start and startPreview are called in this order on the new camera.
        camera.attach(activity);
        camera.start();
        camera.startPreview(activity, null, new CameraCompat.Callback() {
            @Override
            public void onFrame(byte[] data) {
            }

            @Override
            public void onSaved(File file) {
                addIntruder(activity, file.getAbsolutePath());
                intruderCamera = null;
            }

            @Override
            public void onError() {
                intruderCamera = null;
            }
        });
    }

    /**
     * Synchronized on the class, so two saves in this process cannot read the same array and lose
     * one of the paths.
     */
    static synchronized void addIntruder(Context context, String path) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("intruder", Context.MODE_PRIVATE);
        JSONArray array;
        try {
            array = new JSONArray(prefs.getString("intruders", "[]"));
        } catch (Exception ex) {
            // An unreadable stored value starts a new array, which drops the old entries.
            array = new JSONArray();
        }
        array.put(path);
        // commit writes synchronously before returning.
        prefs.edit().putString("intruders", array.toString()).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spycamera);
        bindToggle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a change made elsewhere is shown when the user comes back.
        spyEnabled = ((TimeLockApplication) getApplication()).isSpyCameraActivated();
        applyState(spyEnabled);
    }

    class SpyToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Flips the local copy first, then stores it and redraws from the same value.
            spyEnabled = !spyEnabled;
            ((TimeLockApplication) getApplication()).setSpyCameraActivated(spyEnabled);
            updateImage(spyEnabled);
        }
    }

    private void bindToggle() {
        View v = findViewById(R.id.spycamActivated);
        v.setOnClickListener(new SpyToggleListener());
    }

    private void applyState(boolean spyEnabled) {
        updateImage(spyEnabled);
    }

    private Drawable getOnDrawable() {
        if (onDrawable == null) {
            onDrawable = getResources().getDrawable(R.drawable.switch_on);
        }
        return onDrawable;
    }

    private Drawable getOffDrawable() {
        if (offDrawable == null) {
            offDrawable = getResources().getDrawable(R.drawable.switch_off);
        }
        return offDrawable;
    }

    private void updateImage(boolean enable) {
        ImageView image = (ImageView) findViewById(R.id.spycamActivated);
        if (enable) {
            image.setImageDrawable(getOnDrawable());
        } else {
            image.setImageDrawable(getOffDrawable());
        }
    }
}
