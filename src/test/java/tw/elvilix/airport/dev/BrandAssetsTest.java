package tw.elvilix.airport.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServers;

// The device decodes the PNG to check it: Robolectric's native graphics do.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrandAssetsTest {
    /**
     * Feeds "image/png" into the digest before the PNG bytes, so the same bytes under another type
     * hash differently; the result is 64 lowercase hex characters.
     */
    static String hash(byte[] png) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("image/png".getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : digest.digest(png)) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    @Test public void airlineImagesDownloadVerifyAndCache() throws Exception {
        File data = WebLayer.standIns();
        WebLayer web = WebLayer.launch();
        WebLayer.network(true, false);
        byte[] png = Files.readAllBytes(new File(data, "airlines/CI.png").toPath());
        String hash = hash(png);
        // Nothing is cached yet and no network is allowed, so resolving gives ASSET_UNAVAILABLE.
        assertEquals("ASSET_UNAVAILABLE", web.call("BrandAssets", "resolve", new JSObject().put("hash", hash)).code);

        String uri = web.call("BrandAssets", "resolve", new JSObject().put("hash", hash).put("allowNetwork", true)).data.getString("uri");
        assertTrue(uri.startsWith("file://"));
        assertArrayEquals(png, Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()));
        // Counts the requests made so far; resolving again must not add one, which shows the
        // second answer comes from the cache.
        int served = StubServers.requests().size();
        assertEquals(uri, web.call("BrandAssets", "resolve", new JSObject().put("hash", hash).put("allowNetwork", true)).data.getString("uri"));
        assertEquals(served, StubServers.requests().size());

        // The stand-in serves the file at its own hash, but the bytes no longer match it.
        File other = new File(data, "airlines/BR.png");
        String stale = hash(Files.readAllBytes(other.toPath()));
        Files.write(other.toPath(), png);
        // The server still answers for the BR hash, but with CI's bytes, whose hash differs from
        // the one asked for, so the download is rejected.
        assertEquals("ASSET_UNAVAILABLE", web.call("BrandAssets", "resolve", new JSObject().put("hash", stale).put("allowNetwork", true)).code);
        // A hash holding a path step is refused with its own code before any lookup.
        assertEquals("ASSET_PATH", web.call("BrandAssets", "resolve", new JSObject().put("hash", "../x")).code);
    }
}
