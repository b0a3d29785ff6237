// Stand-in for the flight schedule service, https://www.flight-service.example/api/schedule?airport=XXXX:
// a small working replacement that serves the current schedule of an airport from the data file
// schedules/XXXX.json ({"services": [...]}), stamped live as of the request. Editing the file
// changes what it serves.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final class FlightSchedules implements StubServers.Handler {
    @Override public void handle(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String airport = query == null ? "" : query.replaceFirst("^.*\\bairport=([A-Z]{4}).*$", "$1");
        File file = new File(StubServers.data(), "schedules/" + airport + ".json");
        if (!"/api/schedule".equals(exchange.getRequestURI().getPath()) || !airport.matches("[A-Z]{4}") || !file.isFile()) {
            StubServers.json(exchange, 404, new JSONObject().put("error", "unknown airport"));
            return;
        }
        JSONObject schedule = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        byte[] body = new JSONObject()
            .put("airport", airport)
            .put("status", "live")
            .put("fetched_at", OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0).toString())
            .put("services", schedule.getJSONArray("services"))
            .toString().getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream output = new GZIPOutputStream(packed)) { output.write(body); }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        StubServers.send(exchange, 200, "application/json", body);
    }
}
