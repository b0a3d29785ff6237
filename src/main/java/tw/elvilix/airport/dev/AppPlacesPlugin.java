/*
 * Exposes a Capacitor plugin with three calls: available reports whether a platform geocoder
 * exists, confirmJourneyPlanning shows a consent dialog on the UI thread and resolves approved
 * true or false, and search turns a text query into at most six places inside a fixed coordinate
 * box. The lifecycle hooks maintain the foreground flag that both interactive calls check first,
 * and destroy also dismisses any open dialog and stops the worker. Each call can be settled from
 * more than one path, so a per-call AtomicBoolean lets only the first resolve or reject take
 * effect.
 */
package tw.elvilix.airport.dev;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

@CapacitorPlugin(name = "AppPlaces")
public class AppPlacesPlugin extends Plugin {
    /**
     * Volatile because search reads it from the geocoder callback or worker thread as well as the
     * calling thread, while the lifecycle hooks write it.
     */
    private volatile boolean foreground = true;
    /**
     * Non-null exactly while a consent dialog is open; it is set and cleared inside UI-thread code
     * and acts as the one-dialog-at-a-time lock.
     */
    private AlertDialog planningDialog;
    /**
     * One thread with a one-slot queue: with a lookup running and one queued, a further execute
     * throws RejectedExecutionException, as it also does after shutdownNow, and search turns that
     * into a service error.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(
        1, 1,
        0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(1)
    );
    private final Handler main = new Handler(Looper.getMainLooper());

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
        foreground = false;
        // Dismissing fires the dialog's dismiss listener, which clears the field and resolves any
        // pending call with approved false.
        if (planningDialog != null) planningDialog.dismiss();
        worker.shutdownNow();
    }

    @PluginMethod
    public void available(PluginCall call) {
        call.resolve(new JSObject().put("available", Geocoder.isPresent()));
    }

    @PluginMethod
    public void confirmJourneyPlanning(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A backgrounded or finishing activity settles the call as a decline rather than an
            // error.
            if (!foreground || getActivity().isFinishing() || getActivity().isDestroyed()) {
                call.resolve(new JSObject().put("approved", false));
                return;
            }
            // A second request while a dialog is open is rejected, leaving the first call to be
            // settled by its own dialog.
            if (planningDialog != null) {
                call.reject("正在確認規劃，請稍候");
                return;
            }
            // Pressing either button also dismisses the dialog, so the dismiss listener runs after
            // the click handler; the flag keeps the click's answer and makes the later false a
            // no-op. Closing by back or outside tap reaches only the dismiss listener and resolves
            // false.
            final AtomicBoolean answered = new AtomicBoolean(false);
            final Consumer<Boolean> resolve = approved -> {
                if (answered.compareAndSet(false, true)) {
                    call.resolve(new JSObject().put("approved", approved));
                }
            };
            planningDialog = new AlertDialog.Builder(getActivity())
                .setTitle("規劃大眾運輸旅程")
                .setMessage("按下規劃後，您選定的出發地、機場航廈與規劃時間會傳送至台灣機場通後端及交通部 TDX，用來查詢交通方案。尚未上車且班次已過時，會有限次更新路線並傳送當次起終點；不會上傳定位軌跡。班次為時刻參考，定位推估仍可手動修正。")
                .setNegativeButton("取消", (dialog, which) -> resolve.accept(false))
                .setPositiveButton("同意並規劃", (dialog, which) -> resolve.accept(true))
                .create();
            // Captured locally so the listener clears the field only if it still points at this
            // dialog, not a newer one.
            final AlertDialog dialog = planningDialog;
            dialog.setOnDismissListener(ignored -> {
                if (planningDialog == dialog) planningDialog = null;
                resolve.accept(false);
            });
            dialog.show();
        });
    }

    @PluginMethod
    public void search(PluginCall call) {
        // A missing query defaults to the empty string, so it fails the length check below instead
        // of throwing.
        final String query = call.getString("query", "").trim();
        if (!foreground) {
            call.reject("請在 App 前景搜尋地點");
            return;
        }
        // Length counts UTF-16 units after trimming: a two-character name such as 台北 passes, a
        // single character fails, and any control character below space, such as a tab or newline,
        // is refused.
        if (query.length() < 2 || query.length() > 160 || query.chars().anyMatch(character -> character < 0x20)) {
            call.reject("請輸入2至160個字的地址或地點");
            return;
        }
        if (!Geocoder.isPresent()) {
            call.reject("此裝置目前沒有可用的地點搜尋服務，請使用目前位置或搜尋車站");
            return;
        }
        // Timeout, success and service error race to settle the call; whichever wins the
        // compareAndSet answers and the others do nothing.
        final AtomicBoolean answered = new AtomicBoolean(false);
        final Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) {
                call.reject("地點搜尋逾時，請重試或改用目前位置");
            }
        };
        // The timeout runs on the main looper after 15 seconds; the winning success or error path
        // removes it.
        main.postDelayed(timeout, 15_000L);
        final Consumer<List<Address>> success = addresses -> {
            // Results that arrive after the timeout has answered are dropped here.
            if (!answered.compareAndSet(false, true)) return;
            main.removeCallbacks(timeout);
            // The app may have gone to the background while the lookup ran, so foreground is
            // checked again before answering.
            if (!foreground) {
                call.reject("地點搜尋已暫停");
                return;
            }
            final JSArray places = new JSArray();
            final Set<String> seenIds = new HashSet<>();
            if (addresses != null) {
                for (Address address : addresses) {
                    // Stops at six accepted places, the same limit passed as maxResults.
                    if (places.length() >= 6) break;
                    if (
                        !address.hasLatitude()
                        || !address.hasLongitude()
                    ) {
                        continue;
                    }
                    final double latitude = address.getLatitude();
                    final double longitude = address.getLongitude();
                    // Each coordinate is checked against the same box given to the geocoder, and
                    // NaN or infinite values are skipped.
                    if (
                        !Double.isFinite(latitude)
                        || !Double.isFinite(longitude)
                        || latitude < 21.8
                        || latitude > 26.5
                        || longitude < 118.0
                        || longitude > 122.6
                    ) {
                        continue;
                    }
                    // getMaxAddressLineIndex is -1 when the address has no lines, giving an empty
                    // full address.
                    final String fullAddress = address.getMaxAddressLineIndex() >= 0
                        ? address.getAddressLine(0)
                        : "";
                    final String featureName = address.getFeatureName();
                    // The feature name is used unless blank; then the first address line stands
                    // in, and a place with neither is skipped.
                    final String name = featureName == null || featureName.trim().isEmpty()
                        ? fullAddress
                        : featureName;
                    if (name == null || name.trim().isEmpty()) continue;
                    // Locale.ROOT keeps a dot as decimal separator: 25.0797, 121.2342 becomes
                    // device-place:25.079700:121.234200, and any later result rounding to the same
                    // six-decimal point is dropped as a duplicate.
                    final String identity = String.format(
                        Locale.ROOT,
                        "device-place:%.6f:%.6f",
                        latitude,
                        longitude
                    );
                    if (!seenIds.add(identity)) continue;
                    // Name is cut to 160 characters and address to 240.
                    places.put(
                        new JSObject()
                            .put("id", identity)
                            .put("name", name.substring(0, Math.min(name.length(), 160)))
                            .put("address", fullAddress == null ? "" : fullAddress.substring(0, Math.min(fullAddress.length(), 240)))
                            .put("latitude", latitude)
                            .put("longitude", longitude)
                    );
                }
            }
            call.resolve(new JSObject().put("places", places));
        };
        final Consumer<String> serviceError = ignored -> {
            if (answered.compareAndSet(false, true)) {
                main.removeCallbacks(timeout);
                call.reject("地點服務暫時無法搜尋，請稍後重試或使用目前位置");
            }
        };
        final Geocoder geocoder = new Geocoder(getContext(), Locale.TRADITIONAL_CHINESE);
        try {
            // API 33 and later use the asynchronous overload whose listener calls success or
            // serviceError; older releases only have the blocking overload, so it runs on the
            // single worker instead of the calling thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        success.accept(addresses);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        serviceError.accept(errorMessage);
                    }
                };
                geocoder.getFromLocationName(query, 6, 21.8, 118.0, 26.5, 122.6, listener);
            } else {
                worker.execute(() -> {
                    try {
                        // Blocking lookup on the worker thread for devices below API 33.
                        success.accept(geocoder.getFromLocationName(query, 6, 21.8, 118.0, 26.5, 122.6));
                    } catch (Exception ignored) {
                        serviceError.accept("");
                    }
                });
            }
        } catch (Exception ignored) {
            serviceError.accept("");
        }
    }
}
