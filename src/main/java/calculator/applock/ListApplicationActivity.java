/*
 * Builds the lock list from every launchable app except this one, one row per package sorted by
 * shown label, and turns each row's switch into a call to setLocked. setLocked writes the new
 * state through PackageHider, then edits in place whichever lock service's live list exists, so a
 * change takes effect without a restart. When the accessibility route is off and the app is being
 * locked, it also starts MyAppLockService, whose onCreate reads the stored states. The static
 * instance points at the live activity from onCreate until that activity's own onDestroy.
 */
package calculator.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalletor.timelockphotos.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import unnamed.AppLockUtil;
import unnamed.PackageHider;

/**
 * The app lock's list (opened by the reversed calculator password): the installed apps, each with
 * a lock switch, and buttons to the app lock's settings and lock backgrounds.
 */
public class ListApplicationActivity extends Activity {

    /**
     * Cleared in onDestroy only if it still points at this activity, so a newer instance created
     * before an older one is destroyed keeps its reference.
     */
    public static ListApplicationActivity instance;
    PackageHider packageHider;
    SharedPreferences prefs;
    /**
     * Filled once in onCreate and only read afterwards; adapter positions index straight into it.
     */
    final ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_application);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        packageHider = new PackageHider(getApplicationContext());
        AppLockUtil.applyNightMode(findViewById(R.id.viewNightMode));
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtil.typeface);

        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An app with several launcher activities yields several ResolveInfo entries; seen.add
        // returns false for a package already kept, so only its first entry gets a row.
        HashSet<String> seen = new HashSet<String>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // This package is never listed, and onForeground ignores it when it is in front, so it
            // could not be locked anyway.
            if (!pkg.equals(getPackageName()) && seen.add(pkg)) {
                apps.add(info);
            }
        }
        // Sorting happens after filtering, so row order follows the shown labels rather than the
        // order queryIntentActivities returns.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        ((ListView) findViewById(R.id.lvApps)).setAdapter(new AppAdapter(pm));

        findViewById(R.id.rlAppLockSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
            }
        });
        findViewById(R.id.rlBackgrounds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), BackGroundsActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Stores the package's state and tells the running lock service. */
    void setLocked(String pkg, boolean locked) {
        // The stored state is written first, so a service started below reads it in its onCreate.
        packageHider.updateLockState(pkg, locked ? 1 : 0);
        // MyAppLockService's list wins when both exist; it is the same object the running service
        // checks, so the change applies on its next check.
        List<String> running = MyAppLockService.lockedPackages != null
                ? MyAppLockService.lockedPackages : WindowChangeDetectingService.lockedPackages;
        if (running != null) {
            // Removing before adding keeps the package in the list at most once, even if the
            // switch is set on twice.
            running.remove(pkg);
            if (locked) {
                running.add(pkg);
            }
        }
        // With isAccess false the polling service is the lock in use; starting one already running
        // only reruns onStartCommand.
        if (locked && !prefs.getBoolean("isAccess", false)) {
            startService(new Intent(getApplicationContext(), MyAppLockService.class));
        }
    }

    /**
     * Rows are recycled, so getView must reset every part of a reused row, the switch's listener
     * included.
     */
    class AppAdapter extends BaseAdapter {
        final PackageManager pm;

        AppAdapter(PackageManager pm) {
            this.pm = pm;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.row_app_lock, parent, false);
            ResolveInfo info = apps.get(position);
            final String pkg = info.activityInfo.packageName;
            ((ImageView) row.findViewById(R.id.ivAppIcon)).setImageDrawable(info.loadIcon(pm));
            TextView name = (TextView) row.findViewById(R.id.tvAppName);
            name.setText(info.loadLabel(pm));
            name.setTypeface(AppLockUtil.typeface);
            SwitchCompat lockSwitch = (SwitchCompat) row.findViewById(R.id.swLock);
            // The old listener goes first, otherwise setting a recycled row's switch to this
            // package's state would fire the previous row's listener and call setLocked for the
            // wrong package.
            lockSwitch.setOnCheckedChangeListener(null);
            lockSwitch.setChecked(packageHider.isLocked(pkg));
            lockSwitch.setTag(pkg);
            lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // pkg is captured at each bind, so the listener names the package the row
                    // shows now.
                    setLocked(pkg, isChecked);
                }
            });
            return row;
        }
    }
}
