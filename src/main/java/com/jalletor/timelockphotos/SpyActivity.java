package com.jalletor.timelockphotos;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import unnamed.AutoLockActivity;

public class SpyActivity extends AutoLockActivity {
    boolean spyEnabled;
    private Drawable onDrawable;
    private Drawable offDrawable;
    private void initApp(){

        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }
    @Override
    public void onBackPressed() {
        initApp();
    }

    public SpyActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spycamera);
        startSensorHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        spyEnabled = ((TimeLockApplication) getApplication()).isSpyCameraActivated();
        applyState(spyEnabled);
    }

    class SpyToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            spyEnabled = !spyEnabled;
            ((TimeLockApplication) getApplication()).setSpyCameraActivated(spyEnabled);
            updateImage(spyEnabled);
        }
    }

    private void startSensorHelper() {
        View v = findViewById(R.id.spycamActivated);
        v.setOnClickListener(new SpyToggleListener());
    }

    private void applyState(boolean spyEnabled) {
        updateImage(spyEnabled);
    }

    private Drawable resumeSensor() {
        if (onDrawable == null) {
            onDrawable = getResources().getDrawable(R.drawable.switch_on);
        }
        return onDrawable;
    }

    private Drawable pauseSensor() {
        if (offDrawable == null) {
            offDrawable = getResources().getDrawable(R.drawable.switch_off);
        }
        return offDrawable;
    }

    private void updateImage(boolean enable) {
        ImageView image = (ImageView) findViewById(R.id.spycamActivated);
        if (enable) {
            image.setImageDrawable(resumeSensor());
        } else {
            image.setImageDrawable(pauseSensor());
        }
    }
}
