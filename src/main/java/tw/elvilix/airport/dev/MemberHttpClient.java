/*
 * Sends JSON requests to the member API under the plugin origin and keeps the WebView cookie store
 * in step with them. request checks the method and path against MemberAuthPolicy first. Then,
 * holding the shared session lock, it reads cookies through the Cookies hook, sends the request,
 * and writes any Set-Cookie values back through the same hook. Last, it reads a JSON body of at
 * most 65536 bytes. The one-argument constructor wires the hooks to CookieManager and a plain URL
 * connection, while the three-argument one accepts any hooks. Each call returns a Response with
 * the status, parsed data, Location header and a flag for a newly set pending cookie.
 */
package tw.elvilix.airport.dev;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class MemberHttpClient {
  /**
   * Shared by every instance and visible to the package. Holding it across the whole exchange
   * keeps one request's cookie read and cookie save from interleaving with any other code that
   * locks it.
   */
  static final Object SESSION_LOCK = new Object();

  private final String agent;
  private final Cookies cookies;
  private final Connections connections;

  MemberHttpClient(String agent) {
    this(
        agent,
        new Cookies() {
          // May return null when no cookie is stored; request then sends no Cookie header.
          public String read() {
            return CookieManager.getInstance().getCookie(MemberPlugin.ORIGIN + "/");
          }

          // Posts every setCookie call to the main looper and blocks the calling thread until each
          // callback has counted down, or five seconds pass. With three values, all three
          // callbacks must report. A timeout or any false result throws, and only full success
          // flushes the store. Called from the main thread itself, the posted work could not run
          // before the wait ends, so it would time out and throw.
          public void save(List<String> values) throws Exception {
            CountDownLatch latch = new CountDownLatch(values.size());
            AtomicBoolean failed = new AtomicBoolean();
            new Handler(Looper.getMainLooper())
                .post(
                    () -> {
                      for (String value : values)
                        CookieManager.getInstance()
                            .setCookie(
                                MemberPlugin.ORIGIN + "/",
                                value,
                                ok -> {
                                  if (!ok) failed.set(true);
                                  latch.countDown();
                                });
                    });
            if (!latch.await(5, TimeUnit.SECONDS) || failed.get())
              throw new IOException("Cookie unavailable");
            CookieManager.getInstance().flush();
          }
        },
        url -> (HttpURLConnection) url.openConnection());
  }

  /**
   * Stores the hooks as given; nothing here checks them for null.
   */
  MemberHttpClient(String agent, Cookies cookies, Connections connections) {
    this.agent = agent;
    this.cookies = cookies;
    this.connections = connections;
  }

  interface Cookies {
    String read();

    void save(List<String> values) throws Exception;
  }

  interface Connections {
    HttpURLConnection open(URL url) throws IOException;
  }

  Response request(String method, String path, JSONObject body, String csrf) throws Exception {
    // The rule check runs before the lock, so a refused call never waits on other requests.
    if (!MemberAuthPolicy.allowedRequest(method, path)) throw new IOException("Unsupported operation");
    synchronized (SESSION_LOCK) {
      HttpURLConnection connection = null;
      byte[] encoded = null;
      try {
        connection = connections.open(new URL(MemberPlugin.ORIGIN + "/api/member" + path));
        // Redirects are not followed, so a 3xx status and its Location reach the caller, and that
        // response's Set-Cookie values are still saved.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", agent);
        connection.setRequestProperty("Origin", MemberPlugin.ORIGIN);
        connection.setRequestProperty("Cache-Control", "no-store");
        String cookie = cookies.read();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (!"GET".equals(method)) {
          // Any method other than GET needs a CSRF token of 1 to 200 characters. A null body is
          // sent as {}, and the encoded body must stay within 65536 bytes.
          if (csrf == null || csrf.isEmpty() || csrf.length() > 200)
            throw new IOException("Missing CSRF");
          encoded = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
          if (encoded.length > 65536) throw new IOException("Oversized request");
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setRequestProperty("X-Member-CSRF", csrf);
          connection.setDoOutput(true);
          try (OutputStream stream = connection.getOutputStream()) {
            stream.write(encoded);
          }
        }
        int status = connection.getResponseCode();
        List<String> values = new ArrayList<>();
        // The map can hold a null key for the status line, hence the null check. Names are
        // compared case-insensitively because servers vary the case.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey()))
            values.addAll(header.getValue());
        }
        // Cookies are saved before the status is examined, so error and redirect responses still
        // update the session. A failed save aborts the call.
        if (!values.isEmpty()) cookies.save(values);
        // A pending cookie counts as new only when it is set with a value and not expired at once.
        boolean pending =
            values.stream()
                .anyMatch(
                    value ->
                        value.startsWith("airport_member_pending=")
                            && !value.startsWith("airport_member_pending=;")
                            && !value.toLowerCase(Locale.ROOT).contains("max-age=0"));
        String redirect = connection.getHeaderField("Location");
        if (status >= 300 && status < 400) return new Response(status, new JSONObject(), redirect, pending);
        // Statuses of 400 and above read the error stream. Either stream may be null, which fails
        // as an empty response.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) throw new IOException("Empty response");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = input) {
          byte[] buffer = new byte[4096];
          int read;
          while ((read = stream.read(buffer)) != -1) {
            // The check runs before each write, so a body of exactly 65536 bytes passes. For
            // example, 65000 bytes held plus a 4096-byte read gives 69096, which is over the
            // limit.
            if (output.size() + read > 65536) throw new IOException("Oversized response");
            output.write(buffer, 0, read);
          }
        }
        // The body must parse as a JSON object; anything else throws out of request.
        return new Response(
            status, new JSONObject(output.toString(StandardCharsets.UTF_8.name())), redirect, pending);
      } finally {
        // Wipe the request body from memory.
        if (encoded != null) Arrays.fill(encoded, (byte) 0);
        // Runs on success and failure alike, while the lock is still held.
        if (connection != null) connection.disconnect();
      }
    }
  }

  /**
   * Result of one exchange. location is the Location header for any status and may be null. data
   * is empty for 3xx responses.
   */
  static final class Response {
    final int status;
    final JSONObject data;
    final String location;
    final boolean newPending;

    Response(int status, JSONObject data, String location, boolean newPending) {
      this.status = status;
      this.data = data;
      this.location = location;
      this.newPending = newPending;
    }
  }
}
