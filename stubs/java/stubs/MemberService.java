// Stand-in for the member sign-in service at https://www.app-portal.example/api/member (sign-in
// services are not rebuilt: this one keeps members, codes and sessions in memory). It has
// GET /state, the one-time-code sign-in (POST /otp/start writes the code to its output and to
// member.log in the data folder; POST /otp/verify), GET /google/start (a redirect to Google's
// consent page), POST /logout and PUT /preferences. Session and pending cookies go out as Set-Cookie; writes need the CSRF token
// of /state in X-Member-CSRF.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps all state in three concurrent maps that last only while the process runs and are shared by
 * every request. A request first gets a CSRF cookie if it has none. GET routes are answered next.
 * Every other request must then have a JSON body, or an empty one, and a matching X-Member-CSRF
 * header. /otp/start stores a pending entry under a new token sent in a cookie, and replaces the
 * caller's earlier entry. /otp/verify removes that entry and maps a new session token to its
 * email.
 */
final class MemberService implements StubServers.Handler {
    private static final String PREFIX = "/api/member";
    private final SecureRandom random = new SecureRandom();
    /** session token -> email */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** pending token -> {flow, email, code} */
    private final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
    /** email -> preferences */
    private final Map<String, JSONObject> preferences = new ConcurrentHashMap<>();

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";\\s*")) if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        return "";
    }

    /**
     * Not HttpOnly: a JVM with a cookie handler installed (as under the tests) hides HttpOnly
     * Set-Cookie headers from HttpURLConnection, which a device's does not.
     */
    private static void setCookie(HttpExchange exchange, String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/; Secure; SameSite=Lax" + (value.isEmpty() ? "; Max-Age=0" : ""));
    }

    private JSONObject state(String session, String waiting, String csrf) throws Exception {
        String email = sessions.get(session);
        JSONObject code = pending.get(waiting);
        return new JSONObject().put("csrf", csrf).put("authenticated", email != null)
            .put("member", email == null ? JSONObject.NULL : new JSONObject().put("email", email)
                .put("preferences", preferences.getOrDefault(email, new JSONObject())))
            .put("pending", code == null ? JSONObject.NULL : new JSONObject().put("email", code.getString("email")).put("flow", code.getString("flow")));
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) { StubServers.json(exchange, 404, new JSONObject().put("message", "not found")); return; }
        path = path.substring(PREFIX.length());
        String session = cookie(exchange, "airport_member_session"), waiting = cookie(exchange, "airport_member_pending");
        String csrf = cookie(exchange, "airport_member_csrf");
        if (csrf.isEmpty()) { csrf = token(); setCookie(exchange, "airport_member_csrf", csrf); }
        if (method.equals("GET") && path.equals("/state")) { StubServers.json(exchange, 200, state(session, waiting, csrf)); return; }
        if (method.equals("GET") && path.equals("/google/start")) {
            exchange.getResponseHeaders().set("Location", "https://accounts.google.com/o/oauth2/v2/auth?client_id=stand-in&response_type=code"
                + "&scope=openid%20email&redirect_uri=https%3A%2F%2Fportal.member-service.example%2Fapi%2Fmember%2Fgoogle%2Fcallback&state=" + token());
            StubServers.send(exchange, 302, null, new byte[0]);
            return;
        }
        JSONObject body;
        try (InputStream input = exchange.getRequestBody()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            body = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (Exception exception) {
            StubServers.json(exchange, 400, new JSONObject().put("message", "請求格式不正確"));
            return;
        }
        if (!csrf.equals(exchange.getRequestHeaders().getFirst("X-Member-CSRF"))) {
            StubServers.json(exchange, 403, new JSONObject().put("message", "CSRF 驗證失敗"));
            return;
        }
        if (method.equals("POST") && path.equals("/otp/start")) {
            String email = body.optString("email").trim().toLowerCase(java.util.Locale.ROOT);
            if (!email.matches("[^@\\s]+@[^@\\s]+") || !body.optString("flow").matches("login|register|reset")) {
                StubServers.json(exchange, 400, new JSONObject().put("message", "請輸入正確的 Email。"));
                return;
            }
            String code = String.format("%06d", random.nextInt(1_000_000)), next = token();
            pending.remove(waiting);
            pending.put(next, new JSONObject().put("email", email).put("flow", body.optString("flow")).put("code", code));
            String line = "[member stand-in] one-time code for " + email + ": " + code;
            System.out.println(line);
            java.nio.file.Files.write(new java.io.File(StubServers.data(), "member.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            setCookie(exchange, "airport_member_pending", next);
            StubServers.json(exchange, 202, new JSONObject().put("sent", true));
        } else if (method.equals("POST") && path.equals("/otp/verify")) {
            JSONObject code = pending.get(waiting);
            if (code == null || !code.getString("code").equals(body.optString("code")) ||
                    !code.getString("email").equals(body.optString("email").trim().toLowerCase(java.util.Locale.ROOT))) {
                StubServers.json(exchange, 401, new JSONObject().put("message", "驗證碼不正確或已過期。"));
                return;
            }
            pending.remove(waiting);
            String next = token();
            sessions.put(next, code.getString("email"));
            setCookie(exchange, "airport_member_pending", "");
            setCookie(exchange, "airport_member_session", next);
            StubServers.json(exchange, 200, new JSONObject().put("authenticated", true).put("member", new JSONObject().put("email", code.getString("email"))));
        } else if (method.equals("POST") && path.equals("/logout")) {
            String email = sessions.remove(session);
            if (email != null && body.optBoolean("all_devices")) sessions.values().removeIf(email::equals);
            setCookie(exchange, "airport_member_session", "");
            StubServers.json(exchange, 200, new JSONObject().put("authenticated", false));
        } else if (method.equals("PUT") && path.equals("/preferences")) {
            String email = sessions.get(session);
            if (email == null) { StubServers.json(exchange, 401, new JSONObject().put("message", "請先登入。")); return; }
            preferences.put(email, body);
            StubServers.json(exchange, 200, new JSONObject().put("preferences", body));
        } else {
            StubServers.json(exchange, 404, new JSONObject().put("message", "not found"));
        }
    }
}
