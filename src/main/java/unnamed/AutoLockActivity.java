/*
 * Locks the app after a period with no user input, when the screen goes off during a pause, or
 * when the base class reports the device face down. onResume reads the chosen timeout from the
 * application, stamps the last interaction time and posts IdleCheckTask on the header view. The
 * task then either locks or reposts itself for the time that remains, and onPause cancels it.
 * Locking clears the application's content, finishes this activity and starts ClockActivity in a
 * cleared task. Subclasses call suspendIdleTimer and resumeIdleTimer around spans that must not
 * time out, and every intent started here carries the cached passcode forward.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.jalletor.timelockphotos.ClockActivity;
import com.jalletor.timelockphotos.R;
import com.jalletor.timelockphotos.TimeLockApplication;

public class AutoLockActivity extends BaseActivity {
	private class IdleCheckTask implements Runnable {
        @Override
        public void run() {
            // The index is reread on every run, so a change to the lock option takes effect at the
            // next check without waiting for a resume.
            setTimeoutIndex(((TimeLockApplication) getApplication()).getLockOptionIndex());
            // Option "never" (-1) must not lock.
            if (paused || timeoutMillis < 0) return;
            // While suspended, the interaction time is reset on each run, so dt is 0 and the check
            // just reposts itself a full timeout later.
            if (timerSuspended) {
                lastInteractionTime = System.currentTimeMillis();
            }
            long dt = System.currentTimeMillis() - lastInteractionTime;
            if (dt >= timeoutMillis) {
                lockScreen();
            } else {
                // Waits only for the time that remains: with a 120000 ms timeout and the last
                // touch 90000 ms ago, the next check is posted 30000 ms out, plus the one second
                // that scheduleIdleCheck adds.
                scheduleIdleCheck(timeoutMillis - System.currentTimeMillis() + lastInteractionTime);
            }
        }
    }
	
	/**
	 * Prefers the application's time key and falls back to the passcode extra this activity was
	 * started with. It returns an empty string rather than null when neither is set.
	 */
	public String getPasscode() {
		String passcode = "";
		if (TimeLockApplication.getTimeKey()!=null&&TimeLockApplication.getTimeKey().length()>0) {
			passcode = TimeLockApplication.getTimeKey();
		}else {
			passcode = getIntent().getStringExtra("intent_cache_passcode");
            if (passcode != null&&passcode.length()>0) {
            
            } else {
            	passcode = "";
            }
		}
        return passcode;
    }
	
	/**
	 * An intent that already has a non-empty passcode extra keeps it; otherwise the current
	 * passcode is added, so the next activity can read it back in getPasscode.
	 */
	public void startActivity(Intent intent) {
		String passCode = intent.getStringExtra("intent_cache_passcode");
		if (passCode != null&&passCode.length()>0) {
			
		}else {
			intent.putExtra("intent_cache_passcode", getPasscode());
		}
		super.startActivity(intent);
	}
	
	protected boolean isScreenOn(PowerManager pm) {
		return pm.isScreenOn();
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	protected boolean isInteractive(PowerManager pm) {
		// Below API 20 only isScreenOn is available; newer devices report interactivity instead.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH)
			return isScreenOn(pm);
		else {
			return pm.isInteractive();
		}
	}
	
	/**
	 * Use in onPause
	 */
	private void lockIfScreenOff() {
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = isInteractive(pm);
		Log.d("meobudebug", "onPause: screen on? " + isScreenOn);
		// Locks at pause only when the screen is off, so a pause with the screen still on leaves
		// the content open.
		if (!isScreenOn)
			lockScreen();
    }
	
	/**
	 * Milliseconds for 2, 5, 10 and 20 minutes. The last entry, -1, is the never option that
	 * IdleCheckTask and scheduleIdleCheck skip. An index outside 0..4 throws.
	 */
	public static final int timeoutOptions[] = {2*60*1000,5*60*1000,10*60*1000,20*60*1000,-1};
    /**
     * Static, so the value is shared by all instances and holds whatever the last call to
     * setTimeoutIndex set.
     */
    public static int timeoutMillis = 0;

    public static void setTimeoutIndex(int index) {
        timeoutMillis = timeoutOptions[index];
    }

    private Runnable idleCheck = new IdleCheckTask();
    public long lastInteractionTime = 0;
    public boolean paused = false;
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the idle span that IdleCheckTask measures.
        lastInteractionTime = System.currentTimeMillis();
    }

    public void suspendIdleTimer() {
        timerSuspended = true;
    }

    public void resumeIdleTimer() {
        timerSuspended = false;
        lastInteractionTime = System.currentTimeMillis();
    }

    /**
     * When true, IdleCheckTask never locks; resumeIdleTimer clears it, either directly or through
     * ResumeIdleListener.
     */
    private boolean timerSuspended;

    /**
     * Gives the idle timer back when a dialog closes with no choice made: its No button, back or a
     * tap outside.
     */
    protected class ResumeIdleListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resumeIdleTimer();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            resumeIdleTimer();
        }
    }

    private View getHeaderView() {
        View header = findViewById(R.id.header);
        // Layouts name the header either header or main_header. Whichever is found hosts the idle
        // check posts, and onPause removes them from the same view, so one of the two views must
        // exist.
        if (header == null) header = findViewById(R.id.main_header);
        return header;
    }

    private void scheduleIdleCheck(long delayMillis) {
        // A negative delay comes from the never option (-1), so no check is posted.
        if (delayMillis < 0) return;
        //use the main header view
        getHeaderView().postDelayed(idleCheck, 1000 + delayMillis);
    }

    @Override
    protected void onResume() {
        super.onResume();
		// The screen is kept on while visible, so this timer, not the system screen timeout,
		// decides when to lock.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTimeoutIndex(((TimeLockApplication) getApplication()).getLockOptionIndex());
        // Resuming counts as an interaction, so a full timeout runs from here.
        lastInteractionTime = System.currentTimeMillis();
        paused=false;
        scheduleIdleCheck(timeoutMillis);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
        // Removing the pending check keeps it from firing while the activity is paused.
        getHeaderView().removeCallbacks(idleCheck);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		lockIfScreenOff();
    }

    protected void lockScreen() {
		((TimeLockApplication)getApplication()).clearAllContent();
        // Finishing this activity and then starting ClockActivity with the task cleared leaves no
        // unlocked screen on the back stack.
        finish();
        Intent i = new Intent(this,ClockActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK exists from API 11; older versions only clear the activities
        // above ClockActivity.
        addClearTaskFlags(i);
        startActivity(i);
		overridePendingTransition(R.anim.slide_in_from_top, R.anim.hold_fade_out);
		// clear all folder if timeout
		((TimeLockApplication)getApplication()).clearAllContent();
    }

    private void addClearTaskFlags(Intent i) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            addLegacyFlags(i);
        } else {
            addModernFlags(i);
        }
    }

    private void addLegacyFlags(Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addModernFlags(Intent i) {
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    }

	@Override
	protected boolean isSensorRequired() {
		return true;
	}

	@Override
	protected void onFaceDown() {
		// Turning the device face down locks at once, whatever timeout is chosen.
		lockScreen();
	}

	

}
