/*
 * Keeps one process-wide location session (Hub) shared by every AppLocation plugin instance and by
 * AppLocationService. Hub tracks started activities through lifecycle callbacks and keeps GPS and
 * network updates running only while the session is enabled, permission is held, and an activity
 * is started or the service has marked itself active. Accepted fixes go to
 * TransportGuidanceRuntime and to every registered consumer; the plugin's consumer forwards them
 * as "position" events only while its page is in the foreground. The enabled flag is stored in
 * SharedPreferences, and enabling goes through setEnabled, which also starts the foreground
 * service.
 */
package tw.elvilix.airport.dev;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

@CapacitorPlugin(name = "AppLocation")
public class AppLocationPlugin extends Plugin {
  /**
   * Created lazily by the synchronized session(), so the plugin and the service receive the same
   * instance.
   */
  private static Hub hub;
  private boolean foreground = true;
  /**
   * The same lambda instance is added in load() and removed in handleOnDestroy, which lets the set
   * remove it.
   */
  private final Consumer<JSObject> observer = value -> {
    if (foreground) notifyListeners("position", value);
  };

  static synchronized Hub session(Application application) {
    if (hub == null) hub = new Hub(application);
    return hub;
  }

  @Override
  public void load() {
    Hub session = session(getActivity().getApplication());
    session.listeners.add(observer);
    // Records an activity that was already started before Hub registered its lifecycle callbacks
    // and could therefore miss onActivityStarted.
    session.observeActivity(getActivity());
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    // Re-evaluates the session so updates restart if they stopped while the page was paused.
    if (hub != null) hub.refresh();
  }

  @Override
  protected void handleOnDestroy() {
    if (hub != null) hub.listeners.remove(observer);
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      Hub session = session(getActivity().getApplication());
      session.observeActivity(getActivity());
      boolean enabled = call.getBoolean("enabled", false);
      session.initialized = true;
      if (!enabled) {
        session.disable();
        getContext().stopService(new Intent(getContext(), AppLocationService.class));
      } else {
        // Enabling needs a started activity or a running service; otherwise the request is
        // rejected and nothing is changed.
        if (session.started.isEmpty() && !session.serviceActive) {
          call.reject("請在 App 開啟時啟用定位");
          return;
        }
        // onStartCommand tears the service down unless hub.enabled is already true, so it must be
        // set before startForegroundService; the stored flag restores it after a process restart.
        session.enabled = true;
        session.preferences.edit().putBoolean("enabled", true).apply();
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, notification permission is requested at most once per
            // process; the result is not awaited, and the service starts regardless.
            if (!session.notificationsRequested && getContext().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
              session.notificationsRequested = true;
              getActivity().requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                65061
              );
            }
          }
          getContext().startForegroundService(new Intent(getContext(), AppLocationService.class));
          // Starts updates immediately when an activity is started, without waiting for the
          // service.
          session.refresh();
        } catch (Exception exception) {
          // A failed start, such as startForegroundService throwing, rolls back both the memory
          // and the stored enabled flag.
          session.disable();
          call.reject("無法開始位置追蹤");
          return;
        }
      }
      call.resolve(session.status());
    });
  }

  @PluginMethod
  public void status(PluginCall call) {
    getActivity().runOnUiThread(() ->
      call.resolve(session(getActivity().getApplication()).status())
    );
  }

  // Process-wide location session shared by the plugin and the foreground service
  static final class Hub implements Application.ActivityLifecycleCallbacks, LocationListener {
    final Application app;
    final SharedPreferences preferences;
    final LocationManager manager;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Activities currently between onActivityStarted and onActivityStopped, held by weak keys; an
     * empty set means no visible activity.
     */
    final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Copy-on-write set, so consumers can be added or removed while a broadcast iterates.
     */
    final Set<Consumer<JSObject>> listeners = new CopyOnWriteArraySet<>();
    /**
     * Last accepted fix; stop() clears it so status() never reports a fix from an earlier run.
     */
    Location latest;
    boolean initialized = false;
    boolean enabled = false;
    boolean running = false;
    boolean serviceActive = false;
    boolean notificationsRequested = false;
    /**
     * 0 means no error, 1 means missing location permission, and 2 means no usable provider or a
     * failure to start or keep updates.
     */
    int error = 0;

    /**
     * Posted after the last activity stops; the 150 ms delay in onActivityStopped lets an activity
     * switch, which stops one activity and starts another, cancel it before updates are torn down.
     */
    private final Runnable pause = () -> {
      if (started.isEmpty() && !serviceActive) stop();
    };

    Hub(Application application) {
      app = application;
      preferences = application.getSharedPreferences("airport-location-session", Context.MODE_PRIVATE);
      // True once any enabled value has been stored, meaning a choice was made.
      initialized = preferences.contains("enabled");
      enabled = preferences.getBoolean("enabled", false);
      manager = application.getSystemService(LocationManager.class);
      application.registerActivityLifecycleCallbacks(this);
    }

    void observeActivity(Activity activity) {
      if (
        activity instanceof LifecycleOwner &&
        ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)
      ) started.add(activity);
    }

    boolean permitted() {
      return app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void refresh() {
      // && binds tighter than ||, so this stops when disabled, when no activity is started and the
      // service is inactive, or when permission is missing; only the last case reports error 1.
      if (!enabled || started.isEmpty() && !serviceActive || !permitted()) {
        stop();
        if (enabled && !permitted()) emitError(1);
        return;
      }
      // Already running means the providers registered earlier stay as they are.
      if (running) return;
      error = 0;
      try {
        boolean active = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
          // GPS needs fine permission, so with coarse permission alone only the network provider
          // is requested.
          if (
            !manager.getAllProviders().contains(provider) ||
            provider.equals(LocationManager.GPS_PROVIDER) &&
            app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
          ) continue;
          // Updates come at most once per second with no distance threshold, delivered on the main
          // looper, which keeps Hub state on the main thread.
          manager.requestLocationUpdates(
            provider,
            1000,
            0f,
            this,
            Looper.getMainLooper()
          );
          active = true;
        }
        running = active;
        // Neither provider was usable, so running stays false and error 2 is raised.
        if (!active) emitError(2);
      } catch (SecurityException exception) {
        stop();
        emitError(1);
      } catch (Exception exception) {
        stop();
        emitError(2);
      }
    }

    /**
     * Notifies session_enabled false only when the session was enabled, so repeated disable calls
     * do not notify twice.
     */
    void disable() {
      TransportGuidanceRuntime.stop(app);
      final boolean wasEnabled = enabled;
      enabled = false;
      initialized = true;
      preferences.edit().putBoolean("enabled", false).apply();
      stop();
      if (!wasEnabled) return;
      for (Consumer<JSObject> listener : listeners) {
        listener.accept(new JSObject().put("session_enabled", false));
      }
    }

    void stop() {
      if (manager != null) manager.removeUpdates(this);
      running = false;
      latest = null;
    }

    /**
     * Every error interrupts transport guidance, and a permission error (1) also stops it;
     * listeners are iterated over a copy.
     */
    void emitError(int value) {
      TransportGuidanceRuntime.interrupted();
      if (value == 1) {
        TransportGuidanceRuntime.stop(app);
      }
      error = value;
      final JSObject payload = new JSObject().put("error", value);
      for (Consumer<JSObject> listener : new ArrayList<>(listeners)) listener.accept(payload);
    }

    JSObject position(Location location) {
      final JSObject coords = new JSObject()
        .put("latitude", location.getLatitude())
        .put("longitude", location.getLongitude())
        .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : null);
      // Full when fine permission is granted, reduced when only coarse permission is.
      coords.put("accuracyAuthorization", app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "full" : "reduced");
      if (location.hasSpeed()) coords.put("speed", location.getSpeed());
      return new JSObject().put("coords", coords).put("timestamp", location.getTime());
    }

    JSObject status() {
      JSObject value = new JSObject()
        .put("initialized", initialized)
        .put("enabled", enabled)
        .put("running", running)
        .put("background", serviceActive)
        .put("foreground", !started.isEmpty())
        .put("error", error);
      // A position is included only with no error and a fix at most 15000 ms old; a fix 20 s old
      // is omitted.
      if (error == 0 && latest != null && System.currentTimeMillis() - latest.getTime() <= 15000) value.put("position", position(latest));
      return value;
    }

    @Override
    public void onLocationChanged(Location location) {
      // Drops callbacks that arrive after a stop or while no activity or service is consuming.
      if (!running || !enabled || started.isEmpty() && !serviceActive) return;
      // The previous fix's time and accuracy are passed as 0 and infinity when there is no earlier
      // fix or it lacks accuracy.
      if (!LocationFixPolicy.accept(
        latest == null ? 0 : latest.getTime(),
        latest != null && latest.hasAccuracy() ? latest.getAccuracy() : Double.POSITIVE_INFINITY,
        location.getTime(),
        location.hasAccuracy() ? location.getAccuracy() : Double.POSITIVE_INFINITY,
        System.currentTimeMillis()
      )) return;
      latest = location;
      error = 0;
      final JSObject value = position(location);
      TransportGuidanceRuntime.observe(app, value);
      for (Consumer<JSObject> listener : new ArrayList<>(listeners)) listener.accept(value);
    }
    @Override public void onProviderEnabled(String provider) {
      // Clears the error and retries; refresh() returns early if updates are already running.
      if (enabled) {
        error = 0;
        refresh();
      }
    }
    @Override public void onProviderDisabled(String provider) { if (enabled) emitError(2); }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override
    public void onActivityStarted(Activity activity) {
      started.add(activity);
      // Cancels a pending pause so a quick restart keeps updates alive.
      handler.removeCallbacks(pause);
      refresh();
    }
    @Override
    public void onActivityStopped(Activity activity) {
      started.remove(activity);
      if (started.isEmpty()) handler.postDelayed(pause, 150);
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
      started.remove(activity);
      // A destroyed last activity triggers the stop check without the 150 ms delay.
      if (started.isEmpty()) handler.post(pause);
    }
  }
}
