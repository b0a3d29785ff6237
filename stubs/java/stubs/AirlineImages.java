// Stand-in for the airline image host, https://www.airport-app.example/media/airlines/<hash>: it
// serves the PNG files of the folder airlines/, each at the hash the app checks, SHA-256 over
// "image/png" followed by the file's bytes. Anything else gets 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

final class AirlineImages implements StubServers.Handler {
    static String hash(byte[] png) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("image/png".getBytes(StandardCharsets.UTF_8));
        return MapPackages.hex(digest.digest(png));
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        File[] files = new File(StubServers.data(), "airlines").listFiles((folder, name) -> name.endsWith(".png"));
        if ("GET".equals(exchange.getRequestMethod()) && path.matches("/media/airlines/[a-f0-9]{64}") && files != null) {
            for (File file : files) {
                byte[] png = Files.readAllBytes(file.toPath());
                if (path.endsWith("/" + hash(png))) { StubServers.send(exchange, 200, "image/png", png); return; }
            }
        }
        StubServers.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
