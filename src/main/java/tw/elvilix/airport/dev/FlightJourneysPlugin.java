/*
 * Bridges the web layer to the journey store, transport guidance, transfer reminders and a
 * notification sound preview. Most methods hand a Work to one background thread, which runs them
 * in submission order and resolves with the returned JSON or rejects with the error message. A
 * weak static reference to the latest loaded instance lets publishGuidanceNotice push events
 * without keeping the plugin alive. Launch and new intents are offered to the notice, reminder and
 * store handlers, and pause or destroy stops the preview; destroy also clears the reference and
 * shuts the worker down.
 */
package tw.elvilix.airport.dev;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "FlightJourneys", permissions = @Permission(alias = "notifications", strings = {
  "android.permission.POST_NOTIFICATIONS"
}))
public class FlightJourneysPlugin extends Plugin {
  // Starts empty, so publishing before load() does nothing; weak, so the static field never keeps
  // a destroyed plugin in memory.
  private static WeakReference<FlightJourneysPlugin> live = new WeakReference<FlightJourneysPlugin>(null);
  // A single thread means store and guidance work never overlap and complete in the order calls
  // arrive.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Ringtone preview;

  interface Work {
    JSONObject run() throws Exception;
  }

  // Events are dropped when no instance is live, and conversion or notify errors are swallowed.
  static void publishGuidanceNotice(JSONObject notice) {
    FlightJourneysPlugin plugin = live.get();
    if (plugin != null) {
      try {
        plugin.notifyListeners("guidanceNotice", JSObject.fromJSONObject(notice));
      } catch (Exception ignored) {
      }
    }
  }

  private void run(final PluginCall call, final Work work) {
    worker.execute(() -> {
      try {
        call.resolve(JSObject.fromJSONObject(work.run()));
      } catch (Exception error) {
        String message = error.getMessage();
        // An exception without a message gets a fixed fallback text.
        call.reject(message == null ? "暫時無法儲存行程" : message);
      }
    });
  }

  @Override
  public void load() {
    live = new WeakReference<FlightJourneysPlugin>(this);
    FlightJourneyStore.channel(getContext());
    // The launching intent is offered to all three handlers in turn, regardless of which accepts
    // it, unlike handleOnNewIntent.
    FlightJourneyStore.acceptIntent(getContext(), getActivity().getIntent());
    TransportTransferReminder.acceptIntent(getContext(), getActivity().getIntent());
    TransportGuidanceNotices.acceptIntent(getContext(), getActivity().getIntent());
  }

  @PluginMethod
  public void state(final PluginCall call) {
    run(call, () -> FlightJourneyStore.state(getContext(), true));
  }

  @PluginMethod
  public void scope(final PluginCall call) {
    run(call, () -> FlightJourneyStore.setScope(getContext(), call.getString("owner", "")));
  }

  @PluginMethod
  public void update(final PluginCall call) {
    run(call, () -> FlightJourneyStore.mutate(
      getContext(),
      call.getString("action", "noop"),
      call.getObject("data", new JSObject())
    ));
  }

  @PluginMethod
  public void ingest(final PluginCall call) {
    // The owner is read when the queued work runs, so a scope call queued before it applies first.
    run(call, () -> {
      final String owner = FlightJourneyStore.scope(getContext());
      FlightJourneyStore.ingest(
        getContext(),
        owner,
        call.getObject("payload", new JSObject())
      );
      // Resolves with the store's state after ingesting, not with any ingest result.
      return FlightJourneyStore.state(getContext());
    });
  }

  @PluginMethod
  public void refresh(final PluginCall call) {
    run(call, () -> {
      // The cancel check reads the worker thread's interrupt flag, which shutdownNow on destroy
      // sets.
      FlightJourneyStore.refresh(getContext(), () -> Thread.currentThread().isInterrupted());
      return FlightJourneyStore.state(getContext());
    });
  }

  @PluginMethod
  public void mapUpdates(final PluginCall call) {
    run(call, () -> {
      FlightJourneyStore.mapUpdates(getContext(), call.getArray("rows", new JSArray()));
      return FlightJourneyStore.state(getContext());
    });
  }

  @PluginMethod
  public void enableNotifications(final PluginCall call) {
    // Below Android 13 there is no runtime notification permission, so the setting is saved
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        getPermissionState("notifications") != PermissionState.GRANTED) {
      // The callback is named by string and must match notificationResult; it runs after the
      // prompt whatever the user chose.
      requestPermissionForAlias("notifications", call, "notificationResult");
      return;
    }
    notificationResult(call);
  }

  @PermissionCallback
  private void notificationResult(final PluginCall call) {
    // Saves the value permitted() reports now rather than assuming the request was granted.
    run(call, () -> FlightJourneyStore.mutate(
      getContext(),
      "settings",
      new JSObject().put("notifications", FlightJourneyStore.permitted(getContext()))
    ));
  }

  @PluginMethod
  public void notificationSettings(final PluginCall call) {
    // Opens the system settings page for the store's channel and resolves without waiting for the
    // user.
    getActivity().startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, FlightJourneyStore.CHANNEL));
    call.resolve();
  }

  @PluginMethod
  public void guidanceNotice(final PluginCall call) {
    // Owner and payload are read on the calling thread before the work is queued.
    final String owner = call.getString("owner", "");
    final JSObject payload = call.getData();
    run(call, () -> {
      // The runtime is stopped only for a cancel from an owner the notices accept; the notice is
      // delivered either way.
      if (payload.optBoolean("cancel") && TransportGuidanceNotices.owner(getContext(), owner)) {
        TransportGuidanceRuntime.stop(getContext());
      }
      return TransportGuidanceNotices.deliver(getContext(), payload, owner);
    });
  }

  @PluginMethod
  public void guidanceMonitoring(final PluginCall call) {
    final String owner = call.getString("owner", "");
    final JSObject payload = call.getData();
    run(call, () -> {
      final int WEBVIEW_IPC_LIMIT = 2_000_000;
      // Rejects payloads whose JSON text exceeds two million characters before configuring the
      // runtime.
      if (payload.toString().length() > WEBVIEW_IPC_LIMIT) {
        throw new IllegalArgumentException("Guidance payload too large");
      }
      return TransportGuidanceRuntime.configure(getContext(), payload, owner);
    });
  }

  @PluginMethod
  public void guidanceProgress(final PluginCall call) {
    final String owner = call.getString("owner", "");
    run(call, () -> TransportGuidanceRuntime.consume(getContext(), owner));
  }

  @PluginMethod
  public void transferReminder(final PluginCall call) {
    final String owner = call.getString("owner", "");
    final JSObject payload = call.getData();
    run(call, () -> TransportTransferReminder.update(getContext(), payload, owner));
  }

  @PluginMethod
  public void previewSound(final PluginCall call) {
    // The ringtone is handled on the UI thread, and any earlier preview is stopped first so only
    // one plays.
    getActivity().runOnUiThread(() -> {
      try {
        if (preview != null) preview.stop();
        preview = RingtoneManager.getRingtone(
          getContext(),
          Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/boarding_chime")
        );
        preview.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build());
        preview.play();
        call.resolve();
      } catch (Exception ignored) {
        call.reject("無法播放提示音");
      }
    });
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    // Notices are tried first and the reminder only if they decline; either opens the transport
    // view, and the store sees the intent only when both decline.
    if (TransportGuidanceNotices.acceptIntent(getContext(), intent) ||
        TransportTransferReminder.acceptIntent(getContext(), intent)) {
      notifyListeners("openTransport", new JSObject());
    } else if (FlightJourneyStore.acceptIntent(getContext(), intent)) {
      notifyListeners("openJourney", new JSObject());
    }
  }

  @Override
  protected void handleOnPause() {
    if (preview != null) preview.stop();
  }

  @Override
  protected void handleOnDestroy() {
    // Clears the static reference only if it still points here, so a newer loaded instance keeps
    // its registration.
    if (live.get() == this) live.clear();
    if (preview != null) preview.stop();
    // Interrupts running work and discards queued tasks, so calls that never started are left
    // unresolved.
    worker.shutdownNow();
  }
}
