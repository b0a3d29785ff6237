// Stand-ins for the HTTPS servers the app names, which are not reachable here. One TLS server on
// 127.0.0.1:443 answers for every hostname in stubs/hosts; the JVM reaches it through
// -Djdk.net.hosts.file=stubs/hosts and trusts its certificate through javax.net.ssl.trustStore
// (both made by build/link-resources.py). The tests and the start example launch it as a process
// of its own; `main` is that process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    private StubServers() {}

    /** One stand-in, chosen by the request's Host. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** The folder the stand-ins read their data from: -Dstubs.data, by default stubs/data. */
    public static File data() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    /** Every request so far, as "HOST METHOD PATH[?QUERY] [Range]", from requests.log in the data folder. */
    public static List<String> requests() throws IOException {
        File log = new File(data(), "requests.log");
        return log.isFile() ? Files.readAllLines(log.toPath()) : List.of();
    }

    /**
     * Starts the stand-ins in a JVM of their own, once per JVM, serving the given data folder; the
     * process ends with this JVM. (The JVM of the tests runs Conscrypt as its TLS provider, which
     * the JDK's TLS server cannot run beside.)
     */
    public static synchronized void launch(File folder) throws Exception {
        if (System.getProperties().containsKey("stubs.process")) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dstubs.data=" + folder.getAbsolutePath(),
                "-Dstubs.keystore=" + new File(System.getProperty("stubs.keystore", "target/stubs/keystore.p12")).getAbsolutePath(),
                "stubs.StubServers").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        System.getProperties().put("stubs.process", process);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) throw new IOException("the stand-ins stopped: is 127.0.0.1:443 taken?");
            try (Socket socket = new Socket(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the stand-ins did not start");
    }

    /** Serves on 127.0.0.1:443 until the process ends. */
    static void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream input = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/keystore.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        MapPackages maps = new MapPackages();
        AirlineImages images = new AirlineImages();
        Map<String, Handler> hosts = Map.of(
            "www.flight-service.example", new FlightSchedules(),
            "www.airport-app.example", exchange -> {
                if (exchange.getRequestURI().getPath().startsWith("/api/app-audio/")) maps.audio(exchange);
                else images.handle(exchange);
            },
            "maps.airport-app.example", maps,
            "www.app-portal.example", new MemberService());
        server.createContext("/", exchange -> {
            try {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
                String range = exchange.getRequestHeaders().getFirst("Range");
                synchronized (StubServers.class) {
                    Files.write(new File(data(), "requests.log").toPath(), (host + " " + exchange.getRequestMethod() + " " +
                        exchange.getRequestURI() + (range == null ? "" : " " + range) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                Handler handler = hosts.get(host);
                if (handler == null) send(exchange, 404, "text/plain", "no such host".getBytes(StandardCharsets.UTF_8));
                else handler.handle(exchange);
            } catch (Exception exception) {
                exception.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(exception).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] arguments) throws Exception {
        start();
        System.out.println("stand-ins listening on 127.0.0.1:443 with data from " + data().getAbsolutePath());
        Thread.currentThread().join();
    }
}
