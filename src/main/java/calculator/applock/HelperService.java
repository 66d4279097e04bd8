/*
 * A short-lived service started through startHelper. It posts a foreground notification using
 * MyAppLockService's notification id, whose tap opens the calculator lock. It then takes the
 * notification down and stops itself.
 */
package calculator.applock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.jalletor.timelockphotos.R;

import unnamed.CalculatorLockActivity;

public class HelperService
  extends Service
{
  public IBinder onBind(Intent intent)
  {
    // Start-only service; null means it cannot be bound.
    return null;
  }
  
  // Briefly enters the foreground with a notification, then removes it and stops
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Request code 0 and no flags; tapping opens CalculatorLockActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, CalculatorLockActivity.class), 0);
    String title = getString(R.string.app_name);
    String text = getString(R.string.app_name);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.setSmallIcon(R.drawable.ic_transparent);
    builder.setContentTitle(title);
    builder.setContentText(text);
    builder.setWhen(System.currentTimeMillis());
    builder.setContentIntent(pendingIntent);
    builder.setAutoCancel(true);
    // Reuses the notification id from MyAppLockService instead of one of its own.
    startForeground(MyAppLockService.NOTIFICATION_ID, builder.build());
    // true also removes the notification just shown.
    stopForeground(true);
    stopSelf();
    // Not sticky, so the system won't restart the service after killing it.
    return START_NOT_STICKY;
  }
  
  public static void startHelper(Context context)
  {
    context.startService(new Intent(context, HelperService.class));
  }
}
