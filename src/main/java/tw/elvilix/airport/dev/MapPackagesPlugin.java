/*
 * Manages downloadable airport map packages for a Capacitor web layer. `load` reads the bundled
 * config and builds `MapStore` and `AudioStore`. Most plugin methods queue work on a single-thread
 * executor through `execute`, which resolves with the action's JSON or rejects with a localized
 * message keyed by the exception's message code. `install` verifies a signed catalog, then
 * installs audio assets, the shared vehicle package and an airport package, using resumable HTTP
 * range downloads and emitting progress events. Cancellation goes through the shared `cancelled`
 * flag and the volatile `connection`, which `cancel` and `handleOnPause` disconnect. Other methods
 * show the entry loading dialog and tracking consent dialogs, capture the web view as a
 * watermarked PNG, and open outbound links after host and path checks.
 */
package tw.elvilix.airport.dev;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MapPackages")
public class MapPackagesPlugin extends Plugin {
    /**
     * Cap for the catalog and manifests read through `fetch`; `readBounded` throws `SIZE_LIMIT` as
     * soon as the bytes read would pass 1 MiB.
     */
    private static final int MAX_CATALOG_BYTES = 1024 * 1024;
    /**
     * One thread, so catalog reads, installs, store queries and share-image writes queued here run
     * one after another in submission order instead of overlapping.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by `cancel` and `handleOnPause` and cleared when `install` starts; download loops poll
     * it between buffers and during retry waits, and turn whatever failure follows into
     * `CANCELLED`.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * The connection now streaming an archive, audio catalog or audio file. It is volatile so
     * `cancel`, running off the worker thread, sees the latest value and can disconnect it to
     * unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set on the calling thread before the install task is queued and cleared in that task's
     * finally block; a second `install` while it is true is rejected with `BUSY`.
     */
    private volatile boolean installing;
    private MapStore store;
    private AudioStore audioStore;
    /**
     * Consent dialog currently shown by either tracking method; while it is non-null, a further
     * consent request is rejected with `BUSY`.
     */
    private AlertDialog trackingDialog;
    private Dialog entryDialog;
    /**
     * Token of the entry dialog that is showing, or empty when none is; it pairs hide requests and
     * cancel events with the request that opened the dialog.
     */
    private String entryToken = "";
    /**
     * Value of `mapBaseUrl`; `endpoint` appends package-relative paths to it by plain string
     * concatenation.
     */
    private String base;
    private File root;
    private JSONObject config;

    /**
     * Work unit for `execute`: the returned JSON becomes the call result, and a thrown exception's
     * message becomes the rejection code.
     */
    interface Action { JSONObject run() throws Exception; }

    /**
     * Any failure is only logged and leaves `store` null, so `execute` rejects every later
     * store-backed call with `CONFIG` and `install` rejects up front.
     */
    @Override public void load() {
        try {
            byte[] bytes = readBounded(getContext().getAssets().open("public/app-config.json"), 1024 * 1024);
            config = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A config flagged as development stops setup here, before any URL or key is read.
            if (config.optBoolean("development")) throw new SecurityException("Development config cannot run in a release");
            base = config.getString("mapBaseUrl");
            // At this point `config` is set, so `validateUrl` compares the base with itself. In
            // effect it enforces https, port 443 or none, no user info and no fragment.
            validateUrl(new URL(base));
            root = new File(getContext().getFilesDir(), "airport-maps");
            audioStore = new AudioStore(root);
            // Trusted keys come from a `trustedKeys` object when present; otherwise a single entry
            // maps `keyId` (default `development-v1`) to `publicKey`, and a missing `publicKey`
            // throws.
            JSONObject keys = config.has("trustedKeys") ? config.getJSONObject("trustedKeys") :
                    new JSONObject().put(config.optString("keyId", "development-v1"), config.getString("publicKey"));
            store = new MapStore(root, keys);
        } catch (Exception exception) {
            Log.e("AirportMaps", "Configuration unavailable", exception);
        }
    }

    /**
     * Runs on the UI thread. A hide request closes the dialog only when its token is empty or
     * matches the current one, so a late hide from an older request leaves a newer dialog open. A
     * show request first closes any existing dialog, then records the new token.
     */
    @PluginMethod public void entryLoading(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            String token = call.getString("token", "");
            boolean visible = call.getBoolean("visible", false);
            if (!visible) {
                if (token.isEmpty() || token.equals(entryToken)) closeEntryLoading();
                call.resolve();
                return;
            }
            closeEntryLoading();
            entryToken = token;
            boolean backOnly = call.getBoolean("backOnly", false);
            // `backOnly` forces the dark palette. It also drops the centered panel, leaving only
            // the back button over a transparent window.
            boolean dark = backOnly || call.getBoolean("dark", false);
            float density = getContext().getResources().getDisplayMetrics().density;
            int textColor = dark ? 0xffe8f2f5 : 0xff103947;
            int panelColor = dark ? 0xff0f2532 : 0xfff2f7f8;
            int spinnerColor = dark ? 0xff9fdfd3 : 0xff006e63;

            LinearLayout panel = new LinearLayout(getActivity());
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            panel.setPadding((int) (28 * density), (int) (28 * density), (int) (28 * density), (int) (28 * density));
            GradientDrawable background = new GradientDrawable();
            background.setColor(panelColor);
            background.setCornerRadius(24 * density);
            panel.setBackground(background);

            ProgressBar progress = new ProgressBar(getActivity());
            progress.setIndeterminateTintList(ColorStateList.valueOf(spinnerColor));
            progress.setContentDescription("機場地圖載入中");
            int indicatorSize = (int) (40 * density);
            panel.addView(progress, new LinearLayout.LayoutParams(indicatorSize, indicatorSize));

            TextView title = new TextView(getActivity());
            title.setText(call.getString("title", "正在開啟機場地圖"));
            title.setTextColor(textColor);
            title.setTextSize(16);
            title.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = (int) (20 * density);
            panel.addView(title, titleParams);

            // This local `root` is the dialog's content view and hides the storage directory field
            // of the same name inside this lambda.
            FrameLayout root = new FrameLayout(getActivity());
            root.setBackgroundColor(backOnly ? Color.TRANSPARENT : panelColor);
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                    (int) (300 * density), LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            if (!backOnly) root.addView(panel, panelParams);

            ImageButton back = new ImageButton(getActivity());
            back.setImageResource(R.drawable.ic_entry_back);
            back.setImageTintList(ColorStateList.valueOf(textColor));
            back.setContentDescription("返回");
            int backPadding = (int) (12 * density);
            back.setPadding(backPadding, backPadding, backPadding, backPadding);
            GradientDrawable backBackground = new GradientDrawable();
            backBackground.setColor(dark ? 0xff244450 : 0xffdeecef);
            backBackground.setCornerRadius(24 * density);
            back.setBackground(backBackground);
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(
                    (int) (48 * density), (int) (48 * density), Gravity.TOP | Gravity.LEFT);
            backParams.leftMargin = (int) (16 * density);
            backParams.topMargin = (int) (12 * density);
            root.addView(back, backParams);
            // Adds the system window insets to the base margins so the back button sits clear of
            // the status bar and side insets. The `requestApplyInsets` call after `show` triggers
            // this once the window exists.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                backParams.leftMargin = (int) (16 * density) + insets.getSystemWindowInsetLeft();
                backParams.topMargin = (int) (12 * density) + insets.getSystemWindowInsetTop();
                back.setLayoutParams(backParams);
                return insets;
            });
            // Acts only if this dialog's token is still current, so a click on a dialog that has
            // already been replaced emits no cancel event for the newer request.
            back.setOnClickListener(view -> {
                if (token.equals(entryToken)) cancelEntryLoading();
            });

            entryDialog = new Dialog(getActivity());
            entryDialog.setContentView(root);
            // The back key cancels through the cancel listener below, which emits a cancel event;
            // touches outside the panel are ignored.
            entryDialog.setCancelable(true);
            entryDialog.setCanceledOnTouchOutside(false);
            entryDialog.setOnCancelListener(dialog -> {
                if (token.equals(entryToken)) cancelEntryLoading();
            });
            entryDialog.show();
            // In `backOnly` mode dimming is cleared and the system bars made transparent so the
            // page beneath stays visible; in both modes the window fills the screen.
            Window window = entryDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(backOnly ? Color.TRANSPARENT : panelColor));
                if (backOnly) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.setNavigationBarColor(Color.TRANSPARENT);
                }
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            root.requestApplyInsets();
            call.resolve();
        });
    }

    /**
     * The token is read before `closeEntryLoading` clears it, then sent in an `entryLoadingAction`
     * event with `cancelled` true. No event is sent when no dialog token is set, which makes the
     * call from `handleOnPause` silent when nothing is shown.
     */
    private void cancelEntryLoading() {
        String token = entryToken;
        closeEntryLoading();
        if (!token.isEmpty()) {
            JSObject event = new JSObject();
            event.put("token", token);
            event.put("cancelled", true);
            notifyListeners("entryLoadingAction", event);
        }
    }

    /**
     * With no dialog open this only resets the token to empty.
     */
    private void closeEntryLoading() {
        if (entryDialog != null) {
            entryDialog.dismiss();
            entryDialog = null;
        }
        entryToken = "";
    }

    /**
     * Every action runs on the worker thread. The rejection text is picked by the exception
     * message, and that message is passed on as the error code; a null message becomes
     * `MAP_ERROR`, and unknown codes get the generic network message. For example,
     * `IOException("SPACE")` rejects with the storage message and code `SPACE`.
     */
    private void execute(PluginCall call, Action action) {
        worker.execute(() -> {
            try {
                // A null `store` means `load` failed.
                if (store == null) throw new IOException("CONFIG");
                call.resolve(JSObject.fromJSONObject(action.run()));
            } catch (Exception exception) {
                Log.w("AirportMaps", exception.getClass().getSimpleName() + ": " + exception.getMessage());
                String code = exception.getMessage() == null ? "MAP_ERROR" : exception.getMessage();
                call.reject(code.equals("CANCELLED") ? "下載已暫停，可稍後重試。" :
                        code.equals("OFFLINE") ? "目前沒有可用網路，已下載地圖仍可開啟。" :
                        code.equals("METERED_PAUSED") ? "目前使用行動網路，下載已暫停。再次點選下載可確認是否繼續。" :
                        code.equals("SPACE") ? "裝置空間不足，請釋放空間後重試。" :
                        code.equals("NOT_INSTALLED") ? "地圖尚未安裝完成。" :
                        code.equals("INCOMPATIBLE") ? "地圖版本不相容，請先更新 App。" :
                        "無法完成地圖操作，請檢查網路後重試。", code);
            }
        });
    }

    /**
     * Closes the input stream in all cases. The size check runs before each write, so a total of
     * exactly `maximum` bytes is accepted. With a 1 MiB limit and 1,048,000 bytes already read,
     * another 8192-byte chunk gives 1,056,192 > 1,048,576 and throws `SIZE_LIMIT`.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maximum) throw new IOException("SIZE_LIMIT");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Accepts only https on port 443 or no port, the host from `mapBaseUrl`, no user info, no
     * fragment, and a path that starts with the configured path. The second check also requires
     * the port to equal the configured port exactly, so an explicit 443 on only one side fails.
     */
    private void validateUrl(URL url) throws Exception {
        URL configured = new URL(config == null ? "https://maps.example/" : config.getString("mapBaseUrl"));
        if (!url.getProtocol().equals("https") || !url.getHost().equals(configured.getHost()) ||
                ((url.getPort() != -1) && (url.getPort() != 443)) || url.getUserInfo() != null || url.getRef() != null) {
            throw new IOException("URL");
        }
        if (config != null && (!url.getHost().equals(configured.getHost()) || url.getPort() != configured.getPort())) {
            throw new IOException("URL");
        }
        if (!url.getPath().startsWith(configured.getPath())) throw new IOException("URL");
    }

    /**
     * Passes `path` through `MapStore.safeFile` and discards the result, so it serves only as a
     * check before the URL `base + path` is built. `path` is therefore relative to the base, e.g.
     * `catalog.json` after a base ending in a slash.
     */
    private URL endpoint(String path) throws Exception {
        MapStore.safeFile(root, path);
        URL url = new URL(base + path);
        validateUrl(url);
        return url;
    }

    /**
     * Binds to the active network when there is one. Redirects are disabled, so a 3xx surfaces in
     * callers as `HTTP_3xx` instead of being followed. Hosts under one fixed storage domain also
     * get a pinned API version header.
     */
    private HttpURLConnection open(URL url) throws Exception {
        validateUrl(url);
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        HttpURLConnection value = (HttpURLConnection) (network == null ? url.openConnection() : network.openConnection(url));
        value.setConnectTimeout(15000);
        value.setReadTimeout(15000);
        value.setInstanceFollowRedirects(false);
        if (url.getHost().endsWith(".blob.core.windows.net")) value.setRequestProperty("x-ms-version", "2023-11-03");
        return value;
    }

    /**
     * Only status 200 is accepted; any other status throws `HTTP_<code>`. The connection is
     * disconnected in every case, and the body is capped by `MAX_CATALOG_BYTES`.
     */
    private byte[] fetch(String path) throws Exception {
        HttpURLConnection value = open(endpoint(path));
        try {
            if (value.getResponseCode() != 200) throw new IOException("HTTP_" + value.getResponseCode());
            return readBounded(value.getInputStream(), MAX_CATALOG_BYTES);
        } finally {
            value.disconnect();
        }
    }

    /**
     * Falls back to `airport-scene-v2` when the config has no `rendererContracts` object or no
     * entry for this airport.
     */
    private String expectedContract(String airport) {
        JSONObject contracts = config.optJSONObject("rendererContracts");
        return contracts == null ? "airport-scene-v2" : contracts.optString(airport, "airport-scene-v2");
    }

    /**
     * `store.verify` checks the signature and yields the parsed catalog. The catalog is then
     * rejected unless `catalogVersion` is 1 and every entry's `rendererContract` matches the
     * expected one, so a single mismatched airport fails the whole catalog as `INCOMPATIBLE`.
     */
    private JSONObject checkedCatalog(byte[] bytes) throws Exception {
        JSONObject catalog = store.verify(bytes);
        if (catalog.getInt("catalogVersion") != 1) throw new IOException("CATALOG");
        JSONArray entries = catalog.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            if (!expectedContract(entries.getJSONObject(index).getString("airport"))
                    .equals(entries.getJSONObject(index).getString("rendererContract"))) {
                throw new IOException("INCOMPATIBLE");
            }
        }
        return catalog;
    }

    private JSONObject catalogValue() throws Exception { return catalogValue(false); }

    /**
     * When offline, the cached copy is used unless a fresh catalog is required or no cache exists,
     * which throws `OFFLINE`. When online, the download is verified before it is written
     * atomically, so the cache holds only bytes that passed `checkedCatalog`. Only `IOException`s
     * fall back to the cache, which is verified again.
     */
    private JSONObject catalogValue(boolean requireFresh) throws Exception {
        File cached = new File(root, "catalog.json");
        if (!networkInfo().getBoolean("online")) {
            if (requireFresh || !cached.isFile()) throw new IOException("OFFLINE");
            return checkedCatalog(Files.readAllBytes(cached.toPath()));
        }
        try {
            byte[] bytes = fetch("catalog.json");
            JSONObject catalog = checkedCatalog(bytes);
            MapStore.atomicWrite(cached, bytes);
            return catalog;
        } catch (IOException exception) {
            if (requireFresh || !cached.isFile()) throw exception;
            // Fall back to the last cached catalog, verified again.
            return checkedCatalog(Files.readAllBytes(cached.toPath()));
        }
    }

    @PluginMethod public void catalog(PluginCall call) {
        // `requireFresh` defaults to false, so a normal catalog request may be served from the
        // cache.
        execute(call, () -> catalogValue(Boolean.TRUE.equals(call.getBoolean("requireFresh", false))));
    }

    /**
     * `online` needs both internet and validated capabilities on the active network. `metered` is
     * read separately from the connectivity manager, so it can be true even while `online` is
     * false.
     */
    private JSONObject networkInfo() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        boolean online = capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return new JSONObject().put("online", online).put("metered", manager != null && manager.isActiveNetworkMetered());
    }

    /**
     * If the activity is finishing, this resolves false without a dialog. `answered` ensures one
     * resolve: a button press is followed by a dismiss, and only the first `confirm` counts.
     * Dismissing without a button, for example with the back key, resolves false. The dismiss
     * listener clears `trackingDialog` only if it still refers to this dialog.
     */
    @PluginMethod public void confirmLocationTracking(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (getActivity().isFinishing() || getActivity().isDestroyed()) {
                call.resolve(new JSObject().put("confirmed", false));
                return;
            }
            if (trackingDialog != null) {
                call.reject("正在確認定位，請稍候。", "BUSY");
                return;
            }
            AtomicBoolean answered = new AtomicBoolean();
            Consumer<Boolean> confirm = confirmed -> {
                if (answered.compareAndSet(false, true))
                    call.resolve(new JSObject().put("confirmed", confirmed));
            };
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("是否要追蹤目前位置？")
                    .setMessage("開啟後會在地圖顯示您的位置，並持續更新附近站點。切換頁面、切到其他 App 或鎖屏仍會定位；您可從系統通知或設定停止，從多工畫面滑除 App 也會停止。")
                    .setNegativeButton("暫時不要", (target, which) -> confirm.accept(false))
                    .setPositiveButton("開始追蹤", (target, which) -> confirm.accept(true))
                    .create();
            trackingDialog = dialog;
            dialog.setOnDismissListener(ignored -> {
                if (trackingDialog == dialog) trackingDialog = null;
                confirm.accept(false);
            });
            dialog.show();
        });
    }

    /**
     * Same flow as `confirmLocationTracking` with rail-guidance wording; the shared
     * `trackingDialog` field keeps the two consent dialogs from showing at once.
     */
    @PluginMethod public void confirmRailGuidanceTracking(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (getActivity().isFinishing() || getActivity().isDestroyed()) {
                call.resolve(new JSObject().put("confirmed", false));
                return;
            }
            if (trackingDialog != null) {
                call.reject("正在確認定位，請稍候。", "BUSY");
                return;
            }
            AtomicBoolean answered = new AtomicBoolean();
            Consumer<Boolean> confirm = confirmed -> {
                if (answered.compareAndSet(false, true))
                    call.resolve(new JSObject().put("confirmed", confirmed));
            };
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("用定位輔助乘車引導？")
                    .setMessage("啟用後在 App 內持續更新位置，比對所選路線與下一站；需精確位置。切換頁面、切到其他 App 或鎖屏仍會定位，您可從系統通知或設定停止；結束 App 也會停止。持續定位不會自動上傳；混合交通規劃另經確認才傳送當次起終點；尚未上車且班次已過時，最多自動調整三次路線，不傳送定位軌跡。可靠定位可推估乘車階段，訊號不足時保留手動確認。")
                    .setNegativeButton("先用手動", (target, which) -> confirm.accept(false))
                    .setPositiveButton("使用定位", (target, which) -> confirm.accept(true))
                    .create();
            trackingDialog = dialog;
            dialog.setOnDismissListener(ignored -> {
                if (trackingDialog == dialog) trackingDialog = null;
                confirm.accept(false);
            });
            dialog.show();
        });
    }

    @PluginMethod public void connectionInfo(PluginCall call) { execute(call, () -> networkInfo()); }

    /**
     * Reports the four fixed airport codes, each with its store status and audio status, together
     * with the vehicle package state, usable bytes under the storage root, and the network state.
     */
    @PluginMethod public void list(PluginCall call) {
        execute(call, () -> {
            JSONArray airports = new JSONArray();
            for (String airport : new String[]{"RCTP", "RCSS", "RCKH", "RCMQ"}) {
                airports.put(store.inspect(airport).put("audioAssets", audioStore.status(airport)));
            }
            return new JSONObject().put("airports", airports).put("vehicleAssets", vehicleState())
                    .put("availableBytes", root.getUsableSpace()).put("connection", networkInfo());
        });
    }

    /**
     * `compatible` is true only when the config declares `vehicleAssets`, the stored package is
     * ready, and the package versions match. For example, a ready version "3" against a configured
     * "4" gives false, which makes `install` reinstall the vehicle package.
     */
    private JSONObject vehicleState() throws Exception {
        JSONObject state = store.inspect("VEHICLES");
        JSONObject expected = config.optJSONObject("vehicleAssets");
        return state.put("compatible", expected != null && "ready".equals(state.optString("status")) &&
                expected.optString("packageVersion").equals(state.optString("packageVersion")));
    }

    /**
     * An absent airport is passed to the store as an empty string; `vehicleAssetsReady` reflects
     * the shared vehicle package, not this airport.
     */
    @PluginMethod public void inspect(PluginCall call) {
        execute(call, () -> store.inspect(call.getString("airport", ""))
                .put("vehicleAssetsReady", vehicleState().getBoolean("compatible"))
                .put("audioAssets", audioStore.status(call.getString("airport", ""))));
    }

    @PluginMethod public void vehicleAssets(PluginCall call) { execute(call, this::vehicleState); }

    @PluginMethod public void audioAssets(PluginCall call) {
        execute(call, () -> audioStore.status(call.getString("airport", "")));
    }

    @PluginMethod public void audioResourceUrl(PluginCall call) {
        execute(call, () -> new JSONObject().put("uri",
                Uri.fromFile(audioStore.resource(call.getString("airport", ""),
                        call.getString("id", ""))).toString()));
    }

    @PluginMethod public void resourceUrl(PluginCall call) {
        execute(call, () -> new JSONObject().put("uri", Uri.fromFile(
                store.resource(call.getString("airport", ""), call.getString("path", ""))).toString()));
    }

    /**
     * After the airport's map and audio are removed, the shared vehicle package is kept if any of
     * the four airports still has stored or staged bytes. Removing RCTP while RCSS still has
     * stored bytes leaves the vehicle package in place; removing the last one deletes it.
     */
    @PluginMethod public void remove(PluginCall call) {
        execute(call, () -> {
            store.remove(call.getString("airport", ""));
            audioStore.remove(call.getString("airport", ""));
            boolean anotherVehicleCopyNeeded = false;
            for (String airport : new String[]{"RCTP", "RCSS", "RCKH", "RCMQ"}) {
                JSONObject status = store.inspect(airport);
                if (status.optLong("storedBytes") > 0L || status.optLong("stagedBytes") > 0L) {
                    anotherVehicleCopyNeeded = true;
                    break;
                }
            }
            if (!anotherVehicleCopyNeeded) store.remove("VEHICLES");
            return new JSONObject();
        });
    }

    @PluginMethod public void markOpened(PluginCall call) {
        execute(call, () -> {
            store.markOpened(call.getString("airport", ""));
            audioStore.opened(call.getString("airport", ""));
            // The vehicle package is marked opened only when it matches the configured version.
            if (vehicleState().getBoolean("compatible")) store.markOpened("VEHICLES");
            return new JSONObject();
        });
    }
    @PluginMethod public void rollback(PluginCall call) { execute(call, () -> store.rollback(call.getString("airport", ""))); }

    /**
     * Runs directly on the calling thread, not on the busy worker, so it can interrupt an install.
     * Disconnecting the connection unblocks a blocked read. The flag is set even when nothing is
     * installing; the next `install` clears it.
     */
    @PluginMethod public void cancel(PluginCall call) {
        cancelled.set(true);
        HttpURLConnection value = connection;
        if (value != null) value.disconnect();
        call.resolve();
    }

    /**
     * The airport code is validated through `MapStore.airport` before the UI thread writes a site
     * link with that code to the clipboard.
     */
    @PluginMethod public void copyAirportLink(PluginCall call) {
        String airport = call.getString("airport", "");
        try { MapStore.airport(airport); }
        catch (Exception ignored) { call.reject("不支援的機場。", "AIRPORT"); return; }
        getActivity().runOnUiThread(() -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) { call.reject("無法使用剪貼簿。", "CLIPBOARD"); return; }
            clipboard.setPrimaryClip(ClipData.newPlainText("台灣機場通",
                    "https://www.app-site.example/?airport=" + airport));
            call.resolve();
        });
    }

    /**
     * Validates the airport, then on the UI thread builds the source rectangle in window
     * coordinates from the web view's position and size, trims it to the area outside the system
     * bars, cutout and keyboard, and scales the copy so its longer side is at most 2048 pixels.
     * `PixelCopy` reports back on the main looper; on success the worker adds the watermark,
     * prunes old share files and writes a PNG, and the bitmap is recycled on every path.
     */
    @PluginMethod public void captureScene(PluginCall call) {
        String airport = call.getString("airport", "");
        try { MapStore.airport(airport); }
        catch (Exception ignored) { call.reject("不支援的機場。", "AIRPORT"); return; }
        getActivity().runOnUiThread(() -> {
            View webView = getBridge().getWebView();
            int bitmapWidth = webView.getWidth(), bitmapHeight = webView.getHeight();
            if (bitmapWidth < 1 || bitmapHeight < 1 || !webView.isAttachedToWindow() || getActivity().isFinishing()) {
                call.reject("畫面尚未就緒，請稍後再試。", "CAPTURE_NOT_READY");
                return;
            }
            int[] webViewLocation = new int[2];
            webView.getLocationInWindow(webViewLocation);
            Rect source = new Rect(webViewLocation[0], webViewLocation[1],
                    webViewLocation[0] + bitmapWidth, webViewLocation[1] + bitmapHeight);
            View root = getActivity().getWindow().getDecorView();
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
            if (insets != null) {
                // Clip the capture to the area not covered by system bars, cutouts or the keyboard.
                Insets safe = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout());
                // Left and top move inward by the insets; right and bottom are measured from the
                // decor view's size. The bottom uses the larger of the bar and keyboard insets.
                source.left = Math.max(source.left, safe.left);
                source.top = Math.max(source.top, safe.top);
                Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
                int bottomInset = Math.max(safe.bottom, keyboard.bottom);
                source.right = Math.min(source.right, root.getWidth() - safe.right);
                source.bottom = Math.min(source.bottom, root.getHeight() - bottomInset);
            }
            if (source.width() < 1 || source.height() < 1) {
                call.reject("畫面尚未就緒，請稍後再試。", "CAPTURE_NOT_READY");
                return;
            }
            // The bitmap size sets the output scale. A 1080×2400 source gives scale 2048/2400 ≈
            // 0.853 and a 922×2048 bitmap, while anything up to 2048 on its longer side stays at
            // scale 1.
            float scale = Math.min(1f, 2048f / Math.max(source.width(), source.height()));
            Bitmap capture = Bitmap.createBitmap(Math.max(1, Math.round(source.width() * scale)),
                    Math.max(1, Math.round(source.height() * scale)), Bitmap.Config.ARGB_8888);
            try {
                PixelCopy.request(getActivity().getWindow(), source, capture, result -> {
                    if (result != PixelCopy.SUCCESS) {
                        capture.recycle();
                        call.reject("無法擷取畫面，請稍後再試。", "CAPTURE_FAILED");
                        return;
                    }
                    worker.execute(() -> {
                        try {
                            drawShareWatermark(capture);
                            File directory = new File(getContext().getCacheDir(), "airport-shares");
                            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("STORAGE");
                            // Files in the share directory last modified more than 24 hours ago
                            // are deleted before each new capture is written.
                            File[] previous = directory.listFiles();
                            long expiredBefore = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
                            if (previous != null) for (File old : previous)
                                if (old.isFile() && old.lastModified() < expiredBefore) old.delete();
                            // A random UUID in the name keeps repeated captures of the same
                            // airport from overwriting each other.
                            File output = new File(directory, "airport-" + airport + "-" +
                                    UUID.randomUUID() + ".png");
                            try (OutputStream stream = new FileOutputStream(output)) {
                                if (!capture.compress(Bitmap.CompressFormat.PNG, 100, stream))
                                    throw new IOException("CAPTURE_WRITE");
                            }
                            call.resolve(new JSObject().put("uri", Uri.fromFile(output).toString()));
                        } catch (Exception ignored) {
                            call.reject("無法儲存分享圖片。", "CAPTURE_WRITE");
                        } finally {
                            capture.recycle();
                        }
                    });
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception exception) {
                capture.recycle();
                call.reject("無法擷取畫面，請稍後再試。", "CAPTURE_FAILED");
            }
        });
    }

    /**
     * The logo's width is the smaller of 28% of the image width and 38% of the short edge, its
     * height follows the drawable's intrinsic aspect ratio, and it sits in the bottom-right corner
     * with a margin of 4% of the short edge. For a 922×2048 capture: margin round(36.88) = 37,
     * width min(258.16, 350.36) → 258, right edge 885, bottom edge 2011. `mutate` keeps the alpha
     * change off other users of the same drawable.
     */
    private void drawShareWatermark(Bitmap picture) throws IOException {
        Drawable logo = getContext().getDrawable(R.drawable.ic_share_watermark);
        if (logo == null) throw new IOException("WATERMARK_UNAVAILABLE");
        Drawable watermark = logo.mutate();
        int width = picture.getWidth(), height = picture.getHeight();
        float shortEdge = Math.min(width, height);
        int margin = Math.max(1, Math.round(shortEdge * 0.04f));
        float aspectRatio = (float) watermark.getIntrinsicHeight() / watermark.getIntrinsicWidth();
        int watermarkWidth = Math.max(1, Math.round(Math.min(width * 0.28f, shortEdge * 0.38f)));
        int watermarkHeight = Math.max(1, Math.round(watermarkWidth * aspectRatio));
        int right = width - margin, bottom = height - margin;
        watermark.setBounds(right - watermarkWidth, bottom - watermarkHeight, right, bottom);
        // Draw the watermark at 70% opacity.
        watermark.setAlpha(Math.round(255 * 0.7f));
        watermark.draw(new Canvas(picture));
    }

    /**
     * Emits a `progress` event; the phases used are `downloading`, `retrying`, `verifying` and
     * `ready`, with byte counts of 0 where no total applies.
     */
    private void progress(String airport, String phase, long received, long total) throws Exception {
        notifyListeners("progress", new JSObject().put("airport", airport).put("phase", phase)
                .put("receivedBytes", received).put("totalBytes", total));
    }

    /**
     * `CONFIG` and `BUSY` are checked on the calling thread before queuing, and the worker task
     * clears `installing` and `connection` in its finally block whether it succeeds or fails.
     * Order inside the task: validate inputs, check the network, find the catalog entry, prepare
     * audio, install vehicles if needed, install the airport package unless the same version is
     * ready, then activate audio.
     */
    @PluginMethod public void install(PluginCall call) {
        if (store == null) {
            call.reject("下載管理無法載入。", "CONFIG");
            return;
        }
        if (installing) {
            call.reject("另一個地圖仍在處理中。", "BUSY");
            return;
        }
        installing = true;
        cancelled.set(false);
        execute(call, () -> {
            try {
                String airport = call.getString("airport", "");
                String version = call.getString("packageVersion", "");
                MapStore.airport(airport); MapStore.version(version);
                boolean allowMetered = Boolean.TRUE.equals(call.getBoolean("allowMetered", false));
                checkDownloadNetwork(allowMetered);
                // When several entries match the airport and version, the last one wins.
                JSONArray entries = catalogValue().getJSONArray("entries");
                JSONObject match = null;
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject candidate = entries.getJSONObject(index);
                    if (candidate.getString("airport").equals(airport) && candidate.getString("packageVersion").equals(version)) match = candidate;
                }
                if (match == null) throw new IOException("VERSION");
                // Audio is prepared before the map packages are installed and
                // activated only after they succeed.
                JSONObject audio = audioStore.prepare(airport, new AudioStore.Transport() {
                    @Override public byte[] catalog(String airportId) throws Exception {
                        return audioCatalog(airportId, allowMetered); }
                    @Override public void download(String path, File output, long bytes, String airportId) throws Exception {
                        for (int attempt = 0; ; attempt++) {
                            try { downloadAudio(path, output, bytes, airportId, allowMetered); return; }
                            catch (IOException exception) {
                                if (cancelled.get()) throw new IOException("CANCELLED");
                                if (attempt >= 2 || !transientDownloadError(exception)) throw exception;
                                MapPackagesPlugin.this.progress(airportId, "retrying", 0L, 0L);
                                for (int step = 0; step < (attempt + 1) * 10; step++) {
                                    if (cancelled.get()) throw new IOException("CANCELLED");
                                    Thread.sleep(100L);
                                }
                            }
                        }
                    }
                    @Override public void progress(String airportId, long received, long total) throws Exception {
                        MapPackagesPlugin.this.progress(airportId, "downloading", received, total); }
                });
                JSONObject vehicleEntry = config.optJSONObject("vehicleAssets");
                if (vehicleEntry == null) throw new IOException("INCOMPATIBLE");
                // The shared vehicle package must be current before the airport package, since the
                // result reports `vehicleAssetsReady` as true.
                if (!vehicleState().getBoolean("compatible")) installEntry(vehicleEntry, "VEHICLES", allowMetered);
                JSONObject installedState = store.inspect(airport);
                // A ready package of the requested version is reused, so repeating the install
                // only refreshes audio and vehicles.
                boolean reusableMap = "ready".equals(installedState.optString("status")) &&
                        version.equals(installedState.optString("packageVersion"));
                if (!reusableMap) installEntry(match, airport, allowMetered);
                // Checked again before audio is activated, so a cancel that arrives after the last
                // download leaves the prepared audio inactive.
                if (cancelled.get()) throw new IOException("CANCELLED");
                audioStore.activate(airport, audio);
                return store.inspect(airport).put("vehicleAssetsReady", true)
                        .put("audioAssets", audioStore.status(airport));
            } finally {
                installing = false; connection = null;
            }
        });
    }

    /**
     * Uses `apiBaseUrl`, not the map base. Only a catalog query for the four airport codes or a
     * file named by 64 hex characters passes the pattern. Because the path starts with a slash,
     * `new URL(base, path)` replaces the base's path. The read timeout is 30 s, twice the map
     * downloads' 15 s.
     */
    private HttpURLConnection openAudio(String path) throws Exception {
        URL base = new URL(config.getString("apiBaseUrl"));
        if (!"https".equals(base.getProtocol()) || base.getHost() == null || base.getUserInfo() != null
                || base.getRef() != null || (base.getPort() != -1 && base.getPort() != 443))
            throw new IOException("URL");
        if (!path.matches("/api/app-audio/(catalog\\?airport=(RCTP|RCSS|RCKH|RCMQ)|files/[a-f0-9]{64})"))
            throw new IOException("URL");
        URL target = new URL(base, path);
        ConnectivityManager manager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        HttpURLConnection value = (HttpURLConnection) (network == null ?
                target.openConnection() : network.openConnection(target));
        value.setConnectTimeout(15000); value.setReadTimeout(30000);
        value.setInstanceFollowRedirects(false);
        return value;
    }

    /**
     * Offline is reported before metered, so with no validated network the error is `OFFLINE`
     * whatever `allowMetered` says.
     */
    private void checkDownloadNetwork(boolean allowMetered) throws Exception {
        JSONObject network = networkInfo();
        if (!network.getBoolean("online")) throw new IOException("OFFLINE");
        if (network.getBoolean("metered") && !allowMetered) throw new IOException("METERED_PAUSED");
    }

    /**
     * The audio catalog may be up to 8 MiB. The connection is published in the field so `cancel`
     * can disconnect it, and it is cleared in finally.
     */
    private byte[] audioCatalog(String airport, boolean allowMetered) throws Exception {
        checkDownloadNetwork(allowMetered);
        if (cancelled.get()) throw new IOException("CANCELLED");
        HttpURLConnection value = openAudio("/api/app-audio/catalog?airport=" + airport);
        connection = value;
        try {
            int status = value.getResponseCode();
            if (status != 200) throw new IOException("HTTP_" + status);
            return readBounded(value.getInputStream(), 8 * 1024 * 1024);
        } finally { connection = null; value.disconnect(); }
    }

    /**
     * Unlike archive downloads there is no resume: `output` is rewritten from the start each
     * attempt. Receiving more than `expectedBytes` throws `SIZE_LIMIT`, and ending short throws
     * `DOWNLOAD_INCOMPLETE`, which the transport's retry loop treats as transient. The network is
     * rechecked at most every 200 ms, but no progress event is sent from here.
     */
    private void downloadAudio(String path, File output, long expectedBytes,
                               String airport, boolean allowMetered) throws Exception {
        checkDownloadNetwork(allowMetered);
        if (cancelled.get()) throw new IOException("CANCELLED");
        HttpURLConnection value = openAudio(path);
        connection = value;
        try {
            int status = value.getResponseCode();
            if (status != 200) throw new IOException("HTTP_" + status);
            long copied = 0, lastProgress = 0;
            try (InputStream input = new BufferedInputStream(value.getInputStream());
                 OutputStream stream = new BufferedOutputStream(
                         new FileOutputStream(output))) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new IOException("CANCELLED");
                    copied += count;
                    if (copied > expectedBytes) throw new IOException("SIZE_LIMIT");
                    stream.write(buffer, 0, count);
                    long now = System.currentTimeMillis();
                    if (now - lastProgress > 200) {
                        checkDownloadNetwork(allowMetered);
                        lastProgress = now;
                    }
                }
            }
            if (copied != expectedBytes) throw new IOException("DOWNLOAD_INCOMPLETE");
        } finally { connection = null; value.disconnect(); }
    }

    /**
     * The manifest is written into the staging directory and must match the catalog's
     * `manifestSha256` before its signature and contents are checked; the vehicle package must
     * also carry the catalog's `engineRevision`. The archive must be between 1 byte and 256 MiB,
     * and the free space must cover the rest of the download plus the installed size plus a 128
     * MiB reserve. The archive is then downloaded with retries unless a complete, matching part
     * file already exists, and `store.install` finishes the install.
     */
    private void installEntry(JSONObject entry, String airport, boolean allowMetered) throws Exception {
        if (cancelled.get()) throw new IOException("CANCELLED");
        String version = entry.getString("packageVersion");
        byte[] manifestBytes = fetch(entry.getString("manifestPath"));
        File staging = store.staging(airport, version);
        File manifestFile = new File(staging, "manifest.json");
        Files.write(manifestFile.toPath(), manifestBytes);
        if (!MapStore.hash(manifestFile).equals(entry.getString("manifestSha256"))) throw new SecurityException("HASH");
        JSONObject manifest = store.verify(manifestBytes);
        store.validateManifest(manifest, airport, version);
        if ("VEHICLES".equals(airport) && !entry.getString("engineRevision").equals(manifest.getString("engineRevision"))) {
            throw new IOException("INCOMPATIBLE");
        }
        JSONObject archive = manifest.getJSONObject("archive");
        long expectedBytes = archive.getLong("bytes");
        // Archives above 256 MiB are refused.
        if (expectedBytes < 1 || expectedBytes > 256L * 1024 * 1024) throw new IOException("SIZE_LIMIT");
        File part = new File(staging, "archive.part");
        // Bytes already in the part file from an earlier attempt count as downloaded. Example: 200
        // MiB expected, 50 MiB present and `installedBytes` of 400 MiB need 150 + 400 + 128 = 678
        // MiB free.
        long alreadyDownloaded = part.isFile() ? part.length() : 0;
        long additionalArchiveBytes = Math.max(0, expectedBytes - alreadyDownloaded);
        // Require 128 MiB of free space beyond the remaining download and the installed size.
        long reserve = 128L * 1024 * 1024;
        if (root.getUsableSpace() < additionalArchiveBytes + manifest.getLong("installedBytes") + reserve)
            throw new IOException("SPACE");
        progress(airport, "downloading", alreadyDownloaded, expectedBytes);
        // A part file of the right length whose hash matches the manifest skips the network
        // entirely; otherwise `download` resumes or restarts it.
        if (!part.isFile() || part.length() != expectedBytes ||
                !MapStore.hash(part).equals(archive.getString("sha256"))) {
            // Attempt 0 failing waits 10×100 ms, attempt 1 waits 20×100 ms, and attempt 2
            // rethrows, so there are at most three tries.
            for (int attempt = 0; ; attempt++) {
                try {
                    checkDownloadNetwork(allowMetered);
                    download(archive.getString("path"), part, expectedBytes, airport, allowMetered);
                    break;
                } catch (IOException exception) {
                    if (cancelled.get()) throw new IOException("CANCELLED");
                    if (attempt >= 2 || !transientDownloadError(exception)) throw exception;
                    // Wait longer after each failed attempt, stopping early on cancel.
                    progress(airport, "retrying", part.isFile() ? part.length() : 0, expectedBytes);
                    for (int step = 0; step < (attempt + 1) * 10; step++) {
                        if (cancelled.get()) throw new IOException("CANCELLED");
                        Thread.sleep(100);
                    }
                }
            }
        }
        if (cancelled.get()) throw new IOException("CANCELLED");
        // Progress reports the full size before and after `store.install`, so the web layer sees
        // 100% through verification.
        progress(airport, "verifying", expectedBytes, expectedBytes);
        store.install(part, manifestBytes, airport, version);
        progress(airport, "ready", expectedBytes, expectedBytes);
    }

    /**
     * Retries timeouts, socket errors, early end of stream, short downloads, and HTTP 408, 429 and
     * any 5xx. For example, `HTTP_503` is retried but `HTTP_404`, `SIZE_LIMIT` and `RANGE` are
     * not.
     */
    private static boolean transientDownloadError(IOException exception) {
        String code = exception.getMessage() == null ? "" : exception.getMessage();
        return exception instanceof SocketTimeoutException ||
                exception instanceof SocketException ||
                exception instanceof EOFException ||
                code.equals("DOWNLOAD_INCOMPLETE") ||
                code.matches("HTTP_(408|429|5[0-9][0-9])");
    }

    /**
     * The ETag saved in `resume.json` beside the part file allows a `Range` request guarded by
     * `If-Range`. A 412 or 416 reply discards both files and starts over. A 206 reply is accepted
     * only with the same ETag and the exact expected `Content-Range`; a 200 reply restarts from
     * zero and truncates the file. Any exception during cancellation becomes `CANCELLED`.
     */
    private void download(String path, File output, long expectedBytes, String airport, boolean allowMetered) throws Exception {
        File resumeFile = new File(output.getParentFile(), "resume.json");
        String etag = "";
        if (resumeFile.isFile()) {
            try { etag = new JSONObject(new String(Files.readAllBytes(resumeFile.toPath()), StandardCharsets.UTF_8)).optString("etag"); }
            catch (Exception ignored) { etag = ""; }
        }
        long offset = output.isFile() ? output.length() : 0;
        // Resume only for a partial file (not empty, not complete) and a strong ETag: one that
        // starts with a quote and has no weak `W/` prefix.
        boolean resume = offset > 0 && offset < expectedBytes && etag.startsWith("\"") && !etag.startsWith("W/");
        HttpURLConnection value = open(endpoint(path));
        connection = value;
        try {
            if (resume) {
                value.setRequestProperty("Range", "bytes=" + offset + "-");
                value.setRequestProperty("If-Range", etag);
            }
            int status = value.getResponseCode();
            // Both files are deleted before the recursive call, so it sees offset 0 and an empty
            // ETag and cannot resume again, limiting the recursion to one level.
            if (resume && (status == 412 || status == 416)) {
                value.disconnect();
                Files.deleteIfExists(resumeFile.toPath());
                Files.deleteIfExists(output.toPath());
                download(path, output, expectedBytes, airport, allowMetered);
                return;
            }
            if (status != 200 && status != 206) throw new IOException("HTTP_" + status);
            // For offset 1000 and 5000 expected bytes, the only accepted header is `bytes
            // 1000-4999/5000`. Any other 206 throws `RANGE`, because appending mismatched bytes
            // would corrupt the part file.
            boolean range = resume && status == 206 && etag.equals(value.getHeaderField("ETag")) &&
                    ("bytes " + offset + "-" + (expectedBytes - 1) + "/" + expectedBytes).equals(value.getHeaderField("Content-Range"));
            if (status == 206 && !range) throw new IOException("RANGE");
            if (!range) offset = 0;
            String responseEtag = value.getHeaderField("ETag");
            // The response ETag is saved before the body is read, so an interrupted transfer can
            // resume from whatever was written.
            Files.write(resumeFile.toPath(), new JSONObject().put("etag", responseEtag == null ? "" : responseEtag)
                    .toString().getBytes(StandardCharsets.UTF_8));
            long lastProgress = 0;
            try (InputStream input = new BufferedInputStream(value.getInputStream());
                 OutputStream stream = new BufferedOutputStream(new FileOutputStream(output, range))) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (cancelled.get()) throw new IOException("CANCELLED");
                    offset += count;
                    if (offset > expectedBytes) throw new IOException("SIZE_LIMIT");
                    stream.write(buffer, 0, count);
                    long now = System.currentTimeMillis();
                    // At most about every 200 ms the network is rechecked, so a switch to a
                    // metered network without permission aborts with `METERED_PAUSED`, and
                    // progress is sent.
                    if (now - lastProgress > 200) {
                        checkDownloadNetwork(allowMetered);
                        progress(airport, "downloading", offset, expectedBytes);
                        lastProgress = now;
                    }
                }
            }
            if (offset != expectedBytes) {
                throw new IOException("DOWNLOAD_INCOMPLETE");
            }
        } catch (Exception exception) {
            if (cancelled.get()) throw new IOException("CANCELLED");
            throw exception;
        } finally { connection = null; value.disconnect(); }
    }

    /**
     * The link must be at most 2400 characters, https, without user info, and on port 443 or none;
     * the host is compared in lowercase. The mapping host allows only its directions and search
     * paths, with `api=1`, a fixed set of query names, `dir_action` limited to navigate, and a
     * non-blank destination or query. Three other hosts each allow one exact page without a query,
     * and all remaining hosts must be on the fixed list.
     */
    @PluginMethod public void openTransportLink(PluginCall call) {
        String link = call.getString("url", "");
        try {
            if (link.length() > 2400) throw new SecurityException();
            URI uri = new URI(link);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null ||
                    (uri.getPort() != -1 && uri.getPort() != 443)) throw new SecurityException();
            String host = uri.getHost();
            if (host == null) throw new SecurityException();
            host = host.toLowerCase(Locale.ROOT);
            // Hosts allowed for external transport links.
            List<String> allowed = Arrays.asList("www.taoyuan-airport.com", "web.taoyuan-airport.com",
                    "www.tymetro.com.tw", "www.tsa.gov.tw", "web.metro.taipei",
                    "www.kia.gov.tw", "www.krtc.com.tw", "www.tca.gov.tw", "citybus.taichung.gov.tw");
            if ("www.google.com".equals(host)) {
                Uri direction = Uri.parse(link);
                String directionPath = direction.getPath();
                if (!("/maps/dir/".equals(directionPath) || "/maps/search/".equals(directionPath)) ||
                        !"1".equals(direction.getQueryParameter("api"))) throw new SecurityException();
                for (String name : direction.getQueryParameterNames()) {
                    if (!Arrays.asList("api", "query", "origin", "destination", "travelmode", "dir_action").contains(name))
                        throw new SecurityException();
                }
                if (direction.getQueryParameter("dir_action") != null &&
                        !"navigate".equals(direction.getQueryParameter("dir_action"))) throw new SecurityException();
                if ("/maps/dir/".equals(directionPath) &&
                        (direction.getQueryParameter("destination") == null || direction.getQueryParameter("destination").trim().isEmpty()))
                    throw new SecurityException();
                if ("/maps/search/".equals(directionPath) &&
                        (direction.getQueryParameter("query") == null || direction.getQueryParameter("query").trim().isEmpty()))
                    throw new SecurityException();
            } else if ("maps.google.com".equals(host) || "policies.google.com".equals(host) ||
                    "developers.google.com".equals(host)) {
                String path = uri.getPath();
                // Only these exact pages are allowed, and without a query.
                if (!(("maps.google.com".equals(host) && "/help/terms_maps/".equals(path)) ||
                        ("policies.google.com".equals(host) && "/privacy".equals(path)) ||
                        ("developers.google.com".equals(host) &&
                                "/maps/documentation/android-sdk/play-data-disclosure".equals(path))) ||
                        uri.getRawQuery() != null) throw new SecurityException();
            } else if (!allowed.contains(host)) {
                throw new SecurityException();
            }
            // `CATEGORY_BROWSABLE` limits the intent to activities that accept links opened from a
            // browser.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (SecurityException | URISyntaxException exception) {
            call.reject("不支援的交通連結。");
        } catch (Exception exception) { call.reject("無法開啟外部資訊。"); }
    }

    /**
     * Accepts only https links to the app's own site host on port 443 or none and without user
     * info; the scheme and host comparisons are case-sensitive.
     */
    @PluginMethod public void openExternal(PluginCall call) {
        String url = call.getString("url", "");
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !"www.app-site.example".equals(uri.getHost()) ||
                (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) {
            call.reject("不支援的連結。");
            return;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            call.resolve();
        } catch (Exception exception) { call.reject("無法開啟瀏覽器。"); }
    }

    /**
     * `shutdownNow` interrupts the worker, so a retry wait ends with an `InterruptedException`,
     * and no queued task starts afterwards. Both dialog kinds are dismissed without resolving any
     * pending call.
     */
    @Override protected void handleOnDestroy() {
        worker.shutdownNow();
        closeEntryLoading();
        if (trackingDialog != null) {
            trackingDialog.dismiss();
            trackingDialog = null;
        }
        super.handleOnDestroy();
    }

    /**
     * Leaving the foreground cancels the entry dialog, emitting its cancel event if a token is
     * set, and stops a running install the same way `cancel` does. When no install runs, the flag
     * is left unchanged.
     */
    @Override protected void handleOnPause() {
        cancelEntryLoading();
        if (installing) {
            cancelled.set(true);
            HttpURLConnection value = connection;
            if (value != null) value.disconnect();
        }
        super.handleOnPause();
    }
}
