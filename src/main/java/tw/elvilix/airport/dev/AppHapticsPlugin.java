/*
 * Plays a short tick haptic on the web view for Capacitor's selectionChanged call, on the UI
 * thread. It plays only while the activity is not finishing and the view is shown and focused. It
 * always resolves with whether feedback was performed.
 */
package tw.elvilix.airport.dev;

import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppHaptics")
public class AppHapticsPlugin extends Plugin {

  private long lastTick;

  @PluginMethod
  public void selectionChanged(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      WebView view = getBridge().getWebView();
      long now = SystemClock.uptimeMillis();
      boolean performed = false;
      // Rate limit in uptime milliseconds. For example, calls at 1000 and 1040 ms leave the second
      // skipped, since 40 < 60.
      if (!getActivity().isFinishing() && view.isShown() && view.hasWindowFocus() && now - lastTick >= 60) {
        lastTick = now;
        int feedback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? HapticFeedbackConstants.SEGMENT_TICK
          : HapticFeedbackConstants.CLOCK_TICK;
        performed = view.performHapticFeedback(feedback);
      }
      JSObject result = new JSObject();
      result.put("performed", performed);
      call.resolve(result);
    });
  }
}
