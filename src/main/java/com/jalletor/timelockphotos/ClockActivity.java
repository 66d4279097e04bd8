/*
 * An activity shows an analog clock with digital digits that also works as a lock screen. The user
 * drags the hour and minute hands to a secret time and taps the center; that hour and minute are
 * hashed and compared with the stored hash, and a match opens the vault. Touch handlers and
 * buttons never draw directly: they set pendingRequest, and a reposted ticker runnable reads it
 * and turns it into rotation animations whose end posts the ticker again. The same dial holds an
 * alarm hand whose position, in dial-minute units, is turned into a clock time and sent to
 * AlarmService. Wrong entries lead to timed lockouts and, when enabled, a vault wipe, and all of
 * this state is saved in onPause and read back in onResume.
 */
package com.jalletor.timelockphotos;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.vault.ResetActivity;
import com.jalletor.timelockphotos.alarm.AlarmService;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Random;

import unnamed.AppFeatures;
import unnamed.Angles;
import unnamed.BaseActivity;
import unnamed.CalculatorLockActivity;
import unnamed.ContentsDao;
import unnamed.FoldersDao;
import unnamed.NoteStore;
import unnamed.VoiceMemoStore;

/**
 * Everything runs on the UI thread except the background work of DestructionTask; passcodeEntry,
 * alarmEnabled and pendingRequest together decide what a touch and each tick do.
 */
public class ClockActivity extends BaseActivity {

    /**
     * Number of wrong tries, counted by failCount, at which a wipe triggers, and only when both
     * self-destruction settings are on; below it, or with those settings off, wrong entries lead
     * to timed lockouts instead.
     */
    private static final int MAX_PASSWORD_ATTEMPTS = 5;


    /**
     * Indexed by digit value, so entry 7 is the image shown for the digit 7; getDigitDrawables
     * loads them in this order.
     */
    static final int[] DIGIT_RES_IDS = {R.drawable.num_0, R.drawable.num_1, R.drawable.num_2,
            R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9};


    /**
     * Filled lazily by getDigitDrawables, parallel to DIGIT_RES_IDS.
     */
    Drawable[] digitDrawables;

    /**
     * Reached only through onUnlocked, after the ticker has run the zero sweep and then the Finish
     * request; the time key stored in the application by the successful check goes along as an
     * extra.
     */
    private void openVault() {
        Intent i = new Intent(this, SafeActivity.class);
        i.putExtra("intent_cache_passcode", TimeLockApplication.getTimeKey());
        startActivity(i);
        // Applied right after startActivity so the vault transition replaces the default one.
        overridePendingTransition(R.anim.hold_fade_in, R.anim.slide_out_to_top);
        if (((TimeLockApplication) getApplication()).isSoundSafeActive()) {


            playSound(4);
        }
        // The clock finishes so it does not stay in the back stack under the vault.
        finish();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Shared by the hour-hand and alarm-hand animations; each animation end calls refreshDisplay,
     * which posts the ticker again, so this listener is what keeps the drawing loop going.
     */
    private final Animation.AnimationListener animationListener = new AnimationEndListener();
    /**
     * Cached rotation pivot; -1 means not measured yet, and any value of 0 or less is measured
     * again on the next call.
     */
    private float centerX = -1;
    private float centerY = -1;

    private final View.OnTouchListener touchListener = new ClockTouchListener();

    /**
     * The single runnable reposted on every tick; it carries the request captured when it was
     * posted.
     */
    private final ClockTicker ticker = new ClockTicker();

    /**
     * Persisted under alarmState; while true the alarm hand replaces the second hand and the dial
     * accepts drags for it.
     */
    boolean alarmEnabled;
    /**
     * Alarm position in dial-minute units, from 0 up to 60, with 5 units per hour mark;
     * computeAlarmTime and moveAlarmHand turn it into hours and minutes.
     */
    private float alarmAngle;
    /**
     * Live value while the alarm hand is dragged; each moving tick copies it into alarmAngle
     * through moveAlarmHand, and the touch-up request rounds it.
     */
    private float alarmDragValue;


    /**
     * Bound to the alarm button; setAlarmEnabled ignores the toggle while a passcode is being
     * entered.
     */
    class AlarmToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setAlarmEnabled(!alarmEnabled);
        }

    }

    /**
     * A time of zero or less cancels; a positive epoch-milliseconds time creates the alarm. The
     * extra is sent in both cases.
     */
    private void updateAlarmService(long time) {
        Intent i = new Intent(this, AlarmService.class);
        if (time <= 0) {
            i.setAction(AlarmService.ACTION_CANCEL);
        } else {
            i.setAction(AlarmService.ACTION_CREATE);
        }
        i.putExtra(AlarmService.EXTRA_DATE, time);
        this.startService(i);
    }

    /**
     * Produces the digest as lowercase hex, two characters per byte, so an MD5 result has 32
     * characters; on any exception the empty string is returned, which callers treat like no
     * password. getBytes uses the platform default charset.
     */
    public static final String md5Hex(String arg) {
        String str = "";
        MessageDigest md;
        try {

            md = MessageDigest.getInstance("MD5");
            md.update(arg.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte element : digest) {
                // Masking with 0xFF keeps negative bytes from printing as long negative hex: byte
                // -1 becomes "ff", and byte 10 becomes "a", padded to "0a" below.
                String hex = Integer.toHexString(0xFF & element);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            str = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * commit writes synchronously, so the value is saved before this returns; an empty string here
     * means no passcode is set.
     */
    public static void savePasscode(TimeLockApplication context, String password) {
        SharedPreferences settings = context.getSharedPreferences("passcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("storedPassword", password).commit();
    }

    /**
     * A java.util.Random built with a fixed seed always returns the same first nextInt, so the
     * hash depends only on the hour and minute pair; 3 and 25 always give the same 32-character
     * string. Hours come from the dial as 0 to 11, so AM and PM are not told apart.
     */
    public static String buildPasscode(int hour, int minute) {
        return md5Hex(Integer.toString(new Random(hour).nextInt()) + Integer.toString(new Random(minute).nextInt()));
    }

    private void bindAlarmClick() {
        // Alarm button turns alarm on or off.
        final View alarmButton = findViewById(R.id.alarmClick);
        alarmButton.setOnClickListener(new AlarmToggleListener());
    }

    /**
     * Ignored during passcode entry so the alarm display cannot take over the entry hands. Turning
     * the alarm off also cancels notification 0, and the new state is redrawn and sent to
     * AlarmService at once.
     */
    private void setAlarmEnabled(boolean value) {
        if (!passcodeEntry) {
            if (!value) {
                NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                ns.cancel(0);
            }
            alarmEnabled = value;
            refreshAlarmView();
            updateAlarmSchedule();
        }
    }

    /**
     * Only sets up views and the next ticker request; the ticker does the drawing. Enabling
     * attaches the dial touch listener and asks for an alarm touch-up so the hand is placed at
     * alarmAngle; disabling detaches it and returns the ticker to the real time.
     */
    private void refreshAlarmView() {
        if (alarmEnabled) {
            findViewById(R.id.clockBaseView).setOnTouchListener(touchListener);
            findViewById(R.id.alarmView).setEnabled(true);
            setSecondHandVisible(false);
            setAlarmHandVisible(true);
            // Seeding the drag value with the saved angle makes the touch-up request round and
            // keep the saved alarm rather than an older drag value.
            alarmDragValue = alarmAngle;
            setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
        } else {
            findViewById(R.id.clockBaseView).setOnTouchListener(null);
            findViewById(R.id.alarmView).setEnabled(false);
            setAlarmHandVisible(false);
            setSecondHandVisible(true);
            setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
        }
    }

    class CenterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onCenterTapped();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toast.makeText(this, "Click on Centre to Set Your Own Time", Toast.LENGTH_LONG).show();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Portrait and landscape use different layouts; scaleLayout then sizes either one from the
        // shorter screen side.
        if (dm.widthPixels < dm.heightPixels) {
            setContentView(R.layout.activity_clock);
        } else {
            setContentView(R.layout.activity_clockh);
        }

        // Must follow setContentView, since it finds its views by id.
        scaleLayout(this);

        bindAlarmClick();
        // Center button starts or finishes passcode entry.
        final View centerButton = findViewById(R.id.clockCenterButton);
        centerButton.setOnClickListener(new CenterClickListener());

        // Opens ResetActivity on top, leaving the clock in place underneath.
        findViewById(R.id.iv_forgotpassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ResetActivity.class);
                startActivity(i);
            }
        });

        // The first start shows the guide once; it marks itself seen and ends back at the clock.
        if (getSharedPreferences("helloworld", MODE_PRIVATE).getBoolean("guide", true)) {
            startActivity(new Intent(this, GuideActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        ((TimeLockApplication) getApplication()).clearAllContent();

        ((TimeLockApplication) getApplication()).clearTime();

        // The ticker starts before the saved state is read; its first tick shows the real time,
        // and the requests set below take effect from the tick after.
        startTicker();

        SharedPreferences settings;

        settings = getSharedPreferences("alarm", MODE_PRIVATE);
        // Alarm state and angle, the password counters and the lockout end are all read back from
        // what onPause wrote.
        alarmEnabled = settings.getBoolean("alarmState", false);
        alarmAngle = settings.getFloat("alarmCurrentValue", 0);

        refreshAlarmView();
        updateAlarmSchedule();
        TimeLockApplication application;
        settings = getSharedPreferences("passcode", MODE_PRIVATE);
        storedPassword = settings.getString("storedPassword", "");
        settings = getSharedPreferences("alarm", MODE_PRIVATE);
        failCount = settings.getInt("passwordFailCount", 0);
        delayAttempts = settings.getInt("passwordAttemptCount4Delay", 0);
        lockedUntil = settings.getLong("passwordAttemptDate4Delay", 0);
        application = ((TimeLockApplication) (getApplication()));
        // A missing or empty stored hash means first use: both hashes are nulled and entry begins
        // at once, so the next two center taps set and then confirm a new passcode.
        boolean alreadySetup = !isNullOrEmpty(storedPassword);
        if (!alreadySetup) {
            Toast.makeText(this, R.string.clock_password_require, Toast.LENGTH_SHORT).show();
            pendingPassword = null;
            storedPassword = null;
            beginPasscodeEntry();
        } else {
            // With a passcode set, the pending value equals the stored one, which sends
            // checkPasscode straight to its compare branch.
            pendingPassword = storedPassword;
            setSeparatorBlinking(true);
            // A lockout that outlasted the pause is shown again; its countdown resumes from the
            // saved end time.
            if (System.currentTimeMillis() < lockedUntil) {
                setLockout(true);
            }
        }
        // Read on every resume so a changed setting applies on return.
        soundIndicatorActive = application.isSoundIndicatorActive();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing resumed ends the loop at the next post attempt; a runnable already posted still
        // runs once.
        stopTicker();


        // A null hash left by first-use setup is saved as an empty string, which onResume reads as
        // no passcode.
        if (isNullOrEmpty(storedPassword)) {
            storedPassword = "";
        }

        SharedPreferences settings = getSharedPreferences("alarm", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("alarmState", alarmEnabled);
        editor.putFloat("alarmCurrentValue", alarmAngle);
        editor.putInt("passwordFailCount", failCount);
        editor.putInt("passwordAttemptCount4Delay", delayAttempts);
        editor.putLong("passwordAttemptDate4Delay", lockedUntil);
        editor.commit();
        savePasscode((TimeLockApplication) getApplication(), storedPassword);

        // A half-finished entry is dropped; onResume starts in clock mode unless no passcode is
        // saved.
        passcodeEntry = false;
        setSeparatorBlinking(false);
    }


    /**
     * Wrong entries toward the wipe limit; reset on success and after a wipe.
     */
    private int failCount;
    /**
     * Wrong entries toward the lockout delay; reset only on success, so it keeps growing across
     * lockouts and wipes.
     */
    private int delayAttempts;
    /**
     * Epoch milliseconds until which entry is blocked; 0 means no lockout.
     */
    private long lockedUntil;
    /**
     * Stored passcode hash; null or empty means none is set yet.
     */
    private String storedPassword;
    /**
     * During setup, the first entry's hash waiting for confirmation; otherwise a copy of
     * storedPassword.
     */
    private String pendingPassword;
    /**
     * Mirrors whether the lockout views are currently shown.
     */
    boolean lockedOut = false;
    protected boolean passcodeEntry = false;
    /**
     * Last digits drawn; -1 can never equal a digit, so the first showDigits call draws all four.
     */
    private int shownHourTens = -1;
    private int shownHourOnes = -1;
    private int shownMinuteTens = -1;
    private int shownMinuteOnes = -1;

    /**
     * Acts only on a change, so the ticker can call it every run without resetting the views each
     * time.
     */
    private void applyLockout(boolean locked) {
        if (locked != lockedOut) {
            setLockout(locked);
        }
    }

    /**
     * The block view starts empty and updateLockoutCountdown fills in the seconds on the next
     * tick; disabling the center button blocks new attempts until the lockout ends.
     */
    private void setLockout(boolean locked) {
        lockedOut = locked;
        final ImageView clockCenterButton = (ImageView) findViewById(R.id.clockCenterButton);
        if (locked) {
            final TextView hackerBlock = (TextView) findViewById(R.id.hackerBlock);
            hackerBlock.setText("");
            hackerBlock.setVisibility(View.VISIBLE);
            clockCenterButton.setEnabled(false);
        } else {
            findViewById(R.id.hackerBlock).setVisibility(View.GONE);
            clockCenterButton.setEnabled(true);
        }
    }

    /**
     * Called on every tick. With 59,500 ms left it shows 59 + 1 = 60, so it never shows 0 while
     * still locked; text is set only when it changes. Once the time passes, the view is emptied
     * and the lockout lifted.
     */
    private void updateLockoutCountdown() {
        if (System.currentTimeMillis() < lockedUntil) {
            int secondsLeft = (int) ((lockedUntil - System.currentTimeMillis()) / 1000 + 1);
            TextView tv = (TextView) findViewById(R.id.hackerBlock);
            String tvcurrent = tv.getText().toString();
            if (!tvcurrent.equals(Integer.toString(secondsLeft))) {
                tv.setText(Integer.toString(secondsLeft));
            }
        } else {
            ((TextView) findViewById(R.id.hackerBlock)).setText("");
            applyLockout(false);
        }
    }

    /**
     * Null and empty are treated alike wherever a hash is tested.
     */
    private static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty() || s.length() <= 0;
    }

    /**
     * Outcome of the last checkPasscode: 1 accepted, 0 a setup step, -1 rejected or locked out.
     * After an unlock the ticker sets it back to -1 so Finish is requested once.
     */
    int passwordResult;

    /**
     * Cases in order: during a lockout nothing is compared; with no pending hash this is the first
     * setup entry, kept while a repeat is asked for; with no stored hash it is the confirming
     * entry, kept only if it matches; otherwise it is a normal unlock compared with the stored
     * hash.
     */
    protected void checkPasscode() {
        if (System.currentTimeMillis() < lockedUntil) {
            passwordResult = -1;
        } else {
            // The float hand positions are truncated to whole numbers; after a touch-up they are
            // already whole.
            int hour = (int) getShownTime().hours;
            int minute = (int) getShownTime().minutes;
            String passcode = buildPasscode((int) getShownTime().hours, (int) getShownTime().minutes);
            if (isNullOrEmpty(pendingPassword)) {
                Toast.makeText(this, R.string.clock_password_repeat, Toast.LENGTH_SHORT).show();
                pendingPassword = passcode;
                passwordResult = 0;
            } else if (isNullOrEmpty(storedPassword)) {
                if (passcode.equals(pendingPassword)) {
                    Toast.makeText(this, R.string.clock_password_success, Toast.LENGTH_SHORT).show();
                    storedPassword = passcode;
                    passwordResult = 1;
                    ((TimeLockApplication) getApplication()).setTime(hour, minute, storedPassword);
                } else {
                    // A mismatched confirmation drops the first entry too, so setup starts again
                    // from its first entry.
                    pendingPassword = null;
                    Toast.makeText(this, R.string.clock_password_retry, Toast.LENGTH_SHORT).show();
                    passwordResult = 0;
                }
            } else if (passcode.equals(storedPassword)) {
                // A match also gives the hour, minute and hash to the application before the vault
                // opens.
                passwordResult = 1;
                ((TimeLockApplication) getApplication()).setTime(hour, minute, storedPassword);
            } else {
                passwordResult = -1;
            }
        }
    }

    /**
     * Hook run by the ticker's Finish request.
     */
    protected void onUnlocked() {
        openVault();
    }

    /**
     * Called after every wrong entry that does not trigger a wipe.
     */
    protected void takeIntruderPhoto() {
        SpyActivity.takeIntruderPhoto(this);
    }

    /**
     * One set of hand positions: hours is 0 to 11 as from Calendar.HOUR, with isAm for the half of
     * the day; exact marks a real-time reading, for which the minute and hour hands also move by
     * the fraction of seconds and minutes.
     */
    static class ClockTime {
        public float hours;
        public float minutes;
        public float seconds;
        public boolean isAm;
        public boolean exact;

        void copyFrom(ClockTime other) {
            this.hours = other.hours;
            this.minutes = other.minutes;
            this.seconds = other.seconds;
            this.isAm = other.isAm;
            this.exact = other.exact;
        }

        void setFromCalendar(Calendar cal, boolean exact) {
            this.hours = cal.get(Calendar.HOUR);
            this.minutes = cal.get(Calendar.MINUTE);
            this.seconds = cal.get(Calendar.SECOND);
            this.isAm = cal.get(Calendar.AM_PM) == Calendar.AM;
            this.exact = exact;
        }

        /**
         * Exact float comparison, used to skip drawing when nothing moved; any drag change,
         * however small, counts as different.
         */
        boolean sameAs(ClockTime other) {
            return this.hours == other.hours && this.minutes == other.minutes && this.seconds == other.seconds
                    && this.isAm == other.isAm && this.exact == other.exact;
        }

    }

    ClockTime zeroTime;

    /**
     * Lazily made 0:00:00 AM target for the zero sweep, which turns the hands to twelve at the
     * start of each entry and after it.
     */
    ClockTime getZeroTime() {
        if (zeroTime == null) {
            zeroTime = new ClockTime();
            zeroTime.hours = 0;
            zeroTime.minutes = 0;
            zeroTime.seconds = 0;
            zeroTime.isAm = true;
            zeroTime.exact = true;
        }
        return zeroTime;
    }

    /**
     * Ordinal of the ClockRequest that the next ticker post will carry; set through
     * setPendingRequest or startTicker.
     */
    protected int pendingRequest;

    /**
     * Passed around as ordinals and turned back with values(), so the order of these constants is
     * what the ints mean.
     */
    enum ClockRequest {
        Nothing, RequestUpdateTime, RequestZeroTimeAnimation, RequestCurrentTimeMoving, RequestCurrentTimeTouchUp, RequestCurrentAlarmMoving, RequestCurrentAlarmTouchUp, Finish
    }

    /**
     * The center button toggles: the first tap starts entry, the next one submits it.
     */
    private void onCenterTapped() {
        if (passcodeEntry) {
            finishPasscodeEntry();
        } else {
            beginPasscodeEntry();
        }
    }

    /**
     * Entry reuses the dial touch listener; with passcodeEntry set it grabs the time hands instead
     * of the alarm hand. Hiding the second and alarm hands and sweeping to 0:00 gives every entry
     * the same starting point.
     */
    private void beginPasscodeEntry() {
        passcodeEntry = true;
        findViewById(R.id.clockBaseView).setOnTouchListener(touchListener);
        setSeparatorBlinking(false);
        setAlarmHandVisible(false);
        setSecondHandVisible(false);
        setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
    }

    /**
     * Result 1 clears the counters and requests the zero sweep with passcodeEntry false, which the
     * ticker turns into Finish and the vault. Result 0 during setup sweeps back to 0:00 and keeps
     * entry open for the confirming entry. Result -1 is a wrong passcode.
     */
    private void finishPasscodeEntry() {
        if (passcodeEntry) {

            checkPasscode();
            if (passwordResult > 0) {
                failCount = 0;
                delayAttempts = 0;
                lockedUntil = 0;
                // Grabbing the minute hand during entry cancels the alarm; arm it again.
                updateAlarmSchedule();
                // Detaching the listener keeps a new drag from starting during the closing sweep.
                findViewById(R.id.clockBaseView).setOnTouchListener(null);
                // Works together with passcodeEntry false and passwordResult 1 below; the ticker
                // checks both before requesting Finish.
                setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                passcodeEntry = false;
            } else if (passwordResult == 0) {
                if (isNullOrEmpty(storedPassword)) {
                    setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                } else {
                    // With a passcode already stored, a result of 0 leaves entry and restores the
                    // clock or alarm display, as restoreAfterCancel does.
                    setSeparatorBlinking(true);
                    if (alarmEnabled) {
                        setAlarmHandVisible(true);
                        alarmDragValue = alarmAngle;
                        setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
                    } else {
                        findViewById(R.id.clockBaseView).setOnTouchListener(null);
                        setSecondHandVisible(true);
                        setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
                    }
                    passcodeEntry = false;
                }
            } else {
                handleWrongPasscode();
            }
        }
    }

    /**
     * Leaves entry and returns the dial to its idle look: alarm hand and drag listener when the
     * alarm is on, second hand and real time otherwise.
     */
    private void restoreAfterCancel() {
        setSeparatorBlinking(true);
        if (alarmEnabled) {
            setAlarmHandVisible(true);
            alarmDragValue = alarmAngle;
            setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
        } else{
            findViewById(R.id.clockBaseView).setOnTouchListener(null);
            setSecondHandVisible(true);
            setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
        }
        passcodeEntry = false;
    }

    /**
     * During a lockout it only shows the block again and leaves entry, counting nothing. Otherwise
     * both counters rise; the wipe runs when failCount reaches the limit and both settings allow
     * it, and in every other case delayAttempts picks the response.
     */
    private void handleWrongPasscode() {
        if (System.currentTimeMillis() < lockedUntil) {
            Log.d("meobudebug", "shouldn't here!!!");
            applyLockout(true);
            restoreAfterCancel();
        } else {
            playSound(2);
            failCount++;
            delayAttempts++;
            if (failCount >= MAX_PASSWORD_ATTEMPTS
                    && ((TimeLockApplication) getApplication()).getBooleanSetting(AppFeatures.keys[0])
                    && ((TimeLockApplication) getApplication()).isSelfDestructionActive()) {
                if (((TimeLockApplication) getApplication()).isSoundDestructionActive()) {
                    playSound(3);
                }
                // The hands sweep to 0:00 under the dialog, whose OK closes the activity; the hash
                // is cleared and saved before the background wipe starts, so the next start asks
                // for a new passcode.
                setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.clock_password_destruction_title)
                        .setMessage(R.string.clock_password_destruction)
                        .setNeutralButton(R.string.btn_ok1, new DialogOkListener());
                final AlertDialog alert = builder.create();
                alert.show();
                failCount = 0;
                storedPassword = "";
                pendingPassword = "";
                savePasscode((TimeLockApplication) getApplication(), storedPassword);
                BaseActivity.executeTask(new DestructionTask());
            } else {
                // Wrong entries 1 and 2 only show a toast and sweep the hands back for another
                // try; from the third a lockout follows, 3 giving 60 s, 4 giving 120 s, 5 giving
                // 240 s and 6 or more 600 s.
                int delaySeconds = 0;
                if (delayAttempts < 3) {
                    Toast.makeText(this, R.string.clock_password_fail, Toast.LENGTH_SHORT).show();
                    setPendingRequest(ClockRequest.RequestZeroTimeAnimation.ordinal());
                } else {
                    switch (delayAttempts) {
                        case 3:
                            delaySeconds = 60;
                            break;
                        case 4:
                            delaySeconds = 120;
                            break;
                        case 5:
                            delaySeconds = 240;
                            break;
                        default:
                            delaySeconds = 600;
                            break;
                    }
                    // The 1000L keeps the product in long arithmetic; 240 s adds 240,000 ms to the
                    // current time.
                    lockedUntil = System.currentTimeMillis() + delaySeconds * 1000L;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.clock_password_hacker_protection_title)
                            .setMessage(String.format(getString(R.string.clock_password_hacker_protection), delaySeconds))
                            .setNeutralButton(R.string.btn_ok1, null);
                    final AlertDialog alert = builder.create();
                    alert.show();
                    applyLockout(true);
                    // Entry ends so the dial cannot be dragged, and applyLockout has disabled the
                    // center button.
                    restoreAfterCancel();
                }
                // Runs for every wrong entry that does not wipe, the first two included.
                takeIntruderPhoto();
            }
        }
    }


    /**
     * Shown only outside entry when the alarm is off; hidden during entry and while the alarm hand
     * is up.
     */
    private void setSecondHandVisible(boolean visible) {
        setViewVisible(visible, findViewById(R.id.clockSecondView));
    }

    private void setAlarmHandVisible(boolean visible) {
        setViewVisible(visible, findViewById(R.id.clockAlarmView));
    }

    /**
     * Every SDK branch ends in applyVisibility, so the result is the same on all versions.
     */
    private void setViewVisible(boolean visible, View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            applyVisibility(visible, v);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                applyVisibilityCompat(visible, v);
            } else {
                applyVisibilityModern(visible, v);
            }
        }
    }

    /**
     * Showing sets INVISIBLE rather than VISIBLE, and the != GONE checks in the animation methods
     * therefore still start animations on a shown hand. Hiding clears the hand's animation before
     * GONE, dropping its kept rotation.
     */
    private void applyVisibility(boolean visible, View v) {
        if (visible) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.clearAnimation();
            v.setVisibility(View.GONE);
        }
    }

    private void applyVisibilityCompat(boolean visible, View v) {
        applyVisibility(visible, v);
    }

    private void applyVisibilityModern(boolean visible, View v) {
        applyVisibility(visible, v);
    }

    /**
     * Attached only to the hour-hand and alarm-hand animations, started once per tick, so each
     * tick posts one next tick.
     */
    class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            refreshDisplay();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Horizontal pivot for rotations and touch angles: half the base view's width. Before layout
     * the width is 0, so it is measured again until positive.
     */
    private float getCenterX() {
        if (centerX <= 0) {
            View clockBase = findViewById(R.id.clockBaseView);
            centerX = clockBase.getWidth() / 2.0f;
        }
        return centerX;
    }

    /**
     * Vertical pivot, taken from the hour hand view's height rather than the base view.
     */
    private float getCenterY() {
        if (centerY <= 0) {
            View clockHour = findViewById(R.id.clockHourView);
            centerY = clockHour.getHeight() / 2.0f;
        }
        return centerY;
    }

    /**
     * Clockwise angle in degrees from twelve o'clock of a point relative to the center, with y
     * growing downward as on screen. (1,-1) gives 45, (1,1) gives 90+45=135, (-1,1) gives 225 and
     * (-1,-1) gives 315; points on the axes give 0, 90, 180 or 270.
     */
    private static float angleOf(float x, float y) {
        // Axis points are handled apart, so the divisions below never divide by zero.
        if (x == 0 || y == 0) {
            if (x == 0) {
                if (y > 0) {
                    return 180;
                } else {
                    return 0;
                }
            } else {
                if (x < 0) {
                    return 270;
                } else {
                    return 90;
                }
            }
        } else {
            if (x > 0 && y > 0) {
                return 90f + (float) Math.toDegrees(Math.atan(y / x));
            } else {
                if (x > 0 && y < 0) {
                    return (float) Math.toDegrees(Math.atan(x / -y));

                } else {
                    if (x < 0 && y < 0) {
                        return 270 + (float) Math.toDegrees(Math.atan(-y / -x));

                    } else {
                        // x < 0 && y > 0
                        return 180 + (float) Math.toDegrees(Math.atan(-x / y));

                    }
                }
            }
        }
    }

    /**
     * One listener for both modes: in entry it drags the hour or minute hand; otherwise, with the
     * alarm on, the alarm hand. A press that lands on no hand returns false, leaving that press
     * unhandled.
     */
    class ClockTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Touch angle and hand angle are both kept so later moves preserve the offset
                // between finger and hand.
                final float angle = angleOf(event.getX() - getCenterX(), event.getY() - getCenterY());
                touchStartAngle = angle;

                if (passcodeEntry) {
                    final float hourAngle = Angles.hoursToDegrees(getShownTime().hours);
                    final float minutesAngle = Angles.minutesToDegrees(getShownTime().minutes);
                    // Distance to each hand; adding 360 covers one wrap, so a hand at 10 and a
                    // touch at 355 give 15 instead of 345. The closer hand is taken only within 15
                    // degrees.
                    final float hourDist = Math.min(Math.abs(hourAngle - angle), Math.abs(hourAngle - angle + 360));
                    final float minutesDist = Math.min(Math.abs(minutesAngle - angle), Math.abs(minutesAngle - angle + 360));
                    if (hourDist < minutesDist) {
                        if (hourDist <= 15) {
                            hourDragged = true;
                            grabAngle = hourAngle;
                        } else {
                            return handled;
                        }
                    } else {
                        if (minutesDist <= 15) {
                            hourDragged = false;
                            grabAngle = minutesAngle;
                            // Grabbing the minute hand cancels the scheduled alarm; a successful
                            // unlock schedules it again.
                            updateAlarmService(0);
                        } else {
                            return handled;
                        }
                    }
                    // Entry time is not exact, so the hands sit on whole positions with no second
                    // fractions.
                    getShownTime().exact = false;
                    // The drag starts from the shown time so the untouched hand keeps its place.
                    getDragTime().copyFrom(getShownTime());
                    setPendingRequest(ClockRequest.RequestCurrentTimeMoving.ordinal());
                    handled = true;

                } else if (alarmEnabled) {
                    final float minutesAngle = Angles.minutesToDegrees(alarmAngle);
                    final float minutesDist = Math.min(Math.abs(minutesAngle - angle), Math.abs(minutesAngle - angle + 360));
                    if (minutesDist <= 15) {
                        // Blinking stops while the alarm hand is held; release starts it again.
                        setSeparatorBlinking(false);
                        grabAngle = minutesAngle;
                        alarmDragValue = alarmAngle;
                        setPendingRequest(ClockRequest.RequestCurrentAlarmMoving.ordinal());
                        handled = true;
                    }

                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Finger angle shifted by where it grabbed: press at 30 with the hand at 25, then
                // a move to 60, gives 60-30+25=55, then wrapped into 0 to under 360.
                float angle = angleOf(event.getX() - getCenterX(), event.getY() - getCenterY()) - touchStartAngle + grabAngle;
                while (angle < 0) {
                    angle += 360;
                }
                while (angle >= 360) {
                    angle -= 360;
                }

                if (passcodeEntry) {
                    if (hourDragged) {
                        // Only the drag copy changes during a move; the ticker's moving request
                        // draws it.
                        getDragTime().hours = Angles.degreesToHours(angle);
                    } else {
                        getDragTime().minutes = Angles.degreesToMinutes(angle);
                    }


                } else if (alarmEnabled) {
                    alarmDragValue = Angles.degreesToMinutes(angle);
                }

                handled = true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float angle = angleOf(event.getX() - getCenterX(), event.getY() - getCenterY()) - touchStartAngle + grabAngle;
                while (angle < 0) {
                    angle += 360;
                }
                while (angle >= 360) {
                    angle -= 360;
                }

                if (passcodeEntry) {
                    if (hourDragged) {
                        // On release the shown time takes the raw value; the touch-up request then
                        // rounds the drag copy and animates to it.
                        getShownTime().hours = Angles.degreesToHours(angle);
                    } else {
                        getShownTime().minutes = Angles.degreesToMinutes(angle);
                    }
                    setPendingRequest(ClockRequest.RequestCurrentTimeTouchUp.ordinal());
                } else if (alarmEnabled) {
                    // Release stores the final, still unrounded angle; the touch-up request rounds
                    // it, saves it and reschedules.
                    alarmAngle = Angles.degreesToMinutes(angle);
                    setPendingRequest(ClockRequest.RequestCurrentAlarmTouchUp.ordinal());
                    setSeparatorBlinking(true);

                }
                handled = true;
            }
            return handled;
        }

    }

    /**
     * Finger angle at the press, set on ACTION_DOWN.
     */
    float touchStartAngle;
    /**
     * Hand angle at the press; move angles are measured from it.
     */
    float grabAngle;
    /**
     * Which hand the current entry drag moves; set on ACTION_DOWN.
     */
    boolean hourDragged;

    /**
     * Every branch calls applySeparatorAnimation. Blinking means clock mode; a steady separator
     * means entry or an alarm drag.
     */
    void setSeparatorBlinking(boolean value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            applySeparatorAnimation(value);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                applySeparatorAnimationCompat(value);
            } else {
                applySeparatorAnimationModern(value);
            }
        }
    }

    /**
     * Fades the separator from opaque to clear and back every 400 ms, repeating until cleared.
     */
    void applySeparatorAnimation(boolean value) {
        if (value) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(400);
            findViewById(R.id.clockSeparator).startAnimation(anim);
        } else {
            findViewById(R.id.clockSeparator).clearAnimation();
        }
    }

    void applySeparatorAnimationCompat(boolean value) {
        applySeparatorAnimation(value);
    }

    void applySeparatorAnimationModern(boolean value) {
        applySeparatorAnimation(value);
    }

    /**
     * Only records the request; it takes effect when postTicker next hands it to the ticker.
     */
    private void setPendingRequest(int request) {
        this.pendingRequest = request;
    }

    /**
     * Starts the loop with a real-time request; it goes on because each tick ends in
     * refreshDisplay, directly or from an animation end.
     */
    private void startTicker() {
        resumed = true;
        pendingRequest = ClockRequest.RequestUpdateTime.ordinal();
        postTicker();
    }

    private void stopTicker() {
        resumed = false;
    }

    /**
     * The request is copied into the ticker at post time, so a request set after this call is read
     * on the following tick.
     */
    private void postTicker() {
        if (resumed) {
            ticker.setRequest(pendingRequest);
            // A short delay keeps the ticker from spinning while the shown time is unchanged.
            findViewById(R.id.clockBaseView).postDelayed(ticker, 40);
        }
    }

    /**
     * Each run first updates the lockout countdown, then carries out one request. One-off requests
     * such as touch-ups and the unlock sweep change pendingRequest, so later ticks do something
     * else.
     */
    class ClockTicker implements Runnable {

        public void setRequest(int index) {
            requestIndex = index;
        }

        @Override
        public void run() {
            updateLockoutCountdown();
            switch (ClockRequest.values()[requestIndex]) {
                case RequestUpdateTime:
                    // Real time is exact, so the hands take fractional minute and hour positions;
                    // without a start time the hands jump with no sweep.
                    getRealTime().setFromCalendar(Calendar.getInstance(), true);
                    animateToTime(getRealTime(), null);
                    break;
                case RequestZeroTimeAnimation:
                    // After a success passcodeEntry is false and passwordResult 1: Finish is
                    // requested once and passwordResult reset to -1, so the vault opens when this
                    // sweep ends.
                    if (!passcodeEntry) {
                        if (passwordResult > 0) {
                            passwordResult = -1;
                            setPendingRequest(ClockRequest.Finish.ordinal());
                        }
                    }
                    // Sweeps from the shown time to 0:00 over 300 ms unless the hands are already
                    // there.
                    animateToTime(getZeroTime(), getShownTime());
                    break;

                case RequestCurrentTimeMoving:
                    animateToTime(getDragTime(), null);
                    break;

                case RequestCurrentTimeTouchUp:
                    // Rounds the drag copy: 11.6 hours rounds to 12 and wraps to 0, and 59.7
                    // minutes rounds to 60 and wraps to 0. The hands snap to the whole values and
                    // the loop returns to the moving request.
                    ClockTime target = getDragTime();
                    target.hours = Math.round(target.hours);
                    if (target.hours > 11) {
                        target.hours -= 12.0f;
                    }
                    target.minutes = Math.round(target.minutes);
                    if (target.minutes > 59) {
                        target.minutes -= 60.0f;
                    }
                    animateToTime(target, getShownTime());
                    setPendingRequest(ClockRequest.RequestCurrentTimeMoving.ordinal());
                    // After animateToTime the shown time holds the rounded target, so copying it
                    // makes the next drag start from the snapped values.
                    getDragTime().copyFrom(getShownTime());
                    break;

                case RequestCurrentAlarmMoving:
                    // A start of -1 means no sweep; the hand is set straight to the drag value.
                    moveAlarmHand(alarmDragValue, -1);
                    break;

                case RequestCurrentAlarmTouchUp:
                    // Rounds to a whole dial-minute: 59.6 becomes 60 and wraps to 0, twelve
                    // o'clock.
                    int alarmTarget = Math.round(alarmDragValue);
                    if (alarmTarget > 59) {
                        alarmTarget -= 60;
                    }
                    // Passing the old angle as start sweeps the hand over 300 ms, and
                    // moveAlarmHand saves the angle and reschedules the alarm.
                    moveAlarmHand(alarmTarget, alarmAngle);
                    // Once the hand is placed, the ticker returns to showing the real time.
                    setPendingRequest(ClockRequest.RequestUpdateTime.ordinal());
                    break;

                case Finish:
                    // Requested only by the zero-sweep case above.
                    onUnlocked();
                    break;

                default:
                    break;
            }
        }

        /**
         * Ordinal read by run, set through setRequest.
         */
        int requestIndex;
    }

    /**
     * In-progress drag time in entry mode; also holds the alarm time that moveAlarmHand shows in
     * the digits.
     */
    private ClockTime getDragTime() {
        if (dragTime == null) {
            dragTime = new ClockTime();
        }
        return dragTime;
    }

    private ClockTime dragTime;

    /**
     * Last Calendar reading, refreshed on each real-time tick.
     */
    private ClockTime getRealTime() {
        if (realTime == null) {
            realTime = new ClockTime();
        }
        return realTime;
    }

    private ClockTime realTime;

    /**
     * What the hands and digits were last told to show; animateToTime compares against it and then
     * overwrites it.
     */
    private ClockTime getShownTime() {
        if (shownTime == null) {
            shownTime = new ClockTime();
        }
        return shownTime;
    }

    private ClockTime shownTime;

    /**
     * Sends AlarmService the next alarm time, or 0 to cancel.
     */
    private void updateAlarmSchedule() {
        if (alarmEnabled) {
            updateAlarmService(computeAlarmTime((int) alarmAngle));
        } else {
            updateAlarmService(0);
        }
    }

    /**
     * Set by startTicker and stopTicker; postTicker posts only while it is true.
     */
    protected boolean resumed;

    private long computeAlarmTime(int ignored) {
        // Five dial units make an hour, and the truncated remainder times 12 gives the minutes:
        // 37.0 gives 7 h and 2*12=24 min.
        int hours = (int) Math.floor(alarmAngle / 5.0f);
        int minutes = ((int) (alarmAngle % 5.0f)) * 12;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Tried today as AM, then as PM, and if both have passed, tomorrow AM by adding a day: at
        // 20:00 both 7:24 and 19:24 are past, so the result is 7:24 tomorrow.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            cal.set(Calendar.HOUR_OF_DAY, hours + 12);
            if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                cal.set(Calendar.HOUR_OF_DAY, hours);
                return cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
            }
        }
        return cal.getTimeInMillis();
    }

    /**
     * A start of 0 or more is a committed move: the hand sweeps from it and the new angle is saved
     * and rescheduled. A negative start is a live drag: the hand jumps, nothing is rescheduled,
     * and with no change only the next tick is posted. Either way the digits then show the alarm
     * time, 07:24 for 37.
     */
    void moveAlarmHand(float targetAngle, float startAngle) {
        if (startAngle >= 0) {
            animateAlarmHand(targetAngle, startAngle);
            alarmAngle = targetAngle;
            updateAlarmSchedule();

        } else {
            if (alarmAngle == targetAngle) {
                refreshDisplay();
            } else {
                animateAlarmHand(targetAngle, -1);
                alarmAngle = targetAngle;
            }
        }
        // Rounding first makes the remainder whole, so the digit minutes are multiples of 12.
        targetAngle = Math.round(targetAngle);
        getDragTime().isAm = true;
        getDragTime().hours = (float) Math.floor(targetAngle / 5.0f);
        getDragTime().minutes = (targetAngle % 5.0f) * 12.0f;
        showTime(getDragTime());
    }

    /**
     * Every version branch ends in animateAlarmLegacy.
     */
    void animateAlarmHand(final float hour, final float startHour) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            animateAlarmLegacy(hour, startHour);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                animateAlarmCompat(hour, startHour);
            } else {
                animateAlarmModern(hour, startHour);
            }
        }
    }

    /**
     * Converts dial-minutes to degrees plus the same 90-degree offset as the other hands; with a
     * start it sweeps over 300 ms, otherwise a zero-length animation just sets the position. A
     * GONE alarm hand is not animated.
     */
    private void animateAlarmLegacy(final float hour, final float startHour) {
        final float alarmRotation = Angles.minutesToDegrees(hour) + 90.0f;
        int dur = 0;
        float startingRotation;
        if (startHour >= 0) {
            startingRotation = Angles.minutesToDegrees(startHour) + 90.0f;
            dur = 300;
        } else {
            startingRotation = alarmRotation;
        }
        final Animation alarmAnim = createRotation(startingRotation, alarmRotation, getCenterX(), getCenterY(), dur);
        alarmAnim.setAnimationListener(animationListener);
        final View alarmView = findViewById(R.id.clockAlarmView);
        if (alarmView.getVisibility() != View.GONE) {
            alarmView.startAnimation(alarmAnim);
        }
    }

    private void animateAlarmCompat(final float hour, final float startHour) {
        animateAlarmLegacy(hour, startHour);
    }

    private void animateAlarmModern(final float hour, final float startHour) {
        animateAlarmLegacy(hour, startHour);
    }

    /**
     * With no start, a changed target makes the hands jump; with a start, they sweep 300 ms from
     * it. Either way shownTime then becomes the target. An unchanged target only posts the next
     * tick.
     */
    void animateToTime(ClockTime time, final ClockTime startTime) {
        if (time != null) {
            if (startTime == null) {
                if (getShownTime().sameAs(time)) {
                    refreshDisplay();
                } else {
                    animateHands(time, null);
                    getShownTime().copyFrom(time);
                }
            } else {
                if (getShownTime().sameAs(time) && time.sameAs(startTime)) {
                    refreshDisplay();
                } else {
                    animateHands(time, startTime);
                    getShownTime().copyFrom(time);
                }
            }
        }
    }

    /**
     * Every version branch reaches animateHandsLegacy, and the digits are updated in the same
     * call.
     */
    void animateHands(final ClockTime time, final ClockTime startTime) {
        if (time != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                animateHandsLegacy(time, startTime);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    animateHandsCompat(time, startTime);
                } else {
                    animateHandsModern(time, startTime);
                }
            }
            showTime(time);
        }
    }

    /**
     * Posting the ticker is how every drawing path ends a tick.
     */
    void refreshDisplay() {
        postTicker();
    }

    /**
     * Builds a 24-hour value for the digits: hours rounded, plus 12 for PM, so 3.2 PM gives 15 and
     * AM 11.6 rounds to 12 and wraps to 0. Minutes 59.6 round to 60 and wrap to 0. Each value is
     * split into tens and ones, 15 into 1 and 5.
     */
    void showTime(ClockTime time) {
        int hour = Math.round(time.hours) + (time.isAm ? 0 : 12);
        if (time.isAm && hour > 11) {
            hour -= 12;
        }
        int minute = Math.round(time.minutes);
        if (minute > 59) {
            minute -= 60;
        }
        int hour0 = hour / 10;
        int hour1 = hour % 10;
        int minute0 = minute / 10;
        int minute1 = minute % 10;
        showDigits(hour0, hour1, minute0, minute1);
    }

    /**
     * Replaces only the digit images that changed. While a time hand is dragged in entry mode, any
     * change plays sound 1 if the indicator setting is on, one click per digit step.
     */
    void showDigits(final int hour0, final int hour1, final int minute0, final int minute1) {
        boolean updatedTime = false;
        ImageView v;
        if (hour0 != shownHourTens) {
            v = ((ImageView) findViewById(R.id.clockHour0));
            setDigit(v, hour0);
            shownHourTens = hour0;
            updatedTime = true;
        }
        if (hour1 != shownHourOnes) {
            v = ((ImageView) findViewById(R.id.clockHour1));
            setDigit(v, hour1);
            shownHourOnes = hour1;
            updatedTime = true;
        }
        if (minute0 != shownMinuteTens) {
            v = ((ImageView) findViewById(R.id.clockMinute0));
            setDigit(v, minute0);
            shownMinuteTens = minute0;
            updatedTime = true;
        }
        if (minute1 != shownMinuteOnes) {
            v = ((ImageView) findViewById(R.id.clockMinute1));
            setDigit(v, minute1);
            shownMinuteOnes = minute1;
            updatedTime = true;
        }
        if (updatedTime && soundIndicatorActive && passcodeEntry) {
            if (pendingRequest == ClockRequest.RequestCurrentTimeMoving.ordinal()) {
                playSound(1);
            }
        }
    }

    private boolean soundIndicatorActive = false;

    /**
     * Loaded on first use and kept for the activity's life.
     */
    Drawable[] getDigitDrawables() {
        if (digitDrawables == null) {
            digitDrawables = new Drawable[DIGIT_RES_IDS.length];
            for (int i = 0; i < DIGIT_RES_IDS.length; i++) {
                digitDrawables[i] = getResources().getDrawable(DIGIT_RES_IDS[i]);
            }
        }
        return digitDrawables;
    }

    /**
     * digit must be 0 to 9, the index into DIGIT_RES_IDS.
     */
    void setDigit(ImageView imageView, final int digit) {
        imageView.setImageDrawable(getDigitDrawables()[digit]);
    }

    /**
     * Target rotations come from Angles plus 90 degrees, with exact times adding the fraction of
     * the next unit. Start rotations are worked out here on the same scale, 6 degrees per second
     * or minute and 30 per hour, so 3 h is 90 degrees before the offset.
     */
    void animateHandsLegacy(final ClockTime time, final ClockTime startTime) {
        if (time != null) {
            float secondRotation = Angles.secondsToDegrees(time.seconds) + 90.0f;
            float minuteRotation = Angles.minutesToDegrees(time.minutes) + 90.0f;
            float hourRotation = Angles.hoursToDegrees(time.hours) + 90.0f;
            if (time.exact) {
                minuteRotation = Angles.minutesSecondsToDegrees(time.minutes, time.seconds) + 90.0f;
                hourRotation = Angles.hoursMinutesToDegrees(time.hours, time.minutes) + 90.0f;

            }
            int dur = 0;
            float startingSecondRotation;
            float startingMinuteRotation;
            float startingHourRotation;
            // Only a start that differs from the target sweeps, over 300 ms; otherwise all hands
            // are set at once with zero duration.
            if (startTime != null && !startTime.sameAs(time)) {
                startingSecondRotation = startTime.seconds * 6.0f + 90.0f;
                startingMinuteRotation = startTime.minutes * 6.0f + 90.0f;
                startingHourRotation = startTime.hours * 5.0f * 6.0f + 90.0f;
                if (startTime.exact) {
                    startingMinuteRotation += startTime.seconds / 60.0f * 6.0f;
                    startingHourRotation += startTime.minutes / 60.0f * 5.0f * 6.0f;
                }
                dur = 300;
            } else {
                startingSecondRotation = secondRotation;
                startingMinuteRotation = minuteRotation;
                startingHourRotation = hourRotation;
            }

            final Animation secondAnim = createRotation(startingSecondRotation, secondRotation, getCenterX(), getCenterY(), dur);
            final Animation minuteAnim = createRotation(startingMinuteRotation, minuteRotation, getCenterX(), getCenterY(), dur);
            final Animation hourAnim = createRotation(startingHourRotation, hourRotation, getCenterX(), getCenterY(), dur);
            // Only the hour animation reports its end; all three start together with one duration,
            // so there is one callback per tick.
            hourAnim.setAnimationListener(animationListener);
            final View secondView = findViewById(R.id.clockSecondView);
            // A hidden second hand is left unanimated, so it stays hidden.
            if (secondView.getVisibility() != View.GONE) {
                secondView.startAnimation(secondAnim);
            }
            findViewById(R.id.clockMinuteView).startAnimation(minuteAnim);
            findViewById(R.id.clockHourView).startAnimation(hourAnim);
        }
    }

    /**
     * Turns the long way round into the short one across twelve: from 440 (350+90) to 100 (10+90),
     * 340 exceeds 360+100-440=20, so it starts from 80 and turns 20 degrees forward.
     */
    private Animation createRotation(final float from, final float to, final float pivotX, final float pivotY, final int durationMilis) {
        float adjustedFrom = from;
        if (adjustedFrom - to > (360 + to - adjustedFrom)) {
            adjustedFrom = from - 360;
        }
        return buildRotation(adjustedFrom, to, pivotX, pivotY, durationMilis);
    }

    /**
     * fillAfter keeps the end rotation drawn after the animation ends, since the animation is the
     * only thing rotating the hand views.
     */
    private Animation buildRotation(final float from, final float to, final float pivotX, final float pivotY, final int durationMilis) {
        final Animation anim = new RotateAnimation(from, to, pivotX, pivotY);
        anim.setFillAfter(true);
        anim.setDuration(durationMilis);
        return anim;
    }

    void animateHandsCompat(final ClockTime time, final ClockTime startTime) {
        animateHandsLegacy(time, startTime);
    }

    void animateHandsModern(final ClockTime time, final ClockTime startTime) {
        animateHandsLegacy(time, startTime);
    }

    /**
     * Sizes are truncated to whole pixels.
     */
    public static void setViewSize(View view, float width, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) width;
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    public static void setViewPadding(View view, float left, float top, float right, float bottom) {
        view.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * The order is top, left, bottom, right, unlike Android's left-first order; the view must have
     * margin layout params.
     */
    public static void setViewMargins(View view, float top, float left, float bottom, float right) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = (int) top;
        params.leftMargin = (int) left;
        params.bottomMargin = (int) bottom;
        params.rightMargin = (int) right;
        view.setLayoutParams(params);
    }

    /**
     * Sizes the clock from the shorter screen side so it fits either orientation. Padding is ten
     * times the shorter side in inches, floored: 1080 px at 420 dpi is 2.571 inches, giving 25 px.
     * The factor maps a 640-unit design onto the rest: (1080-50)/640 is about 1.609, so the center
     * button becomes 144 px square and each digit about 75 by 101 px.
     */
    public static void scaleLayout(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        final float dps = (float) Math.floor(((dm.widthPixels < dm.heightPixels) ? (dm.widthPixels * 1.0f / dm.densityDpi)
                : (dm.heightPixels * 1.0f / dm.densityDpi)) * 10.0f);
        setViewPadding(activity.findViewById(R.id.clockPage), dps, dps, dps, dps);
        float factor;
        if (dm.widthPixels < dm.heightPixels) {
            factor = dm.widthPixels - dps * 2.0f;
        } else {
            // In landscape the shorter side is the height, which also loses the status bar.
            factor = dm.heightPixels - dps * 2.0f - statusBarHeight;
        }
        factor /= 640.0f;
        setViewSize(activity.findViewById(R.id.clockCenter), 90.0f * factor, 90.0f * factor);
        setViewSize(activity.findViewById(R.id.clockCenterButton), 90.0f * factor, 90.0f * factor);

        setViewMargins(activity.findViewById(R.id.clockNumbers), 40.0f * factor, 0.0f, 0.0f, 0.0f);
        final float w = factor * 47.0f;
        final float h = factor * 63.0f;
        setViewSize(activity.findViewById(R.id.clockSeparator), 24.0f * factor, factor * 70.0f);

        setViewSize(activity.findViewById(R.id.clockHour0), w, h);
        setViewSize(activity.findViewById(R.id.clockHour1), w, h);
        setViewSize(activity.findViewById(R.id.clockMinute0), w, h);
        setViewSize(activity.findViewById(R.id.clockMinute1), w, h);
    }

    /**
     * OK on the wipe dialog closes the clock.
     */
    class DialogOkListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finishActivity();
        }

    }

    /**
     * After the default handling finishes the clock, the calculator lock screen is started,
     * clearing any activities above it if it is already in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this,CalculatorLockActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Runs the wipe on a background thread; the parameters are not used and the result is always
     * 0.
     */
    class DestructionTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object result) {
            onWiped((Integer) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return wipeVault((Void[]) params);
        }

        /**
         * Each store is created and opened in its own try, so one that fails leaves the others
         * usable; cleanAll gets whatever was made, possibly null. Each close also has its own try,
         * so one failure does not skip the rest.
         */
        protected Integer wipeVault(Void... arg0) {

            ContentsDao store = null;
            FoldersDao fstore = null;
            NoteStore nstore = null;
            VoiceMemoStore vstore = null;

            try {
                store = new ContentsDao(getApplicationContext());
            } catch (final Exception ex) {
            }
            if (store != null) {
                try {
                    store.open();
                } catch (final Exception ex) {
                }
            }

            try {
                fstore = new FoldersDao(getApplicationContext());
            } catch (final Exception ex) {
            }
            if (fstore != null) {
                try {
                    fstore.open();
                } catch (final Exception ex) {
                }
            }

            try {
                nstore = new NoteStore(getApplicationContext());
            } catch (final Exception ex) {
            }
            if (nstore != null) {
                try {
                    nstore.open();
                } catch (final Exception ex) {
                }
            }

            try {
                vstore = new VoiceMemoStore(getApplicationContext());
            } catch (final Exception ex) {
            }
            if (vstore != null) {
                try {
                    vstore.open();
                } catch (final Exception ex) {
                }
            }

            // Wipe errors are swallowed; the passcode was already cleared before this task
            // started.
            try {
                ((TimeLockApplication) getApplication()).cleanAll(store, fstore, nstore, vstore);
            } catch (final Exception ex) {
            }

            try {
                store.close();
            } catch (final Exception ex) {
            }
            try {
                fstore.close();
            } catch (final Exception ex) {
            }
            try {
                nstore.close();
            } catch (final Exception ex) {
            }
            try {
                vstore.close();
            } catch (final Exception ex) {
            }
            return 0;
        }

        /**
         * Runs on the UI thread after the wipe and does nothing.
         */
        protected void onWiped(Integer result) {

        }
    }


}
