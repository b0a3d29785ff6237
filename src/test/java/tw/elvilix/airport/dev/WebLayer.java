package tw.elvilix.airport.dev;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServers;

/**
 * The web layer's side of the Capacitor bridge: calls plugins as the page does, through
 * Bridge.callPluginMethod, and records each resolve, reject and listener event.
 */
final class WebLayer extends MessageHandler {
    /** One answer: data on success, or the error's message and code. */
    static final class Answer {
        final boolean success;
        final JSObject data;
        final String message, code;

        Answer(boolean success, JSObject data, String message, String code) {
            this.success = success; this.data = data; this.message = message; this.code = code;
        }

        @Override public String toString() { return success ? "resolved " + data : "rejected " + code + " " + message; }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final Map<String, List<Answer>> answers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private WebLayer(ActivityController<MainActivity> controller) {
        super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts MainActivity as the launcher does, on a device whose WebView is version 120. */
    static WebLayer launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each test is a fresh process: the process-wide location session starts anew.
        ReflectionHelpers.setStaticField(AppLocationPlugin.class, "hub", null);
        TransportGuidanceRuntime.stop(RuntimeEnvironment.getApplication());
        // As on a device, the resumed activity's window has the focus.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        WebLayer web = new WebLayer(controller);
        // A device's WebView reports the start page it loaded as https://localhost/; Robolectric's
        // reports the text that was given to loadUrl.
        android.webkit.WebView view = web.activity.getBridge().getWebView();
        if ("https://localhost".equals(view.getUrl())) view.loadUrl("https://localhost/");
        idle();
        return web;
    }

    /** Sets the active network: validated or not, Wi-Fi or metered mobile. */
    static void network(boolean online, boolean metered) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Starts the stand-ins of stubs/ on a fresh copy of their data, which the test may edit. */
    static File standIns() throws Exception {
        File data = new File(System.getProperty("stubs.data", "target/stubs/data"));
        System.setProperty("stubs.data", data.getPath());
        if (data.exists()) try (Stream<Path> paths = Files.walk(data.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        try (Stream<Path> paths = Files.walk(Paths.get("stubs/data"))) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = data.toPath().resolve(Paths.get("stubs/data").relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
        StubServers.launch(data);
        return data;
    }

    /** The start page's part: it reports ready, and the cover leaves after its minimum second. */
    void finishLaunch() {
        int generation = call("AppLaunch", "state").data.getInteger("generation");
        String ready = send("AppLaunch", "ready", new JSObject().put("generation", generation));
        idleFor(1500);
        await(ready);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            Answer answer = error != null
                ? new Answer(false, null, new JSONObject(error.toString()).optString("message"), new JSONObject(error.toString()).optString("code", null))
                : new Answer(true, success == null ? new JSObject() : new JSObject(success.toString()), null, null);
            answers.computeIfAbsent(call.getCallbackId(), key -> new CopyOnWriteArrayList<>()).add(answer);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Sends a call without waiting; the id reads its answers. */
    String send(String plugin, String method, JSObject data) {
        String id = "call-" + ids.incrementAndGet();
        // The page's options cross the bridge as JSON text, as MessageHandler.postMessage reads them.
        JSObject options;
        try { options = new JSObject(data.toString()); } catch (Exception exception) { throw new IllegalArgumentException(exception); }
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, options));
        return id;
    }

    /** The first answer to a sent call, idling the main looper until it comes (30 s at most). */
    Answer await(String id) {
        if (!idleUntil(() -> answers.containsKey(id) && !answers.get(id).isEmpty(), 30_000)) throw new AssertionError("no answer to " + id);
        return answers.get(id).get(0);
    }

    Answer call(String plugin, String method, JSObject data) { return await(send(plugin, method, data)); }

    Answer call(String plugin, String method) { return call(plugin, method, new JSObject()); }

    /** True when the sent call has been answered. */
    boolean answered(String id) {
        idle();
        List<Answer> list = answers.get(id);
        return list != null && !list.isEmpty();
    }

    /** Registers a listener as the page's addListener does; the list fills with its events. */
    List<Answer> listen(String plugin, String event) {
        String id = send(plugin, "addListener", new JSObject().put("eventName", event));
        long end = System.currentTimeMillis() + 5_000;
        while (activity.getBridge().getSavedCall(id) == null && System.currentTimeMillis() < end) {
            try { Thread.sleep(2); } catch (InterruptedException exception) { throw new IllegalStateException(exception); }
        }
        return answers.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>());
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    static void until(BooleanSupplier condition) {
        if (!idleUntil(condition, 10_000)) throw new AssertionError("condition not reached");
    }

    /** Idles the main looper until the condition holds or the time is up; says which. */
    private static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(5); } catch (InterruptedException exception) { throw new IllegalStateException(exception); }
        }
        return condition.getAsBoolean();
    }

    /** The views of a type in a hierarchy, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) found.addAll(views(group.getChildAt(index), type));
        return found;
    }

    /** Waits until the list holds at least count items (10 s at most). */
    static <T> List<T> awaitSize(List<T> list, int count) {
        if (!idleUntil(() -> list.size() >= count, 10_000)) throw new AssertionError("expected " + count + " items, got " + list);
        return list;
    }
}
