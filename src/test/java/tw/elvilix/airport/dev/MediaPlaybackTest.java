package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    static final String STREAM = "https://www.pov-audio.example/api/pov/live.m3u8?airport=RCTP&scope=airport&level=0&boarding=0&metro=0&ambience=0";
    Application app;
    WebLayer web;

    @Before public void start() {
        // The device's player: every source runs for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        app = RuntimeEnvironment.getApplication();
        web = WebLayer.launch();
    }

    /** The service that the plugin asked Android to start, created and given its start command. */
    <T extends Service> ServiceController<T> started(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        WebLayer.idle();
        return service;
    }

    static List<String> states(List<WebLayer.Answer> events) {
        return events.stream().map(event -> event.data.getString("state")).collect(Collectors.toList());
    }

    @Test public void povStreamPlaysForItsOwnerOnly() {
        List<WebLayer.Answer> playback = web.listen("POVAudio", "playback");
        assertFalse(web.call("POVAudio", "play", new JSObject().put("url", STREAM.replace("RCTP", "XXXX")).put("owner", "pov")).success);
        assertTrue(web.call("POVAudio", "play", new JSObject().put("url", STREAM).put("owner", "pov")).success);
        ServiceController<POVAudioService> service = started(POVAudioService.class);
        assertEquals("目前 POV · 聲音直播", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        // Once the stream's position advances, it is playing.
        WebLayer.idleFor(2_500);
        assertEquals("starting", states(playback).get(0));
        assertTrue(states(playback).toString(), states(playback).contains("playing"));

        int events = playback.size();
        web.call("POVAudio", "pause", new JSObject().put("owner", "someone-else"));
        assertEquals(events, playback.size());
        web.call("POVAudio", "pause", new JSObject().put("owner", "pov"));
        assertEquals("paused", states(playback).get(events));
        web.call("POVAudio", "stop", new JSObject().put("owner", "pov"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    static JSONArray playlist() throws Exception {
        JSONArray tracks = new JSONArray();
        for (char digit : new char[] {'a', 'b', 'c'})
            tracks.put(new JSONObject().put("id", "song-" + digit).put("title", "航廈之歌 " + digit)
                .put("audio_url", "https://www.media-host.example/api/airport-music/RCTP/media/" + String.valueOf(digit).repeat(64)));
        return tracks;
    }

    @Test public void airportMusicFollowsItsOwnersQueue() throws Exception {
        assertFalse(web.call("AirportMusic", "play", new JSObject().put("owner", "").put("airport", "RCTP").put("tracks", playlist())).success);
        assertFalse(web.call("AirportMusic", "play", new JSObject().put("owner", "music").put("airport", "RCSS").put("tracks", playlist())).success);
        assertTrue(web.call("AirportMusic", "play", new JSObject().put("owner", "music").put("airport", "RCTP").put("tracks", playlist())).success);
        ServiceController<AirportMusicService> service = started(AirportMusicService.class);
        assertEquals("playing", web.call("AirportMusic", "status", new JSObject().put("owner", "music")).data.getString("state"));
        assertEquals("stopped", web.call("AirportMusic", "status", new JSObject().put("owner", "other")).data.getString("state"));

        web.call("AirportMusic", "next", new JSObject().put("owner", "music"));
        web.call("AirportMusic", "next", new JSObject().put("owner", "other"));
        WebLayer.idle();
        assertEquals(1, web.call("AirportMusic", "status", new JSObject().put("owner", "music")).data.getInteger("index").intValue());
        web.call("AirportMusic", "previous", new JSObject().put("owner", "music"));
        WebLayer.idle();
        assertEquals(0, web.call("AirportMusic", "status", new JSObject().put("owner", "music")).data.getInteger("index").intValue());
        web.call("AirportMusic", "configure", new JSObject().put("owner", "music").put("volume", 0.8));
        assertEquals(0.8, web.call("AirportMusic", "status", new JSObject().put("owner", "music")).data.getDouble("volume"), 1e-6);

        web.call("AirportMusic", "pause", new JSObject().put("owner", "music"));
        assertEquals("paused", web.call("AirportMusic", "status", new JSObject().put("owner", "music")).data.getString("state"));
        web.call("AirportMusic", "stop", new JSObject().put("owner", "music"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A play command whose queue comes with no owner plays it as the service's own.
        Robolectric.buildService(AirportMusicService.class, new Intent(app, AirportMusicService.class).setAction("airport.music.PLAY")
            .putExtra("tracks", playlist().toString()).putExtra("airport", "RCTP")).create().startCommand(0, 1);
        WebLayer.idle();
        assertEquals("playing", AirportMusicService.snapshot("").getString("state"));
    }
}
