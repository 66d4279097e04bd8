/*
 * Runs the same lock decision as MyAppLockService, but driven by window-state events instead of
 * polling, passing each event's package along with this service's own copy of the locked list. The
 * list is loaded on connect and reloaded on every LOCK_SERVICE_ACTION broadcast. It is set to null
 * on destroy, so the switch screens stop editing it.
 */
package calculator.applock;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;

import unnamed.AppLockUtil;
import unnamed.PackageHider;

/**
 * The app lock through the accessibility service: each window change reports the app in front,
 * and a locked one gets the lock as with MyAppLockService.
 */
public class WindowChangeDetectingService extends AccessibilityService {

    public static ArrayList<String> lockedPackages;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lockedPackages = new PackageHider(context).getLockedPackages();
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        lockedPackages = new PackageHider(this).getLockedPackages();
        registerReceiver(reloadReceiver, new IntentFilter(AppLockUtil.LOCK_SERVICE_ACTION));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes mark a new app in front; other event types and events with no
        // package are ignored.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && event.getPackageName() != null) {
            MyAppLockService.onForeground(this, event.getPackageName().toString(), lockedPackages);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        lockedPackages = null;
        try {
            unregisterReceiver(reloadReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: the service was never connected
        }
        super.onDestroy();
    }
}
