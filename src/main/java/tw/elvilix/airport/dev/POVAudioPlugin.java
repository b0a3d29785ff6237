/*
 * Bridges web-side calls to the POV audio service. Play checks the stream address and owner, then
 * starts the service in the foreground from the UI thread. Pause and stop go to the service's
 * static control method. On load the plugin sets its listener as the service's static observer, so
 * every state event the service publishes reaches JavaScript as a "playback" event.
 */
package tw.elvilix.airport.dev;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

@CapacitorPlugin(name = "POVAudio")
public class POVAudioPlugin extends Plugin {
    /**
     * Set by pause and resume, so play can refuse to start the service while the activity is not
     * in front.
     */
    private boolean foreground = true;
    private final Consumer<JSObject> observer = event -> notifyListeners("playback", event);

    @Override
    public void load() {
        POVAudioService.observer = observer;
    }

    @Override
    protected void handleOnPause() {
        foreground = false;
    }

    @Override
    protected void handleOnResume() {
        foreground = true;
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the shared observer only if it still holds this plugin's listener, so a plugin
        // instance that registered later keeps its own.
        if (POVAudioService.observer == observer) POVAudioService.observer = null;
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        String owner = call.getString("owner");
        // These checks run before the hop to the UI thread. The owner is required and capped at 80
        // characters because the service matches later pause and stop calls against it.
        if (!POVAudioService.valid(url) || owner == null || owner.length() > 80) {
            call.reject("Invalid POV channel");
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!foreground || getActivity().isFinishing()) {
                call.reject("Start POV while the App is open");
                return;
            }
            try {
                getContext().startForegroundService(new Intent(getContext(), POVAudioService.class)
                        .setAction(POVAudioService.PLAY)
                        .putExtra("url", url)
                        .putExtra("owner", owner)
                        .putExtra("title", call.getString("title", "目前 POV · 聲音直播")));
                call.resolve();
            } catch (Exception exception) {
                call.reject("POV playback unavailable");
            }
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The call resolves even when nothing happens: control ignores it when no service is
            // running or when the owner differs from the one that started current playback.
            POVAudioService.control(call.getString("owner"), false, call.getBoolean("preview", false));
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            POVAudioService.control(call.getString("owner"), true, false);
            call.resolve();
        });
    }
}
