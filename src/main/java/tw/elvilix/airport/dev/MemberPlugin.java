/*
 * Provides a Capacitor plugin named Members with two calls for the web layer. open checks the
 * requested view and appearance, stores the appearance in private preferences, and starts either
 * the account screen or the native login screen. request allows only three method and path pairs
 * and runs each exchange through MemberHttpClient on one background thread. For logout it first
 * asks for confirmation in MemberLogoutDialog.
 */
package tw.elvilix.airport.dev;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "Members")
public class MemberPlugin extends Plugin {
  static final String ORIGIN = "https://www.app-portal.example";
  /**
   * One thread runs requests one at a time, in submit order. handleOnDestroy stops it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private String userAgent;
  @Override
  public void load() {
    // Every MemberHttpClient built here sends the WebView's default user agent with an app marker
    // appended.
    userAgent = WebSettings.getDefaultUserAgent(getContext()) + " TaiwanAirportsAndroid/0.1.256";
  }

  @PluginMethod
  public void open(PluginCall call) {
    String view = call.getString("view", "login");
    if (!Arrays.asList("login", "register", "account").contains(view)) {
      call.reject("無法開啟會員頁面。");
      return;
    }
    String appearance = call.getString("appearance", "time");
    if (!Arrays.asList("time", "system", "light", "dark").contains(appearance)) {
      call.reject("無法套用外觀設定。");
      return;
    }
    // Stored under "mode" in the "app-appearance" preferences before the screen starts.
    getContext().getSharedPreferences("app-appearance", Context.MODE_PRIVATE).edit().putString("mode", appearance).apply();
    Intent intent = new Intent(
        getActivity(), "account".equals(view) ? MemberActivity.class : NativeMemberLoginActivity.class);
    intent.putExtra("view", view);
    intent.putExtra("dark", call.getBoolean("dark", false));
    intent.putExtra("appearance", appearance);
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void request(PluginCall call) {
    String path = call.getString("path", "");
    String method = call.getString("method", "GET");
    // Only GET /state, POST /logout and PUT /preferences pass; any other pair is rejected with no
    // network access.
    if (!(method.equals("GET") && path.equals("/state"))
        && !(method.equals("POST") && path.equals("/logout"))
        && !(method.equals("PUT") && path.equals("/preferences"))) {
      call.reject("不支援的會員操作。");
      return;
    }
    JSObject body = call.getObject("data", new JSObject());
    String csrf = call.getString("csrf", "");
    // Kept as a Runnable so the logout path can hold it until confirmation. Running it only queues
    // the request on the worker.
    Runnable send = () -> worker.execute(() -> {
      try {
        MemberHttpClient.Response response = new MemberHttpClient(userAgent).request(method, path, body, csrf);
        JSObject output = new JSObject();
        output.put("status", response.status);
        output.put("data", JSObject.fromJSONObject(response.data));
        call.resolve(output);
      } catch (Exception ignored) {
        call.reject("會員服務暫時無法連線，請稍後再試。", "MEMBER_UNAVAILABLE");
      }
    });
    // The all_devices flag in the data picks the dialog wording. A cancel rejects with
    // MEMBER_CANCELLED and sends nothing.
    if ("/logout".equals(path)) {
      getActivity().runOnUiThread(
          () -> MemberLogoutDialog.show(getActivity(), body.optBoolean("all_devices"), call.getBoolean("dark", false), confirmed -> {
        if (confirmed) send.run();
        else call.reject("已取消登出。", "MEMBER_CANCELLED");
      }));
    } else send.run();
  }

  @Override
  protected void handleOnDestroy() {
    worker.shutdownNow();
  }
}
