/*
 * Serves PNG brand artwork to the web layer by content hash. resolve first checks a cache
 * directory under the app's files dir. On a miss it downloads the image, but only when the caller
 * allows network, the activity is resumed and the active network is validated. A file, cached or
 * downloaded, is accepted only when valid confirms its hash and that it is a bounded PNG.
 * Downloads land in a temp file that atomically replaces the cache entry. The synchronized trim
 * then evicts the least recently touched files.
 */
package tw.elvilix.airport.dev;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "BrandAssets")
public class BrandAssetsPlugin extends Plugin {
  /**
   * CACHE_BYTES is 64 MiB (67,108,864) and is the total cache budget used by trim. MAX_BYTES is 5
   * MiB (5,242,880) and caps the declared length, the streamed length and the file size checked in
   * valid.
   */
  private static final long CACHE_BYTES = 64L * 1024 * 1024, MAX_BYTES = 5L * 1024 * 1024;
  /**
   * Two threads let up to two resolves run at once. root is only set in load, so resolve relies on
   * load having run first.
   */
  private final ExecutorService worker = Executors.newFixedThreadPool(2); private File root;

  @Override public void load() { root = new File(getContext().getFilesDir(), "airline-artwork"); root.mkdirs(); }

  @PluginMethod public void resolve(PluginCall call) {
    String hash = call.getString("hash", "");
    // Exactly 64 lowercase hex characters are required, so the hash maps to a single plain file
    // name with no path separators.
    if (!hash.matches("[a-f0-9]{64}")) { call.reject("不支援的品牌圖片。", "ASSET_PATH"); return; }
    worker.execute(() -> {
      File target = new File(root, hash + ".png"), temp = null;
      try {
        // A cache hit refreshes the modification time, which trim uses as its recency order.
        if (valid(target, hash)) { target.setLastModified(System.currentTimeMillis()); done(call, target); return; }
        // Either guard failing lands in the catch below, which rejects with the same
        // ASSET_UNAVAILABLE code as every other failure.
        if (!Boolean.TRUE.equals(call.getBoolean("allowNetwork", false)) ||
            !getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) throw new IOException("OFFLINE");
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        // No network, no capabilities and a network the system has not validated are all treated
        // as offline.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) throw new IOException("OFFLINE");
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL("https://www.airport-app.example/media/airlines/" + hash));
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "image/png"); connection.setRequestProperty("Cookie", "");
        try {
          // Parameters are stripped before the type comparison, so "image/png; x=y" passes. A
          // missing length reads as -1 and passes here, which is why the read loop enforces the
          // limit as well.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
              !"image/png".equalsIgnoreCase(connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim()) ||
              connection.getContentLengthLong() > MAX_BYTES) throw new IOException("IMAGE_RESPONSE");
          // The temp file is created inside root, so the later move stays on one filesystem, as
          // ATOMIC_MOVE requires.
          temp = File.createTempFile(hash + "-", ".part", root);
          try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192]; int count, size = 0;
            while ((count = input.read(buffer)) != -1) { size += count; if (size > MAX_BYTES) throw new IOException("IMAGE_SIZE"); output.write(buffer, 0, count); }
          }
        } finally { connection.disconnect(); }
        // Downloaded bytes must pass the same checks as a cache hit before they replace the
        // target.
        if (!valid(temp, hash)) throw new IOException("IMAGE_HASH");
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // trim runs after the move, so the new file counts toward the total, and passing it as
        // keep shields it from eviction.
        trim(target); done(call, target);
      } catch (Exception e) { call.reject("品牌圖片暫時無法載入。", "ASSET_UNAVAILABLE"); }
      finally { if (temp != null) temp.delete(); }
    });
  }

  /**
   * Size, hash or image mismatches return false. I/O errors propagate to resolve's catch instead.
   * Files under 24 bytes are rejected outright.
   */
  private boolean valid(File file, String hash) throws Exception {
    if (!file.isFile() || file.length() < 24 || file.length() > MAX_BYTES) return false;
    // The expected hash covers the mime type followed by the file contents.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // The expected value is the hex SHA-256 of the UTF-8 bytes of "image/png" followed by the raw
    // file bytes.
    digest.update("image/png".getBytes(StandardCharsets.UTF_8));
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters in the same form the
    // request hash was required to take.
    StringBuilder actual = new StringBuilder(); for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    if (!actual.toString().equals(hash)) return false;
    // inJustDecodeBounds reads only the header, filling mime type and dimensions without
    // allocating pixels.
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    // The pixel area is capped: 4000×4000 is exactly 16,000,000 and passes, while 4001×4000 fails.
    // The long cast prevents int overflow in the product.
    return "image/png".equals(options.outMimeType) && options.outWidth > 0 && options.outHeight > 0 &&
        (long) options.outWidth * options.outHeight <= 16000000L;
  }

  private void done(PluginCall call, File file) { call.resolve(new JSObject().put("uri", Uri.fromFile(file).toString())); }
  private synchronized void trim(File keep) {
    // Only cache-named files are counted, so leftover .part temp files are neither summed nor
    // evicted.
    File[] files = root.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.png")); if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified)); long total = 0; for (File file : files) total += file.length();
    // Files are deleted oldest first until the total reaches 64 MiB or less. A failed delete
    // leaves the total unchanged, so the loop moves on to the next file.
    for (File file : files) { if (total <= CACHE_BYTES) break; if (!file.equals(keep)) { long size = file.length(); if (file.delete()) total -= size; } }
  }

  /**
   * shutdownNow interrupts running downloads and drops queued tasks when the plugin is destroyed.
   */
  @Override protected void handleOnDestroy() { worker.shutdownNow(); }
}
