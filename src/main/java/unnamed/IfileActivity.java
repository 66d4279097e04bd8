/*
 * Shows an on/off switch whose state is held in activated and drawn by updateView, along with the
 * status text and, while on, the address from getServerUrl. Every tap goes through toggle, which
 * asks canToggle and then calls the subclass hooks onSwitchedOn or onSwitchedOff. Each resume
 * starts switched off, and pausing while on switches off through toggle, so subclasses see a
 * switch-off before the activity leaves. Switching back on within three seconds of the last
 * switch-off is refused with a toast.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

public class IfileActivity extends AutoLockActivity {

    boolean activated;
    Drawable offDrawable;
    Drawable onDrawable;

	private long lastToggleTime = 0;
    private final View.OnClickListener toggleListener = new ToggleClickListener();

    private void closeWithAnimation() {
		finish();
		overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifile);
        bindToggle();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starting off on each resume matches onPause, which has already switched off.
		activated=false;
		updateView(activated);
	}

	@Override
	public void onPause() {
        super.onPause();
		// Goes through toggle so that subclasses get onSwitchedOff; the three-second wait applies
		// only to switching on, so it never blocks this call.
		if (activated) toggle();
	}

	@Override
	public void onBackPressed() {
		closeWithAnimation();
	}

    private void bindToggle() {
        findViewById(R.id.ifileActivated).setOnClickListener(toggleListener);
    }

	private Drawable getOnDrawable() {
		if (onDrawable==null) {
			// Loaded on first use and reused for later redraws.
			onDrawable = getResources().getDrawable(R.drawable.switch_on);
		}
		return onDrawable;
	}
	
	private Drawable getOffDrawable() {
		if (offDrawable==null) {
			offDrawable = getResources().getDrawable(R.drawable.switch_off);
		}
		return offDrawable;
	}
	
	protected void updateView(boolean active) {
        ImageView toggleControl =  (ImageView)findViewById(R.id.ifileActivated);
		if (active&&toggleControl != null) {
			toggleControl.setImageDrawable(getOnDrawable());
		}else {
			toggleControl.setImageDrawable(getOffDrawable());
		}
		TextView tv = (TextView) findViewById(R.id.status);
		TextView tvUrl =  (TextView) findViewById(R.id.url);
		if (active) {
			tvUrl.setVisibility(View.VISIBLE);
			tvUrl.setText(getServerUrl());
			tv.setText(R.string.ifile_status_enable);
		}else {
            tvUrl.setVisibility(View.GONE);
			tv.setText(R.string.ifile_status_disable);
		}
	}
	
	protected String getServerUrl() {
		return "";
	}
	
	private void toggle() {
		long curTime = System.currentTimeMillis();
		// only switching on waits for the port to be let go; switching off (also on pause) never waits
		if (!activated && curTime - lastToggleTime <  3000) {
            Toast.makeText(this,"Please wait sometime..", Toast.LENGTH_SHORT).show();
		}else {
			if (canToggle(activated)) {
				activated = activated?false:true;
				updateView(activated);
				if (activated) {
					onSwitchedOn();
				}else {
					// Only a switch-off stamps the time. With the stamp at 10000, a tap at 12000
					// is refused and a tap at 13000 goes through.
					lastToggleTime = System.currentTimeMillis();
					onSwitchedOff();
				}
			}
		}
	}
	
	/**
	 * Subclasses can veto a change here; the argument is the state before the change.
	 */
	protected boolean canToggle(boolean activated) {
		return true;
	}
	
	// called after switching on
	protected void onSwitchedOn() {
	}
	
	// called after switching off
	protected void onSwitchedOff() {
	}

    class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            toggle();
        }
    }

}
