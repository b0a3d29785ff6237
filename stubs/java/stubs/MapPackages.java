// Stand-in for the map and audio package server: a small working replacement. From the folders
// it is given it builds and signs what the app downloads:
// - maps/<AIRPORT or VEHICLES>/<version>/...: one package per folder, a stored zip of its files,
//   with a signed manifest; catalog.json lists every airport version, signed;
// - audio/<AIRPORT>/*.wav|*.mp3: the airport's audio catalog and its files.
// Under mapBaseUrl (https://maps.airport-app.example/maps/) it serves catalog.json, the manifests
// and the archives (with an ETag, and Range with If-Range); under apiBaseUrl
// (https://www.airport-app.example) /api/app-audio/catalog?airport= and /api/app-audio/files/<sha256>.
// Signed documents are {"keyId", "payload": base64 JSON, "signature": base64 SHA256withRSA}, with
// the key in signing-key.pem of the data folder. Everything is built the same way each time, byte for byte.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds every response from the data folder on each request, with nothing cached, so changes to
 * the folder show up on the next request. Each catalog request rebuilds every listed manifest to
 * hash it, and each manifest rebuilds its archive to record that archive's size and hash. Because
 * the file walk is sorted and zip entry times are fixed, the recorded archive hash matches the
 * ETag that ranged() later derives from the same bytes. Package requests are accepted only for the
 * five known ids and for version names of the form v<digits>-<16 to 64 hex>.
 */
public final class MapPackages implements StubServers.Handler {
    static final String KEY_ID = "stubs-v1";
    static final String BASE_PATH = "/maps/";
    static final String ENGINE_REVISION = "vehicle-engine-1";

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Signs a JSON document with the stand-in's key, deterministically. */
    public static byte[] sign(JSONObject document) throws Exception {
        String pem = new String(Files.readAllBytes(new File(StubServers.data(), "signing-key.pem").toPath()), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        byte[] payload = document.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        return new JSONObject().put("keyId", KEY_ID)
            .put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signature.sign()))
            .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<File> files(File folder) {
        List<File> found = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children == null) return found;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) found.addAll(files(child));
            else found.add(child);
        }
        return found;
    }

    private static File packageFolder(String id, String version) {
        return new File(StubServers.data(), "maps/" + id + "/" + version);
    }

    /** A zip of the folder's files, stored uncompressed with fixed times, in name order. */
    public static byte[] archive(String id, String version) throws Exception {
        File folder = packageFolder(id, version);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files(folder)) {
                byte[] content = Files.readAllBytes(file.toPath());
                ZipEntry entry = new ZipEntry(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                CRC32 crc = new CRC32();
                crc.update(content);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                entry.setCrc(crc.getValue());
                entry.setTimeLocal(LocalDateTime.of(2026, 1, 1, 0, 0));
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The signed manifest of one package. */
    public static byte[] manifest(String id, String version) throws Exception {
        File folder = packageFolder(id, version);
        JSONArray listed = new JSONArray();
        long installed = 0;
        for (File file : files(folder)) {
            byte[] content = Files.readAllBytes(file.toPath());
            installed += content.length;
            listed.put(new JSONObject().put("path", folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'))
                .put("bytes", content.length).put("sha256", sha256(content)));
        }
        byte[] archive = archive(id, version);
        JSONObject manifest = new JSONObject().put("manifestVersion", 1).put("airport", id).put("packageVersion", version)
            .put("installedBytes", installed)
            .put("archive", new JSONObject().put("path", "packages/" + id + "/" + version + "/archive.zip")
                .put("bytes", archive.length).put("sha256", sha256(archive)))
            .put("files", listed);
        if ("VEHICLES".equals(id)) manifest.put("engineRevision", ENGINE_REVISION);
        return sign(manifest);
    }

    /** The signed catalog: every version folder of every airport. */
    static byte[] catalog() throws Exception {
        JSONArray entries = new JSONArray();
        for (String airport : new String[] {"RCTP", "RCSS", "RCKH", "RCMQ"}) {
            File[] versions = new File(StubServers.data(), "maps/" + airport).listFiles(File::isDirectory);
            if (versions == null) continue;
            Arrays.sort(versions);
            for (File version : versions) {
                entries.put(new JSONObject().put("airport", airport).put("packageVersion", version.getName())
                    .put("rendererContract", "airport-scene-v2")
                    .put("manifestPath", "packages/" + airport + "/" + version.getName() + "/manifest.json")
                    .put("manifestSha256", sha256(manifest(airport, version.getName()))));
            }
        }
        return sign(new JSONObject().put("catalogVersion", 1).put("entries", entries));
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(BASE_PATH)) { StubServers.send(exchange, 404, "text/plain", new byte[0]); return; }
        String name = path.substring(BASE_PATH.length());
        if (name.equals("catalog.json")) { StubServers.send(exchange, 200, "application/json", catalog()); return; }
        String[] parts = name.split("/");
        if (parts.length != 4 || !parts[0].equals("packages") || !parts[1].matches("RCTP|RCSS|RCKH|RCMQ|VEHICLES") ||
                !parts[2].matches("v[0-9]+-[a-f0-9]{16,64}") || !packageFolder(parts[1], parts[2]).isDirectory()) {
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
        } else if (parts[3].equals("manifest.json")) {
            StubServers.send(exchange, 200, "application/json", manifest(parts[1], parts[2]));
        } else if (parts[3].equals("archive.zip")) {
            ranged(exchange, archive(parts[1], parts[2]));
        } else {
            StubServers.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Range "bytes=N-" is honoured when If-Range names the current ETag; else the whole body. */
    private static void ranged(HttpExchange exchange, byte[] body) throws Exception {
        String etag = "\"" + sha256(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String condition = exchange.getRequestHeaders().getFirst("If-Range");
        if (range != null && range.matches("bytes=\\d+-") && (condition == null || condition.equals(etag))) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                StubServers.send(exchange, 416, null, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            StubServers.send(exchange, 206, "application/zip", Arrays.copyOfRange(body, (int) start, body.length));
            return;
        }
        StubServers.send(exchange, 200, "application/zip", body);
    }

    private static File[] audioFiles(String airport) {
        File[] files = new File(StubServers.data(), "audio/" + airport).listFiles((folder, name) -> name.matches("[A-Za-z0-9_-]+\\.(wav|mp3)"));
        if (files != null) Arrays.sort(files);
        return files;
    }

    /** /api/app-audio/catalog?airport=XXXX and /api/app-audio/files/<sha256>. */
    void audio(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        if (path.equals("/api/app-audio/catalog") && query != null && query.matches("airport=(RCTP|RCSS|RCKH|RCMQ)")) {
            String airport = query.substring(8);
            File[] files = audioFiles(airport);
            if (files == null) { StubServers.json(exchange, 404, new JSONObject().put("error", "no audio")); return; }
            JSONArray listed = new JSONArray();
            StringBuilder hashes = new StringBuilder();
            for (File file : files) {
                byte[] content = Files.readAllBytes(file.toPath());
                String sha = sha256(content), name = file.getName();
                hashes.append(sha);
                listed.put(new JSONObject().put("id", name.substring(0, name.lastIndexOf('.'))).put("sha256", sha)
                    .put("url", "/api/app-audio/files/" + sha).put("mime", name.endsWith(".mp3") ? "audio/mpeg" : "audio/wav")
                    .put("bytes", content.length).put("resource", "/static/audio/" + airport + "/" + name));
            }
            StubServers.json(exchange, 200, new JSONObject().put("contract", "airport-audio-v1").put("airport", airport)
                .put("version", sha256(hashes.toString().getBytes(StandardCharsets.UTF_8)))
                .put("composition", "pcm24k-trim-v1").put("files", listed));
            return;
        }
        if (path.matches("/api/app-audio/files/[a-f0-9]{64}")) {
            for (String airport : new String[] {"RCTP", "RCSS", "RCKH", "RCMQ"}) {
                File[] files = audioFiles(airport);
                if (files != null) for (File file : files) {
                    byte[] content = Files.readAllBytes(file.toPath());
                    if (path.endsWith("/" + sha256(content))) {
                        StubServers.send(exchange, 200, file.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/wav", content);
                        return;
                    }
                }
            }
        }
        StubServers.send(exchange, 404, "text/plain", new byte[0]);
    }
}
