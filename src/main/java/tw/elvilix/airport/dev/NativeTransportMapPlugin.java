/*
 * Overlays a native transport page on the WebView and drives it from web calls, always on the UI
 * thread. Render and close calls carry a document id and a rising sequence number. command accepts
 * only the current document with a sequence above the last one, and ids dropped by a page load are
 * refused for good. While a page is shown, the WebView is hidden from accessibility and back
 * presses go to the page; closePage undoes both. Position and heading updates need only a matching
 * session, and pause and resume are passed to the page.
 */
package tw.elvilix.airport.dev;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeTransportMap")
public final class NativeTransportMapPlugin extends Plugin {
  /**
   * Current overlay or null. Its session string ties it to one web-side model.
   */
  private NativeTransportPage page;
  private OnBackPressedCallback back;
  /**
   * Id of the web document whose commands are accepted. An empty value means none is claimed yet,
   * and the first valid command claims one.
   */
  private String document = "";
  /**
   * Highest sequence accepted for the current document; it is reset to 0 on each page load.
   */
  private long sequence;
  /**
   * Grows by one id per page load that had claimed a document and is never cleared.
   */
  private final Set<String> retiredDocuments = new HashSet<>();

  @Override
  public void load() {
    // Starts disabled, so back presses get normal handling until a page is shown.
    back =
        new OnBackPressedCallback(false) {
          @Override
          public void handleOnBackPressed() {
            if (page != null) page.back();
          }
        };
    getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
    // Added once the bridge is built: the builder replaces the listener list after plugins load.
    bridge.executeOnMainThread(() -> bridge.addWebViewListener(
        new WebViewListener() {
          // A new page load retires the claimed id, resets the sequence and removes the overlay,
          // so commands from the old page are refused.
          @Override
          public void onPageStarted(WebView webView) {
            if (!document.isEmpty()) retiredDocuments.add(document);
            document = "";
            sequence = 0;
            closePage();
          }
        }));
  }

  /**
   * Works with or without a page. It restores the WebView's accessibility and sends a
   * content-changed event so services rescan it.
   */
  private void closePage() {
    if (page != null) {
      page.dispose();
      page = null;
    }
    bridge.getWebView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    bridge
        .getWebView()
        .sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    if (back != null) back.setEnabled(false);
  }

  /**
   * Example: with document "a" at sequence 3, a call for "a" with 4 passes and stores 4. A call
   * for "a" with 3, or for "b" with 5, fails. An id that is empty, longer than 100 characters or
   * retired fails before anything is claimed, as does a sequence below 1.
   */
  private boolean command(PluginCall call) {
    String candidate = call.getString("document", "");
    // A missing sequence reads as 0 and so is refused.
    long nextSequence = call.getData().optLong("sequence", 0);
    if (candidate.isEmpty()
        || candidate.length() > 100
        || retiredDocuments.contains(candidate)
        || nextSequence < 1) return false;
    if (document.isEmpty()) document = candidate;
    if (!document.equals(candidate) || nextSequence <= sequence) return false;
    sequence = nextSequence;
    return true;
  }

  @PluginMethod
  public void configuration(PluginCall call) {
    JSObject result = new JSObject();
    result.put("configured", true);
    call.resolve(result);
  }

  @PluginMethod
  public void renderTransportPage(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              // A refused command resolves with presented false rather than rejecting.
              if (!command(call)) {
                JSObject result = new JSObject();
                result.put("presented", false);
                call.resolve(result);
                return;
              }
            String session = call.getString("session", "");
            // The session must start with "transport-page-", the document id and a dash, and be at
            // most 160 characters. The whole call data must serialise to at most 2,000,000
            // characters.
            if (!session.startsWith("transport-page-" + document + "-") || session.length() > 160 || call.getData().toString().length() > 2_000_000) {
              call.reject("Invalid native transport model");
              return;
            }
            // A new session replaces the overlay, while the same session keeps it and only
            // re-renders.
            if (page == null || !page.session.equals(session)) {
              closePage();
              // Page actions go to web listeners as transportAction events; an action that fails
              // to convert is dropped.
              page = new NativeTransportPage(getActivity(), session, action -> {
                try {
                  notifyListeners("transportAction", new JSObject(action.toString()));
                } catch (Exception ignored) {}
              });
              ((ViewGroup) bridge.getWebView().getParent()).addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
              page.bringToFront();
              // Hides the WebView and its children from accessibility while the overlay covers it.
              bridge.getWebView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            back.setEnabled(true);
            page.render(call.getData());
            JSObject result = new JSObject();
            result.put("presented", true);
            call.resolve(result);
          });
  }

  @PluginMethod
  public void closeTransportPage(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              // command runs first, so a close uses up a sequence number even when the session
              // does not match. Either way the call resolves.
              if (command(call) && page != null && page.session.equals(call.getString("session"))) closePage();
              call.resolve();
            });
  }

  @PluginMethod
  public void positionTransportMap(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              // Unlike render and close, these updates skip command and carry no document or
              // sequence check.
              if (page != null && page.session.equals(call.getString("session"))) {
                // The status is set only when the key is present, and clear takes precedence over
                // position.
                if (call.getData().has("status")) page.setLocationStatus(call.getString("status", ""));
                if (call.getBoolean("clear", false)) page.clearPosition();
                else {
                  JSONObject value = call.getData().optJSONObject("position");
                  if (value != null) page.position(value);
                }
              }
              call.resolve();
            });
  }

  @PluginMethod
  public void headingTransportMap(PluginCall call) {
    getActivity()
        .runOnUiThread(
            () -> {
              if (page != null && page.session.equals(call.getString("session"))) {
                double heading = call.getData().optDouble("heading", Double.NaN);
                // Values that are non-finite or outside [0, 360) become null: 360 and -1 give
                // null, while 359.9 is kept.
                page.heading = Double.isFinite(heading) && heading >= 0 && heading < 360 ? heading : null;
                page.paintPosition();
              }
              call.resolve();
            });
  }

  @Override
  protected void handleOnPause() {
    // The page pauses before the plugin's own handling and resumes after it.
    if (page != null) page.lifecycle(false);
    super.handleOnPause();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    if (page != null) page.lifecycle(true);
  }

  @Override
  protected void handleOnDestroy() {
    // Removes the overlay and unregisters the back callback before the plugin is torn down.
    closePage();
    if (back != null) back.remove();
    super.handleOnDestroy();
  }
}
