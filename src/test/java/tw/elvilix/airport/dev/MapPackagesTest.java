package tw.elvilix.airport.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MapPackages;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MapPackagesTest {
    static final String V1 = "v1-5f0c2a9d3e1b7a64", V2 = "v2-7d1e9b3c5a2f8e40";
    File data;
    WebLayer web;

    @Before public void start() throws Exception {
        data = WebLayer.standIns();
        web = WebLayer.launch();
        WebLayer.network(true, false);
    }

    WebLayer.Answer install(String version, boolean allowMetered) {
        return web.call("MapPackages", "install", new JSObject().put("airport", "RCTP").put("packageVersion", version)
            .put("allowMetered", allowMetered));
    }

    @Test public void installedPackageIsListedServedAndHasItsAudio() throws Exception {
        List<WebLayer.Answer> progress = web.listen("MapPackages", "progress");
        WebLayer.Answer installed = install(V1, false);
        assertTrue(installed.toString(), installed.success);
        assertEquals("ready", installed.data.getString("status"));
        assertTrue(installed.data.getBool("vehicleAssetsReady"));
        JSObject inspected = web.call("MapPackages", "inspect", new JSObject().put("airport", "RCTP")).data;
        assertEquals(V1, inspected.getString("packageVersion"));
        assertTrue(inspected.getJSObject("audioAssets").getBool("ready"));
        assertTrue(web.call("MapPackages", "audioAssets", new JSObject().put("airport", "RCTP")).data.getBool("ready"));
        JSONArray airports = web.call("MapPackages", "list").data.getJSONArray("airports");
        assertEquals("ready", airports.getJSONObject(0).getString("status"));
        assertEquals("not-installed", airports.getJSONObject(1).getString("status"));
        String uri = web.call("MapPackages", "resourceUrl", new JSObject().put("airport", "RCTP").put("path", "floors/1F.json")).data.getString("uri");
        assertArrayEquals(Files.readAllBytes(new File(data, "maps/RCTP/" + V1 + "/floors/1F.json").toPath()),
            Files.readAllBytes(new File(Uri.parse(uri).getPath()).toPath()));
        String audio = web.call("MapPackages", "audioResourceUrl", new JSObject().put("airport", "RCTP").put("id", "welcome")).data.getString("uri");
        assertArrayEquals(Files.readAllBytes(new File(data, "audio/RCTP/welcome.wav").toPath()),
            Files.readAllBytes(new File(Uri.parse(audio).getPath()).toPath()));
        assertTrue(progress.stream().anyMatch(event -> "ready".equals(event.data.getString("phase"))));
        assertEquals("PATH", web.call("MapPackages", "resourceUrl", new JSObject().put("airport", "RCTP").put("path", "../catalog.json")).code);
    }

    @Test public void newerVersionRollsBackThenOpeningAndRemovingDropBytes() throws Exception {
        assertTrue(install(V1, false).success);
        File next = new File(data, "maps/RCTP/" + V2);
        for (File file : new File(data, "maps/RCTP/" + V1).listFiles(File::isFile)) {
            next.mkdirs();
            Files.copy(file.toPath(), new File(next, file.getName()).toPath());
        }
        Files.write(new File(next, "scene.json").toPath(), "{\"airport\":\"RCTP\",\"revision\":2}".getBytes(StandardCharsets.UTF_8));
        JSObject second = install(V2, false).data;
        assertEquals(V2, second.getString("packageVersion"));
        assertEquals(V1, second.getString("previousVersion"));
        JSObject rolled = web.call("MapPackages", "rollback", new JSObject().put("airport", "RCTP")).data;
        assertEquals(V1, rolled.getString("packageVersion"));
        assertFalse(web.call("MapPackages", "rollback", new JSObject().put("airport", "RCTP")).success);

        assertTrue(install(V2, false).success);
        assertTrue(web.call("MapPackages", "markOpened", new JSObject().put("airport", "RCTP")).success);
        JSObject opened = web.call("MapPackages", "inspect", new JSObject().put("airport", "RCTP")).data;
        assertEquals("", opened.getString("previousVersion"));
        assertFalse(new File(web.activity.getFilesDir(), "airport-maps/packages/RCTP/" + V1).exists());

        assertTrue(web.call("MapPackages", "remove", new JSObject().put("airport", "RCTP")).success);
        assertEquals(0, web.call("MapPackages", "inspect", new JSObject().put("airport", "RCTP")).data.getInteger("storedBytes").intValue());
        assertEquals("not-installed", web.call("MapPackages", "vehicleAssets").data.getString("status"));
    }

    @Test public void untrustedOrAlteredPackagesAreRefused() throws Exception {
        File key = new File(data, "signing-key.pem"), kept = new File(data, "kept.pem");
        Files.move(key.toPath(), kept.toPath());
        byte[] other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        Files.write(key.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(other) + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals("SIGNATURE", install(V1, false).code);
        assertEquals("SIGNATURE", web.call("MapPackages", "catalog").code);
        Files.move(kept.toPath(), key.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // The vehicle package no longer matches the manifestSha256 that app-config.json fixes.
        Files.write(new File(data, "maps/VEHICLES/v1-0a1b2c3d4e5f6789/vehicles.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("HASH", install(V1, false).code);
        assertEquals("not-installed", web.call("MapPackages", "vehicleAssets").data.getString("status"));
    }

    @Test public void downloadsWaitForAnUnmeteredOnlineNetwork() {
        WebLayer.network(false, false);
        assertEquals("OFFLINE", install(V1, false).code);
        assertEquals("OFFLINE", web.call("MapPackages", "catalog").code);
        WebLayer.network(true, true);
        assertEquals("METERED_PAUSED", install(V1, false).code);
        assertTrue(web.call("MapPackages", "connectionInfo").data.getBool("metered"));
        assertTrue(install(V1, true).success);
    }

    @Test public void aCutDownloadResumesWithARange() throws Exception {
        byte[] archive = MapPackages.archive("RCTP", V1);
        File staging = new File(web.activity.getFilesDir(), "airport-maps/staging/RCTP/" + V1);
        staging.mkdirs();
        Files.write(new File(staging, "archive.part").toPath(), Arrays.copyOf(archive, archive.length / 2));
        String etag = "\"" + MapStore.hash(writeTemp(archive)) + "\"";
        Files.write(new File(staging, "resume.json").toPath(), new JSONObject().put("etag", etag).toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(install(V1, false).success);
        assertTrue(StubServers.requests().toString(), StubServers.requests().contains(
            "maps.airport-app.example GET /maps/packages/RCTP/" + V1 + "/archive.zip bytes=" + archive.length / 2 + "-"));
        assertFalse(staging.exists());
    }

    static File writeTemp(byte[] bytes) throws Exception {
        File file = File.createTempFile("archive", ".zip");
        Files.write(file.toPath(), bytes);
        return file;
    }
}
