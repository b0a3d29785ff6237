/*
 * Reports device load to the web layer as a level from 0 to 3 plus a power-save flag. On load it
 * registers a thermal status listener and a receiver for power-save mode changes. Each of those
 * events, and every resume, pushes a freshly computed state to "change" listeners, while getState
 * answers on demand. Both registrations are undone on destroy, and recordQuality only writes the
 * caller's sample string to the log.
 */
package tw.elvilix.airport.dev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DeviceLoad")
public class DeviceLoadPlugin extends Plugin {
  private PowerManager power;
  private PowerManager.OnThermalStatusChangedListener thermal;
  private BroadcastReceiver receiver;

  @Override
  public void load() {
    power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // Without a power service nothing is registered, so state() falls back to level 0 and lowPower
    // false.
    if (power == null) return;
    thermal = status -> notifyListeners("change", state());
    power.addThermalStatusListener(thermal);
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        notifyListeners("change", state());
      }
    };
    // Not exported, so other apps cannot deliver to this receiver, while the system's own
    // power-save broadcast still arrives.
    ContextCompat.registerReceiver(
        getContext(),
        receiver,
        new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
        ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  private JSObject state() {
    int status = power == null ? PowerManager.THERMAL_STATUS_NONE : power.getCurrentThermalStatus();
    // Collapses thermal statuses into four steps: critical, emergency and shutdown give 3, severe
    // gives 2, light and moderate give 1, none gives 0; for example moderate yields 1.
    int level = status >= PowerManager.THERMAL_STATUS_CRITICAL
        ? 3
        : status >= PowerManager.THERMAL_STATUS_SEVERE
            ? 2
            : status >= PowerManager.THERMAL_STATUS_LIGHT ? 1 : 0;
    return new JSObject()
        .put("level", level)
        .put("lowPower", power != null && power.isPowerSaveMode());
  }

  @PluginMethod
  public void getState(PluginCall call) {
    call.resolve(state());
  }

  @PluginMethod
  public void recordQuality(PluginCall call) {
    String sample = call.getString("sample", "");
    Log.i("AirportQuality", sample);
    call.resolve();
  }

  @Override
  protected void handleOnResume() {
    notifyListeners("change", state());
  }

  @Override
  protected void handleOnDestroy() {
    // Null checks are needed because load() returns early when the service is missing, leaving the
    // listener and receiver unset.
    if (power != null && thermal != null) power.removeThermalStatusListener(thermal);
    if (receiver != null) getContext().unregisterReceiver(receiver);
  }
}
