/*
 * Foreground service that keeps the shared Hub's location updates alive while no activity is
 * visible. Each start command either ends the session (null intent, the STOP action or a disabled
 * session), reports missing permission, or posts an ongoing low-importance notification with stop
 * and open actions, then marks the Hub service-active and refreshes it. Removing the app's task
 * disables the session. onDestroy clears the service flag and stops updates unless an activity is
 * still started and the session is still enabled.
 */
package tw.elvilix.airport.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public class AppLocationService extends Service {
  private static final String CHANNEL = "airport-location-session";
  /**
   * Serves as the notification id and, with ID + 1, as distinct request codes that keep the two
   * PendingIntents separate.
   */
  private static final int ID = 441030;
  /**
   * Action sent by the notification's stop button back to this service.
   */
  static final String STOP = "airport.location.STOP";
  private AppLocationPlugin.Hub hub;

  @Override
  public void onCreate() {
    super.onCreate();
    // Creates the Hub if the process was started for this service.
    hub = AppLocationPlugin.session(getApplication());
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "位置追蹤",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setSound(null, null);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || STOP.equals(intent.getAction()) || !hub.enabled) {
      hub.disable();
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Error 1 is emitted before disable, so listeners receive the permission error and then
    // session_enabled false.
    if (!hub.permitted()) {
      hub.emitError(1);
      hub.disable();
      stopSelf();
      return START_NOT_STICKY;
    }
    PendingIntent stopIntent = PendingIntent.getService(
      this,
      ID,
      new Intent(this, AppLocationService.class).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    PendingIntent openIntent = PendingIntent.getActivity(
      this,
      ID + 1,
      new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    Notification notification = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_flight)
      .setContentTitle("台灣機場通 · 定位追蹤中")
      .setContentText("切換頁面或鎖屏仍繼續；可隨時停止定位")
      .setContentIntent(openIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .addAction(new Notification.Action.Builder(
        android.R.drawable.ic_menu_close_clear_cancel,
        "停止定位",
        stopIntent
      ).build())
      .build();
    try {
      // The location service type is required for location in the foreground; if starting fails,
      // error 2 is raised and the session is disabled.
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      // Set before refresh() so the session counts as consumed even with no started activity.
      hub.serviceActive = true;
      hub.refresh();
    } catch (Exception exception) {
      hub.emitError(2);
      hub.disable();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    hub.disable();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    TransportGuidanceRuntime.stop(this);
    hub.serviceActive = false;
    // Updates continue only while an activity is still started and the session is still enabled.
    if (hub.started.isEmpty() || !hub.enabled) hub.stop();
    super.onDestroy();
  }
}
