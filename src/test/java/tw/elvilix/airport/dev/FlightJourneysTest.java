/*
 * Drives the FlightJourneys plugin through the bridge and checks the stored state it returns. Each
 * test starts from a launched activity with notification permission granted. flight() builds
 * schedule rows relative to now, and update() sends one update action and asserts that it
 * succeeded. The tests cover the update actions, guest-to-account scoping, and ingest of flight
 * service snapshots into events and notifications. They also cover refresh from a schedule file
 * written under WebLayer.standIns(), by call and by the background job, reminder alarms and their
 * rebuild after boot, and map-update events with the sound preview and channel settings.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FlightJourneysTest {
    WebLayer web;

    @Before public void start() {
        // Permission is granted before launch, so the activity starts with notifications allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        web = WebLayer.launch();
    }

    /** A schedule row as the flight service sends it, leaving in the given number of minutes. */
    static JSONObject flight(String code, long minutes, String gate, String remark) throws Exception {
        // Truncated to the minute and placed at UTC+8: a run at 10:15:42 UTC with minutes 180
        // gives 21:15+08:00, and date takes the +08:00 local date, which can be a day ahead of
        // UTC.
        var scheduled = Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES).atOffset(ZoneOffset.ofHours(8));
        return new JSONObject().put("airport", "RCTP").put("code", code).put("kind", "departure")
            .put("date", scheduled.toLocalDate().toString()).put("scheduled", scheduled.toString())
            .put("remark", remark).put("gate", gate).put("terminal", "T1").put("other", "FRA");
    }

    /**
     * Sends the action and its data in one call and fails with the action name and answer if
     * refused; otherwise it returns the store snapshot the plugin answers with.
     */
    JSObject update(String action, JSONObject data) {
        WebLayer.Answer answer = web.call("FlightJourneys", "update", new JSObject().put("action", action).put("data", data));
        assertTrue(action + ": " + answer, answer.success);
        return answer.data;
    }

    NotificationManager notifications() { return web.activity.getSystemService(NotificationManager.class); }

    @Test public void updateCommandsShapeTheStore() throws Exception {
        JSONObject row = flight("CI 61", 180, "A5", "準時");
        String key = update("add", new JSONObject().put("flight", row)).getString("selectedKey");
        // Adding the same row again returns the same key, so a duplicate is not added.
        assertEquals(key, update("add", new JSONObject().put("flight", row)).getString("selectedKey"));
        JSONObject track = update("edit", new JSONObject().put("key", key).put("role", "pickup").put("lead", 120)).getJSONArray("tracks").getJSONObject(0);
        assertEquals("pickup", track.getString("role"));
        assertEquals(120, track.getInt("lead"));
        JSONObject drive = new JSONObject().put("airport", "RCTP").put("terminal", "T1").put("mode", "to").put("entry", "drive").put("place", "P1");
        assertEquals("P1", update("transport", new JSONObject().put("key", key).put("choice", drive)).getJSONArray("tracks").getJSONObject(0).getJSONObject("transport").getString("place"));
        // drive.put changes the same object to place P4, and that choice is refused where P1 was
        // accepted.
        assertFalse(web.call("FlightJourneys", "update", new JSObject().put("action", "transport")
            .put("data", new JSONObject().put("key", key).put("choice", drive.put("place", "P4")))).success);
        assertTrue(update("settings", new JSONObject().put("background", true)).getBoolean("background"));
        // Turning background refresh on leaves a pending job under id 441001.
        assertNotNull(shadowOf(web.activity.getSystemService(JobScheduler.class)).getPendingJob(441001));
        update("favorite", new JSONObject().put("airport", "RCTP"));
        update("favorite", new JSONObject().put("airport", "RCSS"));
        // Favorites are kept in the order added, RCTP then RCSS; moving RCSS by -1 puts it first.
        assertEquals("[\"RCSS\",\"RCTP\"]", update("reorder", new JSONObject().put("airport", "RCSS").put("delta", -1)).getJSONArray("favorites").toString());
        // The latest recent airport comes first.
        assertEquals("RCKH", update("recent", new JSONObject().put("airport", "RCKH")).getJSONArray("recent").getString(0));
        assertEquals(0, update("remove", new JSONObject().put("key", key)).getJSONArray("tracks").length());

        update("add", new JSONObject().put("flight", row));
        // The owner has mixed case and a trailing space; the guest scope still counts the one
        // track added just before.
        JSObject account = web.call("FlightJourneys", "scope", new JSObject().put("owner", "Traveller@Example.com ")).data;
        assertTrue(account.getBool("accountScoped"));
        assertEquals(1, account.getInteger("guestTrackCount").intValue());
        JSObject merged = update("merge-guest", new JSONObject());
        // Merging brings the guest track into the account: one added, one track in all.
        assertEquals(1, merged.getInteger("mergeAdded").intValue());
        assertEquals(1, merged.getJSONArray("tracks").length());
        // Back in the guest scope, after the merge, no tracks remain.
        assertEquals(0, web.call("FlightJourneys", "scope", new JSObject().put("owner", "")).data.getJSONArray("tracks").length());
    }

    @Test public void ingestRaisesOneEventPerChangeAndNotifies() throws Exception {
        // Enabling notifications answers with notifications true.
        assertTrue(web.call("FlightJourneys", "enableNotifications").data.getBoolean("notifications"));
        update("add", new JSONObject().put("flight", flight("BR 12", 240, "A5", "")));
        JSObject first = new JSObject().put("airport", "RCTP").put("status", "live").put("fetched_at", Instant.now().atOffset(ZoneOffset.ofHours(8)).toString())
            .put("services", new JSONArray().put(flight("BR 12", 240, "A5", "")));
        // The first snapshot only sets the baseline, so it raises no event.
        assertEquals(0, web.call("FlightJourneys", "ingest", new JSObject().put("payload", first)).data.getJSONArray("events").length());
        // Copies the snapshot, moves fetched_at one second later and changes the gate from A5 to
        // B7.
        JSObject changed = new JSObject(first.toString()).put("fetched_at", Instant.now().plusSeconds(1).atOffset(ZoneOffset.ofHours(8)).toString())
            .put("services", new JSONArray().put(flight("BR 12", 240, "B7", "")));
        JSONArray events = web.call("FlightJourneys", "ingest", new JSObject().put("payload", changed)).data.getJSONArray("events");
        assertEquals(1, events.length());
        // A change without a remark says the schedule changed.
        assertEquals("班表異動 · 登機門 B7", events.getJSONObject(0).getString("body"));
        // Ingesting the same changed snapshot again still leaves one event and one posted
        // notification.
        assertEquals(1, web.call("FlightJourneys", "ingest", new JSObject().put("payload", changed)).data.getJSONArray("events").length());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

        // An ingest sent right after a scope change lands in the new scope, even while the change
        // still waits on the worker (held here by the store's lock).
        web.call("FlightJourneys", "scope", new JSObject().put("owner", "traveller@example.com"));
        // The flight is added while the account owner is in scope, then the guest scope returns,
        // so the account holds an A5 track.
        update("add", new JSONObject().put("flight", flight("BR 12", 240, "A5", "")));
        web.call("FlightJourneys", "scope", new JSObject().put("owner", ""));
        String ingested;
        // Holding the class lock keeps the store busy; the scope and ingest requests go out with
        // send, and AppLaunch state still answers, so the bridge is not blocked meanwhile.
        synchronized (FlightJourneyStore.class) {
            web.send("FlightJourneys", "scope", new JSObject().put("owner", "traveller@example.com"));
            ingested = web.send("FlightJourneys", "ingest", new JSObject().put("payload", changed));
            web.call("AppLaunch", "state");
        }
        // Once the lock is released, the ingest answers with the account's track, now at gate B7.
        assertEquals("B7", web.await(ingested).data.getJSONArray("tracks").getJSONObject(0).getJSONObject("flight").getString("gate"));
    }

    @Test public void refreshTakesTheFlightServiceScheduleAndItsChanges() throws Exception {
        File data = WebLayer.standIns();
        File schedule = new File(data, "schedules/RCTP.json");
        JSONObject row = flight("CI 61", 300, "A5", "準時");
        // Writes one row as the RCTP schedule that refresh will fetch.
        Files.write(schedule.toPath(), new JSONObject().put("services", new JSONArray().put(row)).toString().getBytes(StandardCharsets.UTF_8));
        update("settings", new JSONObject().put("notifications", true));
        // The tracked copy has no gate, so a gate in the answer can only come from the refresh.
        update("add", new JSONObject().put("flight", new JSONObject(row.toString()).put("gate", "")));
        JSONObject track = web.call("FlightJourneys", "refresh").data.getJSONArray("tracks").getJSONObject(0);
        assertTrue(track.getBoolean("fresh"));
        assertEquals("A5", track.getJSONObject("flight").getString("gate"));

        // row.put changes the shared row to gate C3 before it is written out.
        Files.write(schedule.toPath(), new JSONObject().put("services", new JSONArray().put(row.put("gate", "C3"))).toString().getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000);
        JSObject refreshed = web.call("FlightJourneys", "refresh").data;
        assertEquals("C3", refreshed.getJSONArray("tracks").getJSONObject(0).getJSONObject("flight").getString("gate"));
        // The gate change raises one event, and its notification title names the flight.
        assertEquals(1, refreshed.getJSONArray("events").length());
        assertEquals("CI 61 航班資訊更新", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title"));

        // The background job refreshes the same way.
        Files.write(schedule.toPath(), new JSONObject().put("services", new JSONArray().put(row.put("gate", "D1"))).toString().getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000);
        // onStartJob is called directly with null parameters; the store is then polled for up to
        // ten seconds, because the job writes it later.
        Robolectric.buildService(JourneyRefreshService.class).create().get().onStartJob(null);
        long end = System.currentTimeMillis() + 10_000;
        while (!FlightJourneyStore.load(web.activity).toString().contains("\"gate\":\"D1\"") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(FlightJourneyStore.load(web.activity).toString().contains("\"gate\":\"D1\""));
        // The stub server's request log shows the schedule GET for RCTP.
        assertTrue(StubServers.requests().contains("www.flight-service.example GET /api/schedule?airport=RCTP"));
    }

    @Test public void remindersAlarmPostAndAreRebuiltAfterBoot() throws Exception {
        update("settings", new JSONObject().put("notifications", true));
        String key = update("add", new JSONObject().put("flight", flight("CI 61", 90, "A5", "準時"))).getString("selectedKey");
        AlarmManager alarms = web.activity.getSystemService(AlarmManager.class);
        // With notifications on, a flight 90 minutes out schedules one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(alarms).getScheduledAlarms().clear();
        // Clears the alarms and sends BOOT_COMPLETED straight to the receiver, which schedules the
        // reminder again.
        web.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(web.activity, JourneyAlarmReceiver.class));
        WebLayer.idle();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Firing the alarm's PendingIntent posts the reminder and marks the track reminderSent.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        WebLayer.idle();
        assertTrue(FlightJourneyStore.track(FlightJourneyStore.load(web.activity), key).getBoolean("reminderSent"));
        assertEquals("CI 61 行程提醒", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test public void mapUpdatesRaiseAndResolveEventsAndThePreviewSounds() throws Exception {
        JSONArray rows = new JSONArray().put(new JSONObject().put("airport", "RCTP").put("version", "v2-7d1e9b3c5a2f8e40").put("updateAvailable", true).put("name", "桃園機場"));
        JSONObject event = web.call("FlightJourneys", "mapUpdates", new JSObject().put("rows", rows)).data.getJSONArray("events").getJSONObject(0);
        // The event id joins map, the airport and the version with "|".
        assertEquals("map|RCTP|v2-7d1e9b3c5a2f8e40", event.getString("id"));
        assertFalse(event.getBoolean("read"));
        // With no rows the same event is still listed, but now as resolved.
        event = web.call("FlightJourneys", "mapUpdates", new JSObject().put("rows", new JSONArray())).data.getJSONArray("events").getJSONObject(0);
        assertTrue(event.getBoolean("resolved"));
        // The device's player knows the chime: a 400 ms sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        assertTrue(web.call("FlightJourneys", "previewSound").success);
        assertTrue(web.call("FlightJourneys", "notificationSettings").success);
        // Opening the notification settings starts an activity aimed at this channel id.
        assertEquals("flight_boarding_chime_v1", shadowOf(web.activity).getNextStartedActivity().getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));
    }
}
