/*
 * Keeps signed, hash-checked map packages on disk for the four airports and the shared VEHICLES
 * id. A download is placed in the directory from staging(); install() then verifies the signed
 * manifest and the archive's size and hash, unpacks the zip into a temp directory, checks every
 * listed file, moves the result into place and records it in state.json. inspect(), resource(),
 * markOpened() and rollback() all read that per-id state.json and re-verify the installed manifest
 * through installed(), so a package is trusted only while its signature and file sizes still hold.
 * verify() checks every signed document against the keys loaded in the constructor.
 */
package tw.elvilix.airport.dev;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verified map packages. Each airport, and the shared VEHICLES package, keeps a "current" and an
 * optional "previous" version under packages/<id>/<version>, named in packages/<id>/state.json.
 * Downloads wait in staging/<id>/<version> until install() moves a checked copy into place.
 *
 * Signed documents (catalog.json and every manifest) are JSON envelopes
 * {"keyId", "payload": base64 of the JSON text, "signature": base64 SHA256withRSA over payload}.
 * PKCS#1 v1.5 signatures are deterministic, so signing the same content gives the same bytes.
 */
final class MapStore {
    /**
     * The ids that airport() accepts; id() also lets VEHICLES through, so these five names are the
     * only directories ever built under packages and staging.
     */
    private static final String[] AIRPORTS = { "RCTP", "RCSS", "RCKH", "RCMQ" };
    /**
     * Both roots are created by the constructor. Every per-id path beneath them is built only
     * after id() has accepted the id.
     */
    private final File packages;
    private final File stagingRoot;
    /**
     * Maps keyId to RSA key. verify() rejects any envelope whose keyId is not in this map.
     */
    private final Map<String, PublicKey> keys = new HashMap<>();

    /**
     * Throws STORAGE if either root can neither be found nor created. A key that is not valid
     * base64 or not an X.509 RSA key throws out of the constructor, so no store exists with some
     * keys missing.
     */
    MapStore(File root, JSONObject trusted) throws Exception {
        packages = new File(root, "packages");
        stagingRoot = new File(root, "staging");
        if (
            (!packages.isDirectory() && !packages.mkdirs()) ||
            (!stagingRoot.isDirectory() && !stagingRoot.mkdirs())
        ) throw new IOException("STORAGE");
        // Keys are X.509 SubjectPublicKeyInfo in base64, by keyId.
        for (Iterator<String> ids = trusted.keys(); ids.hasNext();) {
            String id = ids.next();
            keys.put(id, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(trusted.getString(id), Base64.DEFAULT))));
        }
    }

    /**
     * Reads the file in 64 KiB chunks, so a large file is never held in memory whole. Returns 64
     * lowercase hex characters, the form the manifests hold, which callers compare with equals().
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder value = new StringBuilder();
        // Masking with 0xff turns a negative byte such as -16 into 240, which prints as "f0"
        // instead of a sign-extended value.
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Writes a sibling temp file, syncs it, then renames it over the target.
     */
    static void atomicWrite(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        // Creates the parent directory if it is missing and throws STORAGE if that fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("STORAGE");
        // The temp file sits in the same directory, so the move is a rename within one file
        // system, as ATOMIC_MOVE requires. A temp file left by an earlier crash is simply
        // overwritten.
        File temp = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            // Syncing before the rename means that after a crash the target holds either its old
            // bytes or the whole new content, never a partial write.
            output.getFD().sync();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * A relative path of plain segments inside root; anything that would leave it throws PATH.
     */
    static File safeFile(File root, String path) throws IOException {
        // Splitting with limit -1 keeps trailing empty segments. As a result "a/", "a//b", "./a"
        // and "tiles/../x" are all rejected, together with absolute paths, backslashes, NUL bytes,
        // characters outside the allowed set and paths over 512 characters.
        if (
            path == null || path.isEmpty() || path.length() > 512 || path.startsWith("/") ||
            path.contains("\\") || path.contains("\0") || !path.matches("[A-Za-z0-9_./-]+") ||
            Arrays.asList(path.split("/", -1)).stream().anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))
        ) throw new IOException("PATH");
        File file = new File(root, path);
        // The canonical comparison also catches symlinks that lead outside root. The appended
        // separator stops a root of "/data/pk" from matching "/data/pkg/x" and rejects a path that
        // resolves to root itself.
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new IOException("PATH");
        return file;
    }

    static void airport(String airport) throws IOException {
        if (!Arrays.asList(AIRPORTS).contains(airport)) throw new IOException("AIRPORT");
    }

    static void version(String version) throws IOException {
        // For example, "v12-0123456789abcdef" passes (v, digits, a dash, then 16 to 64 lowercase
        // hex digits). "V12-…" and uppercase hex fail.
        if (version == null || !version.matches("v[0-9]+-[a-f0-9]{16,64}")) throw new IOException("VERSION");
    }

    private static void id(String id) throws IOException {
        if (!"VEHICLES".equals(id)) airport(id);
    }

    /**
     * Any failure throws SIGNATURE: bad JSON, a missing field, an unknown keyId, bad base64 or a
     * signature that does not match. The payload is parsed only after the signature is verified,
     * so the returned object is exactly the signed text.
     */
    JSONObject verify(byte[] signed) throws Exception {
        JSONObject envelope;
        byte[] payload;
        boolean valid;
        try {
            envelope = new JSONObject(new String(signed, StandardCharsets.UTF_8));
            PublicKey key = keys.get(envelope.getString("keyId"));
            if (key == null) throw new IOException("SIGNATURE");
            payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(payload);
            valid = signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT));
        } catch (Exception exception) {
            // Every parse and crypto error is folded into one code, so callers cannot tell which
            // check failed.
            throw new IOException("SIGNATURE");
        }
        if (!valid) throw new IOException("SIGNATURE");
        // This parse sits outside the try, so a correctly signed payload that is not JSON throws a
        // JSONException rather than SIGNATURE.
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * Because home() validates the id first, every method that builds its path through here also
     * rejects unknown ids.
     */
    private File home(String id) throws IOException {
        id(id);
        return new File(packages, id);
    }

    private JSONObject state(String id) throws Exception {
        File file = new File(home(id), "state.json");
        // A missing state.json yields an empty object. optString then returns "" for current and
        // previous, which every caller reads as "none".
        return file.isFile()
            ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
            : new JSONObject();
    }

    private void writeState(String id, JSONObject state) throws Exception {
        atomicWrite(new File(home(id), "state.json"), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A path that does not exist is not a file and lists no children, so it counts as 0 bytes.
     */
    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Deletes depth-first so each directory is empty when it is removed. deleteIfExists makes a
     * missing path a no-op.
     */
    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        Files.deleteIfExists(file.toPath());
    }

    /**
     * The installed manifest of a version, read back from its package directory. Its sizes are
     * checked here; hashes were checked at install and are checked again by resource().
     */
    private JSONObject installed(String id, String version) throws Exception {
        // An empty version means nothing is installed and returns null. A non-empty malformed
        // version throws VERSION instead.
        if (version.isEmpty()) return null;
        version(version);
        File directory = new File(home(id), version);
        File signed = new File(directory, "manifest.json");
        if (!signed.isFile()) return null;
        // The stored envelope is verified again against the trusted keys on every read.
        JSONObject manifest = verify(Files.readAllBytes(signed.toPath()));
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            File file = safeFile(directory, entry.getString("path"));
            // A missing or wrongly sized file returns null, which callers treat as damaged. A
            // listed path that fails safeFile throws instead.
            if (!file.isFile() || file.length() != entry.getLong("bytes")) return null;
        }
        return manifest;
    }

    JSONObject inspect(String id) throws Exception {
        JSONObject state = state(id);
        String current = state.optString("current"), previous = state.optString("previous");
        JSONObject manifest;
        // Exceptions count as a missing manifest. For example, state naming "v3-…" with one
        // truncated file gives status "damaged" and an empty packageVersion.
        try { manifest = installed(id, current); } catch (Exception ignored) { manifest = null; }
        JSONObject result = new JSONObject().put("airport", id)
            .put("status", manifest != null ? "ready" : current.isEmpty() ? "not-installed" : "damaged")
            .put("packageVersion", manifest != null ? current : "")
            .put("previousVersion", previous)
            .put("storedBytes", size(home(id)))
            .put("stagedBytes", size(new File(stagingRoot, id)));
        if (manifest != null) result.put("installedBytes", manifest.optLong("installedBytes"));
        return result;
    }

    File resource(String id, String path) throws Exception {
        String current = state(id).optString("current");
        JSONObject manifest = installed(id, current);
        if (manifest == null) throw new IOException("NOT_INSTALLED");
        File directory = new File(home(id), current);
        // Checking the path shape before the lookup means a malformed path throws PATH even if the
        // manifest were to list it.
        File file = safeFile(directory, path);
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            // Lookup is by exact string match with the manifest's path, so "a/b" and an equivalent
            // spelling are not the same entry.
            if (!path.equals(entry.getString("path"))) continue;
            // Hashes the whole file on every call, so a file changed after install throws HASH.
            // The cost grows with the file's size.
            if (!hash(file).equals(entry.getString("sha256"))) throw new IOException("HASH");
            return file;
        }
        throw new IOException("RESOURCE");
    }

    void remove(String id) throws Exception {
        // Removes installed versions, state and staging for the id without reading state first.
        delete(home(id));
        delete(new File(stagingRoot, id));
    }

    /**
     * Once a package has opened, the previous one is no longer needed.
     */
    void markOpened(String id) throws Exception {
        JSONObject state = state(id);
        String previous = state.optString("previous");
        // Drops previous only while current still verifies, so a damaged current keeps its
        // fallback.
        if (previous.isEmpty() || installed(id, state.optString("current")) == null) return;
        // State is written before the delete. A crash in between leaves at most an orphaned
        // directory, never a state that names a deleted version.
        writeState(id, state.put("previous", ""));
        delete(new File(home(id), previous));
    }

    JSONObject rollback(String id) throws Exception {
        JSONObject state = state(id);
        String current = state.optString("current"), previous = state.optString("previous");
        // An empty previous makes installed() return null, so this also throws NOT_INSTALLED when
        // there is nothing to roll back to.
        if (installed(id, previous) == null) throw new IOException("NOT_INSTALLED");
        // previous is cleared, so a second rollback in a row throws until another install sets
        // one.
        writeState(id, new JSONObject().put("current", previous).put("previous", ""));
        if (!current.isEmpty()) delete(new File(home(id), current));
        return inspect(id);
    }

    File staging(String id, String version) throws Exception {
        id(id);
        version(version);
        File directory = new File(new File(stagingRoot, id), version);
        // An existing directory for the same id and version is reused as it is.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("STORAGE");
        return directory;
    }

    void validateManifest(JSONObject manifest, String id, String version) throws Exception {
        id(id);
        version(version);
        if (
            manifest.optInt("manifestVersion") != 1 ||
            !id.equals(manifest.optString("airport")) ||
            !version.equals(manifest.optString("packageVersion"))
        ) throw new IOException("MANIFEST");
        JSONObject archive = manifest.getJSONObject("archive");
        // The result is discarded; the call only checks that the archive path has a valid shape.
        safeFile(packages, archive.getString("path"));
        if (!archive.getString("sha256").matches("[a-f0-9]{64}") || archive.getLong("bytes") < 1)
            throw new IOException("MANIFEST");
        JSONArray files = manifest.getJSONArray("files");
        // Requires 1 to 20000 file entries.
        if (files.length() < 1 || files.length() > 20000) throw new IOException("MANIFEST");
        Set<String> paths = new HashSet<>();
        long total = 0;
        for (int index = 0; index < files.length(); index++) {
            JSONObject entry = files.getJSONObject(index);
            String path = entry.getString("path");
            safeFile(packages, path);
            long bytes = entry.getLong("bytes");
            // "manifest.json" is reserved for the signed copy that install() writes, so a listed
            // file can never replace it. Duplicate paths are rejected here.
            if (path.equals("manifest.json") || !paths.add(path) || bytes < 0 ||
                !entry.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("MANIFEST");
            total += bytes;
        }
        // For example, files of 100 and 250 bytes need installedBytes of exactly 350.
        if (total != manifest.getLong("installedBytes")) throw new IOException("MANIFEST");
    }

    /**
     * Unpacks the zip archive into a temp directory, checks every listed file and nothing else,
     * then switches current in one state write: the old current becomes previous and the version
     * before that is deleted, as is the staging.
     */
    void install(File archive, byte[] manifestBytes, String id, String version) throws Exception {
        JSONObject manifest = verify(manifestBytes);
        validateManifest(manifest, id, version);
        JSONObject expected = manifest.getJSONObject("archive");
        // The archive is checked against the signed size and hash before anything is unpacked.
        if (archive.length() != expected.getLong("bytes") || !hash(archive).equals(expected.getString("sha256")))
            throw new IOException("HASH");
        File home = home(id);
        // Compares free space on the packages volume with the signed unpacked size only.
        if (home.getParentFile().getUsableSpace() < manifest.getLong("installedBytes")) throw new IOException("SPACE");
        // validateManifest has already rejected duplicate paths, so each path maps to exactly one
        // entry.
        Map<String, JSONObject> listed = new HashMap<>();
        JSONArray files = manifest.getJSONArray("files");
        for (int index = 0; index < files.length(); index++)
            listed.put(files.getJSONObject(index).getString("path"), files.getJSONObject(index));
        // The leading dot keeps this name from matching the version pattern, so it is never taken
        // for a version. Deleting it first clears what an interrupted install left behind.
        File temp = new File(home, "." + version + ".tmp");
        delete(temp);
        if (!temp.mkdirs()) throw new IOException("STORAGE");
        try {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                ZipEntry item;
                byte[] buffer = new byte[65536];
                while ((item = zip.getNextEntry()) != null) {
                    // Directory entries are skipped; parent directories are created on demand for
                    // each file.
                    if (item.isDirectory()) continue;
                    JSONObject entry = listed.get(item.getName());
                    // Any zip entry not listed in the manifest fails the whole install. Names must
                    // equal the listed paths exactly.
                    if (entry == null) throw new IOException("MANIFEST");
                    File target = safeFile(temp, item.getName());
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) throw new IOException("STORAGE");
                    long written = 0;
                    try (OutputStream output = new FileOutputStream(target)) {
                        int count;
                        while ((count = zip.read(buffer)) != -1) {
                            written += count;
                            // The size cap stops an oversized entry while it is still streaming,
                            // rather than after it has filled the disk.
                            if (written > entry.getLong("bytes")) throw new IOException("HASH");
                            output.write(buffer, 0, count);
                        }
                    }
                }
            }
            // Runs over the manifest's list, not the zip's, so a listed file absent from the
            // archive also fails here.
            for (JSONObject entry : listed.values()) {
                File file = safeFile(temp, entry.getString("path"));
                if (!file.isFile() || file.length() != entry.getLong("bytes") || !hash(file).equals(entry.getString("sha256")))
                    throw new IOException("HASH");
            }
            // Stores the envelope exactly as received, so installed() can verify its signature
            // again later.
            atomicWrite(new File(temp, "manifest.json"), manifestBytes);
            JSONObject state = state(id);
            String current = state.optString("current"), previous = state.optString("previous");
            File target = new File(home, version);
            // When the same version is reinstalled, clearing these stops its own directory from
            // being kept as previous or deleted after the move.
            if (version.equals(current)) current = "";
            if (version.equals(previous)) previous = "";
            // An existing directory for this version is removed first, since an atomic move onto a
            // non-empty directory fails.
            delete(target);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // The old current becomes previous only if it still verifies. For example, with
            // current A and previous B, installing C gives current C, previous A, and deletes B.
            String kept = installed(id, current) != null ? current : "";
            writeState(id, new JSONObject().put("current", version).put("previous", kept));
            if (!previous.isEmpty() && !previous.equals(kept)) delete(new File(home, previous));
            // A damaged old current is not kept, so its directory is removed here.
            if (!current.isEmpty() && kept.isEmpty()) delete(new File(home, current));
        } finally {
            // After a successful move the temp directory no longer exists, so this only cleans up
            // partial files on failure.
            delete(temp);
        }
        // Reached only when the install succeeded, so a failed install leaves its download in
        // staging.
        delete(new File(stagingRoot, id));
    }
}
