/*
 * Connects web-side calls to AirportMusicService and relays its playback updates back as
 * "playback" events. On load it installs its consumer as the service's static observer, which
 * forwards payloads only while the app is in the foreground. Each method first checks the caller's
 * owner string, then does its work on the UI thread: play builds a start intent, while the other
 * methods pass an action to the service's static control or snapshot.
 */
package tw.elvilix.airport.dev;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

import org.json.JSONArray;

@CapacitorPlugin(name = "AirportMusic")
public class AirportMusicPlugin extends Plugin {
  /**
   * Set by the pause and resume handlers; it gates both event forwarding and whether play may
   * start.
   */
  private boolean foreground = true;

  private final Consumer<JSObject> observer = payload -> {
    if (foreground) notifyListeners("playback", payload);
  };

  @Override
  public void load() {
    AirportMusicService.observer = observer;
  }

  @Override
  protected void handleOnPause() { foreground = false; }

  @Override
  protected void handleOnResume() { foreground = true; }

  @Override
  protected void handleOnDestroy() {
    // Clears the hook only if it still holds this instance's consumer, so a consumer installed
    // later by another load is kept.
    if (AirportMusicService.observer == observer) AirportMusicService.observer = null;
  }

  private boolean owner(PluginCall call) {
    String value = call.getString("owner");
    // Accepts 1 to 80 characters, so an empty string or an 81-character value is rejected.
    if (value != null && !value.isEmpty() && value.length() <= 80) return true;
    call.reject("Invalid owner");
    return false;
  }

  @PluginMethod
  public void play(PluginCall call) {
    if (!owner(call)) return;
    getActivity().runOnUiThread(() -> { if (!foreground || getActivity().isFinishing()) { call.reject("Start music while the App is open"); return; }
      try {
        Intent intent = new Intent(getContext(), AirportMusicService.class).setAction(AirportMusicService.PLAY).putExtra("owner", call.getString("owner"));
        JSONArray array = call.getArray("tracks");
        // Without tracks, the intent carries only the owner, and no airport or volume extras are
        // added.
        if (array != null) {
          String airport = call.getString("airport");
          if (!AirportMusicService.validQueue(array, airport)) { call.reject("Invalid airport playlist"); return; }
          // Volume falls back to 0.35 when the call omits it.
          intent.putExtra("tracks", array.toString()).putExtra("airport", airport).putExtra("volume", call.getDouble("volume", 0.35).floatValue());
        }
        // The owner is permitted before the service is started.
        AirportMusicService.permitPlay(call.getString("owner"), true); getContext().startForegroundService(intent); call.resolve();
      } catch (Exception e) { call.reject("Music playback unavailable"); }
    });
  }

  private void control(PluginCall call, String action) {
    if (!owner(call)) return;
    // Volume and duck are passed as returned by the call, which can be null when the caller omits
    // them.
    getActivity().runOnUiThread(() -> { AirportMusicService.control(call.getString("owner"), action, call.getDouble("volume"), call.getBoolean("duck")); call.resolve(); });
  }

  @PluginMethod public void pause(PluginCall call) { control(call, AirportMusicService.PAUSE); }
  @PluginMethod public void stop(PluginCall call) { control(call, AirportMusicService.STOP); }
  @PluginMethod public void next(PluginCall call) { control(call, AirportMusicService.NEXT); }
  @PluginMethod public void previous(PluginCall call) { control(call, AirportMusicService.PREVIOUS); }
  /**
   * Sends an empty action, so only volume and duck are carried.
   */
  @PluginMethod public void configure(PluginCall call) { control(call, ""); }

  @PluginMethod public void status(PluginCall call) { if (!owner(call)) return; getActivity().runOnUiThread(() -> call.resolve(AirportMusicService.snapshot(call.getString("owner")))); }
}
