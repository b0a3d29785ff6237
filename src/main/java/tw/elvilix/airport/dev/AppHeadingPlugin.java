/*
 * Streams a compass heading from the rotation-vector sensor to the web layer as "heading" events,
 * corrected by magnetic declination. reference() must first supply a recent location fix, which
 * sets the declination and starts a 15 s validity window; without a fresh reference no heading is
 * emitted. setEnabled() and the pause, resume and destroy hooks only change the requested and
 * foreground flags, and sync() turns those flags into registering or unregistering the sensor
 * listener. onSensorChanged filters each reading by accuracy, tilt and rate before notifying.
 */
package tw.elvilix.airport.dev;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.Surface;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppHeading")
public class AppHeadingPlugin extends Plugin implements SensorEventListener {
  /**
   * Null-checked before every use in sync(), so a missing sensor service only means the listener
   * is never registered.
   */
  private SensorManager manager;
  /**
   * What the web layer last asked for; the listener runs only while both this and foreground are
   * true.
   */
  private boolean requested = false;
  private boolean foreground = true;
  private boolean running = false;
  /**
   * Written by reference() without a switch to the UI thread and read in onSensorChanged, hence
   * volatile; positive values are east of true north.
   */
  private volatile float declination = 0;
  /**
   * Millisecond time of the reference fix; while it is 0, currentTimeMillis minus it exceeds
   * 15000, so every sensor reading is dropped until reference() succeeds.
   */
  private volatile long referenceAt = 0;
  /**
   * Last value from onAccuracyChanged; because it starts unreliable, no heading is emitted until
   * the sensor reports at least medium accuracy.
   */
  private int accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
  /**
   * elapsedRealtime of the last emitted heading, or 0 after a stop.
   */
  private long last = 0;
  /**
   * Last emitted heading in degrees; NaN means nothing has been emitted since the listener
   * started.
   */
  private double previous = Double.NaN;

  @Override
  public void load() {
    manager = getContext().getSystemService(SensorManager.class);
  }

  @PluginMethod
  public void reference(PluginCall call) {
    final Double latitude = call.getDouble("latitude");
    final Double longitude = call.getDouble("longitude");
    final Double accuracy = call.getDouble("accuracy");
    // A millisecond timestamp arrives from JSON as a Long, which getDouble does not read.
    final Double timestamp = call.getData().opt("timestamp") instanceof Number number ? number.doubleValue() : null;
    final long current = System.currentTimeMillis();
    // Rejects fixes that are missing, non-finite or out of range, coarser than 80 m, older than 15
    // s, or more than 2 s in the future; for example, a fix stamped 16000 ms ago is refused.
    if (
      latitude == null ||
      longitude == null ||
      accuracy == null ||
      timestamp == null ||
      !Double.isFinite(latitude) ||
      !Double.isFinite(longitude) ||
      !Double.isFinite(accuracy) ||
      !Double.isFinite(timestamp) ||
      Math.abs(latitude) > 90 ||
      Math.abs(longitude) > 180 ||
      accuracy < 0 ||
      accuracy > 80 ||
      current - timestamp > 15000 ||
      timestamp - current > 2000
    ) {
      call.reject("Invalid heading reference");
      return;
    }
    // Declination is taken at sea level and at the current time, not the fix time.
    declination = new GeomagneticField(
      latitude.floatValue(),
      longitude.floatValue(),
      0,
      current
    ).getDeclination();
    // The fix's own time starts the window, so a fix that is already 10 s old leaves only 5 s of
    // headings.
    referenceAt = timestamp.longValue();
    call.resolve();
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    // State is changed on the UI thread, the same thread as the lifecycle hooks that also call
    // sync().
    getActivity().runOnUiThread(() -> {
      requested = call.getBoolean("enabled", false);
      sync();
      // running is false when no rotation-vector sensor exists or registration failed.
      call.resolve(new JSObject().put("running", running));
    });
  }

  private void sync() {
    if (!requested || !foreground) {
      // Stopping resets accuracy and throttle state, so a restart waits for a fresh accuracy
      // report and emits its first reading unthrottled.
      if (manager != null) manager.unregisterListener(this);
      running = false;
      accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;
      last = 0;
      previous = Double.NaN;
      return;
    }
    // Already running means a repeated enable does not register twice.
    if (running || manager == null) return;
    final Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (sensor == null) return;
    // 100000 µs is a 10 Hz sampling period; registerListener returns false when it fails.
    running = manager.registerListener(this, sensor, 100000);
  }

  @Override
  protected void handleOnPause() {
    foreground = false;
    sync();
  }

  @Override
  protected void handleOnResume() {
    foreground = true;
    sync();
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing the request makes sync() take the stop branch and unregister.
    requested = false;
    sync();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int value) {
    accuracy = value;
    // Only degradation is reported here; reliability is restored implicitly by the next emitted
    // heading, which carries reliable true.
    if (value < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
      notifyListeners("heading", new JSObject().put("reliable", false));
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (
      event.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ||
      System.currentTimeMillis() - referenceAt > 15000 ||
      !running ||
      !foreground ||
      accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
    ) return;
    // Reject readings whose estimated heading error exceeds 30 degrees
    if (event.values.length > 4 && (!Float.isFinite(event.values[4]) || event.values[4] < 0 || event.values[4] > Math.PI / 6)) return;
    final float[] matrix = new float[9];
    final float[] remapped = new float[9];
    final float[] orientation = new float[3];
    SensorManager.getRotationMatrixFromVector(matrix, event.values);
    final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
    // Align the device axes with the current screen orientation
    int x = SensorManager.AXIS_X;
    int y = SensorManager.AXIS_Y;
    switch (rotation) {
      case Surface.ROTATION_90:
        x = SensorManager.AXIS_Y;
        y = SensorManager.AXIS_MINUS_X;
        break;
      case Surface.ROTATION_180:
        x = SensorManager.AXIS_MINUS_X;
        y = SensorManager.AXIS_MINUS_Y;
        break;
      case Surface.ROTATION_270:
        x = SensorManager.AXIS_MINUS_Y;
        y = SensorManager.AXIS_X;
        break;
      default:
        break;
    }
    // The remap fails and the reading is dropped if the axis pair is invalid.
    if (!SensorManager.remapCoordinateSystem(matrix, x, y, remapped)) return;
    SensorManager.getOrientation(remapped, orientation);
    // Azimuth is unstable when the device is held close to vertical
    if (Math.abs(Math.cos(orientation[1])) < 0.2) return;
    // toDegrees yields −180 to 180, and adding 360 before the modulo keeps the result in 0 to 360:
    // azimuth −10 with declination −4.5 gives (−14.5 + 360) % 360 = 345.5.
    final double value = (Math.toDegrees(orientation[0]) + declination + 360) % 360;
    final long now = SystemClock.elapsedRealtime();
    // Caps output at 10 events per second regardless of how often the sensor fires.
    if (now - last < 100) return;
    // Skip small changes unless a second has passed since the last update
    final double change = Math.abs(((value - previous + 540) % 360) - 180);
    // With no previous heading, change is NaN, so the finiteness check lets the first reading
    // through; an unchanged heading is still resent once a second has passed.
    if (Double.isFinite(previous) && change < 2 && now - last < 1000) return;
    previous = value;
    last = now;
    notifyListeners(
      "heading",
      new JSObject()
        .put("heading", value)
        .put("reference", "true")
        .put("reliable", true)
        .put("timestamp", System.currentTimeMillis())
    );
  }
}
