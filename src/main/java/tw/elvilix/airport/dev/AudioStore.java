/*
 * Keeps downloaded audio packs for a fixed set of airports under root/audio: blobs holds
 * content-addressed files named by hash plus extension, and indexes holds one JSON file per
 * airport with a current catalog and optionally the previous one. prepare fetches and validates a
 * catalog through a Transport, downloads each missing or mismatched blob to a .part file, verifies
 * it and moves it into place; activate must follow to record it. status and resource read the
 * active catalog, opened drops the previous catalog, remove drops the index, and each index change
 * ends in prune, which deletes blobs no airport still references.
 */
package tw.elvilix.airport.dev;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioStore {

    /**
     * Network side supplied by the caller: catalog returns the raw catalog JSON bytes, download
     * must fill the partial file, and progress, a no-op by default, receives byte counts during
     * prepare.
     */
    interface Transport {

        byte[] catalog(String airportId) throws Exception;

        void download(
            String url,
            File partial,
            long expectedBytes,
            String airportId
        ) throws Exception;

        default void progress(String airportId, long loaded, long total) throws Exception {}
    }

    /**
     * Every airport id is checked against this list and prune walks all of it, so index file names
     * come only from these four ids.
     */
    private static final String[] AIRPORTS = { "RCTP", "RCSS", "RCKH", "RCMQ" };
    private final File dir;
    private final File blobs;
    private final File indexes;

    AudioStore(File root) throws IOException {
        dir = new File(root, "audio");
        blobs = new File(dir, "blobs");
        indexes = new File(dir, "indexes");
        // Failing to create either directory throws STORAGE, so a constructed store starts with
        // both directories present.
        if (
            (!blobs.isDirectory() && !blobs.mkdirs()) ||
            (!indexes.isDirectory() && !indexes.mkdirs())
        ) throw new IOException("STORAGE");
    }

    private static void airport(String id) throws IOException {
        if (!Arrays.asList(AIRPORTS).contains(id)) throw new IOException("AIRPORT");
    }

    private File index(String id) throws IOException {
        airport(id);
        return new File(indexes, id + ".json");
    }

    /**
     * A missing index reads as an empty object, so callers see no current or previous catalog;
     * unparsable JSON throws.
     */
    private JSONObject read(String id) throws Exception {
        final File file = index(id);
        return file.isFile()
            ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
            : new JSONObject();
    }

    /**
     * Requires exactly 64 lowercase hex characters; uppercase digits fail.
     */
    private static boolean hash(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    private File blob(String sha, String mime) throws IOException {
        if (!hash(sha)) throw new IOException("AUDIO_HASH");
        // audio/mpeg maps to .mp3 and both wav types to .wav, so blob names are the hash plus one
        // of these two extensions.
        return new File(blobs, sha + ("audio/mpeg".equals(mime) ? ".mp3" : ".wav"));
    }

    /**
     * Checks the contract, airport, hex version and composition fields, then each entry: a unique
     * id of 1 to 256 characters, hash form, url equal to the files path plus its hash, size from 1
     * byte to 64 MiB and one of three mime types. Equal hashes under different ids are allowed.
     */
    private void validate(JSONObject catalog, String airport)
            throws Exception {
        airport(airport);
        if (
            !"airport-audio-v1".equals(catalog.optString("contract")) ||
            !airport.equals(catalog.optString("airport")) ||
            !hash(catalog.optString("version")) ||
            !"pcm24k-trim-v1".equals(catalog.optString("composition"))
        ) throw new IOException("AUDIO_CATALOG");
        final JSONArray files = catalog.getJSONArray("files");
        if (files.length() > 10000) throw new IOException("AUDIO_SIZE");
        final Set<String> ids = new HashSet<>();
        final Set<String> resources = new HashSet<>();
        long total = 0;
        for (int index = 0; index < files.length(); index++) {
            final JSONObject entry = files.getJSONObject(index);
            final String id = entry.getString("id");
            final String sha = entry.getString("sha256");
            final String url = entry.getString("url");
            final String mime = entry.getString("mime");
            final String resource = entry.optString("resource", "");
            final long bytes = entry.getLong("bytes");
            if (
                id.isEmpty() ||
                id.length() > 256 ||
                !ids.add(id) ||
                !hash(sha) ||
                !url.equals("/api/app-audio/files/" + sha) ||
                bytes < 1 ||
                bytes > 64L * 1024L * 1024L ||
                (
                    !mime.equals("audio/mpeg") &&
                    !mime.equals("audio/wav") &&
                    !mime.equals("audio/x-wav")
                )
            ) throw new IOException("AUDIO_CATALOG");
            // An optional resource must be a /static/audio/ path without .. and unique within the
            // catalog.
            if (
                !resource.isEmpty() &&
                (!resource.matches("/static/audio/[A-Za-z0-9_./-]+") ||
                    resource.contains("..") ||
                    !resources.add(resource))
            ) throw new IOException("AUDIO_CATALOG");
            // The running total is capped at 1 GiB: twenty 60 MiB entries fail at the eighteenth,
            // since 18 × 60 = 1080 MiB exceeds 1024.
            total += bytes;
            if (total > 1_024L * 1024L * 1024L) throw new IOException("AUDIO_SIZE");
        }
    }

    JSONObject prepare(String airport, Transport transport)
            throws Exception {
        final JSONObject catalog = new JSONObject(
            new String(transport.catalog(airport), StandardCharsets.UTF_8)
        );
        validate(catalog, airport);
        final JSONArray files = catalog.getJSONArray("files");
        // The progress total is the sum of all entry sizes, including blobs already on disk.
        long total = 0;
        for (int index = 0; index < files.length(); index++) {
            total += files.getJSONObject(index).getLong("bytes");
        }
        long loaded = 0;
        transport.progress(airport, loaded, total);
        for (int index = 0; index < files.length(); index++) {
            final JSONObject entry = files.getJSONObject(index);
            final String sha = entry.getString("sha256");
            final long bytes = entry.getLong("bytes");
            final File file = blob(sha, entry.getString("mime"));
            // A blob with the expected length and hash is reused and counted as loaded, which lets
            // an interrupted prepare pick up where it stopped; the hash read covers the whole
            // file.
            if (
                file.isFile() &&
                file.length() == bytes &&
                MapStore.hash(file).equals(sha)
            ) {
                loaded += bytes;
                transport.progress(airport, loaded, total);
                continue;
            }
            // Each download needs its size plus 64 MiB free: a 10 MiB entry needs 74 MiB usable.
            if (dir.getUsableSpace() < bytes + 64L * 1024L * 1024L)
                throw new IOException("SPACE");
            // Partial files end in .part, which prune's name pattern never matches.
            final File partial = new File(blobs, sha + ".part");
            transport.download(
                entry.getString("url"),
                partial,
                bytes,
                airport
            );
            // Size and hash are checked before the move, so a bad download throws AUDIO_HASH and
            // never takes the blob name; the .part file stays behind.
            if (
                partial.length() != bytes || !MapStore.hash(partial).equals(sha)
            )
                throw new IOException("AUDIO_HASH");
            // The atomic replace overwrites a stale or corrupt blob of the same name in one step.
            Files.move(
                partial.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
            loaded += bytes;
            transport.progress(airport, loaded, total);
        }
        // Nothing is written to the index here; the returned catalog becomes visible only through
        // activate.
        return catalog;
    }

    void activate(String airport, JSONObject catalog) throws Exception {
        // Validated again here since activate accepts any catalog object.
        validate(catalog, airport);
        final JSONObject old = read(airport);
        final JSONObject current = old.optJSONObject("current");
        final JSONObject previous = old.optJSONObject("previous");
        final JSONObject next = new JSONObject().put("current", catalog);
        // A different current version is demoted to previous; re-activating the same version, or
        // having no current, keeps any existing previous. With current A and new B the index holds
        // B and A; activating B again still keeps A.
        if (
            current != null &&
            !current.optString("version").equals(catalog.getString("version"))
        ) {
            next.put("previous", current);
        } else if (previous != null) {
            next.put("previous", previous);
        }
        MapStore.atomicWrite(
            index(airport),
            next.toString().getBytes(StandardCharsets.UTF_8)
        );
        // Pruning after the write deletes blobs that only a now-dropped catalog used.
        prune();
    }

    /**
     * Any failure reads as not ready, except an unknown airport id, which the catch rethrows as
     * AIRPORT.
     */
    JSONObject status(String airport) throws Exception {
        try {
            return checkedStatus(airport);
        } catch (Exception ignored) {
            airport(airport);
            return new JSONObject().put("ready", false);
        }
    }

    private JSONObject checkedStatus(String airport) throws Exception {
        final JSONObject catalog = read(airport).optJSONObject("current");
        if (catalog == null) return new JSONObject().put("ready", false);
        validate(catalog, airport);
        final JSONArray files = catalog.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            final JSONObject entry = files.getJSONObject(index);
            final File file = blob(
                entry.getString("sha256"),
                entry.getString("mime")
            );
            // Only presence and length are checked here; hashes are verified per file in resource.
            if (!file.isFile() || file.length() != entry.getLong("bytes")) {
                return new JSONObject().put("ready", false);
            }
        }
        return new JSONObject().put("ready", true).put("catalog", catalog);
    }

    /**
     * Returns the blob for the first entry with a matching id, ids being unique after validation;
     * each call rehashes the whole file, throwing AUDIO_HASH on mismatch and RESOURCE when no
     * entry matches.
     */
    File resource(String airport, String mediaId) throws Exception {
        final JSONObject status = status(airport);
        if (!status.optBoolean("ready")) throw new IOException("NOT_INSTALLED");
        final JSONArray files = status
            .getJSONObject("catalog")
            .getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            final JSONObject entry = files.getJSONObject(index);
            if (!mediaId.equals(entry.getString("id"))) continue;
            final File file = blob(
                entry.getString("sha256"),
                entry.getString("mime")
            );
            if (!MapStore.hash(file).equals(entry.getString("sha256")))
                throw new IOException("AUDIO_HASH");
            return file;
        }
        throw new IOException("RESOURCE");
    }

    /**
     * Rewrites the index with only current, discarding previous so prune can free its blobs; with
     * no current the index is left as is.
     */
    void opened(String airport) throws Exception {
        final JSONObject catalog = read(airport).optJSONObject("current");
        if (catalog != null) {
            MapStore.atomicWrite(
                index(airport),
                new JSONObject()
                    .put("current", catalog)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8)
            );
            prune();
        }
    }

    /**
     * Blobs still listed by another airport's catalogs survive the prune.
     */
    void remove(String airport) throws Exception {
        Files.deleteIfExists(index(airport).toPath());
        prune();
    }

    /**
     * The keep set spans every airport's current and previous catalogs; a stored catalog failing
     * validation throws before anything is deleted.
     */
    private void prune() throws Exception {
        final Set<String> keep = new HashSet<>();
        for (String id : AIRPORTS) {
            final JSONObject state = read(id);
            for (String key : new String[] { "current", "previous" }) {
                final JSONObject catalog = state.optJSONObject(key);
                if (catalog == null) continue;
                validate(catalog, id);
                final JSONArray files = catalog.getJSONArray("files");
                for (int index = 0; index < files.length(); index++) {
                    final JSONObject entry = files.getJSONObject(index);
                    keep.add(
                        blob(
                            entry.getString("sha256"),
                            entry.getString("mime")
                        ).getName()
                    );
                }
            }
        }
        final File[] children = blobs.listFiles();
        // listFiles returns null when the directory cannot be read, leaving everything in place.
        if (children == null) return;
        for (File child : children) {
            if (
                child.getName().matches("[a-f0-9]{64}\\.(mp3|wav)") &&
                !keep.contains(child.getName())
            ) {
                // A failed delete is ignored; the file is tried again at the next prune.
                try { Files.deleteIfExists(child.toPath()); } catch (IOException ignored) {}
            }
        }
    }
}
