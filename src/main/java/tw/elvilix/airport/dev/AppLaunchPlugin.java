/*
 * Lets the web layer drive MainActivity's brand launch screen: state() reads its pending flag and
 * generation, context() forwards a blocked flag tagged with a generation and sequence, and ready()
 * asks the activity to finish it. Every activity access is posted to the UI thread. ready() acts
 * only when the WebView shows one of the accepted start pages and the caller's generation still
 * matches the activity's, so a caller holding an outdated generation gets accepted false rather
 * than ending the screen.
 */
package tw.elvilix.airport.dev;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppLaunch")
public class AppLaunchPlugin extends Plugin {
  @PluginMethod
  public void state(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      final MainActivity activity = (MainActivity) getActivity();
      final JSObject state = new JSObject();
      state.put("pending", activity.isBrandLaunchPending());
      state.put("generation", activity.brandLaunchGeneration());
      call.resolve(state);
    });
  }

  @PluginMethod
  public void context(PluginCall call) {
    // Arguments are read before posting, and a missing generation or sequence arrives at the
    // activity as −1.
    final boolean blocked = call.getBoolean("blocked", false);
    final int generation = call.getInt("generation", -1);
    final int sequence = call.getInt("sequence", -1);
    getActivity().runOnUiThread(() -> {
      final MainActivity activity = (MainActivity) getActivity();
      activity.setBrandLaunchBlocked(generation, sequence, blocked);
      call.resolve();
    });
  }

  @PluginMethod
  public void ready(PluginCall call) {
    final int generation = call.getInt("generation", -1);
    getActivity().runOnUiThread(() -> {
      final MainActivity activity = (MainActivity) getActivity();
      // A null URL becomes an empty string, whose null scheme fails the https check instead of
      // throwing.
      final Uri url = Uri.parse(getBridge().getWebView().getUrl() == null ? "" : getBridge().getWebView().getUrl());
      final String path = url.getPath();
      // Only the bundled start pages may finish the launch screen
      final boolean https = "https".equals(url.getScheme()) && "localhost".equals(url.getHost());
      // matches() needs a full-string match, so "/airports/RCTP.html" passes but
      // "/airports/RCTP.html/x" does not.
      final boolean page = "/".equals(path) || "/index.html".equals(path) || path != null && path.matches("/airports/(RCTP|RCSS|RCKH|RCMQ)\\.html");
      if (!https || !page) {
        call.reject("不支援的啟動畫面來源");
        return;
      }
      // A mismatched generation resolves with accepted false rather than rejecting, so callers can
      // tell a stale request apart from a wrong page.
      if (generation != activity.brandLaunchGeneration()) {
        final JSObject response = new JSObject();
        response.put("accepted", false);
        call.resolve(response);
        return;
      }
      // The activity answers asynchronously, and the call stays open until its callback supplies
      // the accepted flag.
      activity.finishBrandLaunch(generation, accepted -> {
        final JSObject response = new JSObject();
        response.put("accepted", accepted);
        call.resolve(response);
      });
    });
  }
}
