/*
 * Robolectric tests of the guidance features of FlightJourneys: arrival detection on a walk, a
 * weak-signal alarm and transfer reminders, each of which posts a notification. Before each test,
 * start() grants location and notification permission, launches the activity, turns notifications
 * on in the settings and starts AppLocation, which the tests depend on for fixes to reach
 * guidance. Fixes are injected through the shadow LocationManager, and alarms are fired by sending
 * the PendingIntent of the next scheduled alarm. A tap is played back by giving the notification's
 * saved intent to the running activity as a new intent, which the tests expect to emit
 * openTransport.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportGuidanceTest {
    static final double FROM_LAT = 25.0770, FROM_LON = 121.2320, TO_LAT = 25.0800, TO_LON = 121.2340;
    WebLayer web;

    @Before public void start() throws Exception {
        // Permissions are granted before launch, so the plugins find them in place from the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        web = WebLayer.launch();
        assertTrue(web.call("FlightJourneys", "update", new JSObject().put("action", "settings").put("data", new JSONObject().put("notifications", true))).success);
        assertTrue(web.call("AppLocation", "setEnabled", new JSObject().put("enabled", true)).data.getBool("running"));
    }

    /** A GPS fix taken the given milliseconds ago (the wall clock runs on its own here). */
    void fix(double latitude, double longitude, long age) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // The fix time is set on the wall clock, age milliseconds in the past, while the
        // elapsed-realtime stamp follows Robolectric's clock. This lets the caller choose how old
        // the fix looks.
        location.setTime(System.currentTimeMillis() - age);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(web.activity.getSystemService(LocationManager.class)).simulateLocation(location);
        // The location service hands on at most one fix a second.
        WebLayer.idleFor(4_000);
    }

    /**
     * The walk runs from the FROM point to the TO point, with key "walk-1" and revision 1. The
     * tests expect an owner of "" to be accepted and any other owner to be refused.
     */
    JSObject walk(String owner) throws Exception {
        return new JSObject().put("owner", owner).put("active", true).put("key", "walk-1").put("revision", 1)
            .put("walk", new JSONObject().put("key", "walk-1").put("purpose", "walk-arrival").put("name", "第一航廈")
                .put("from", new JSONObject().put("latitude", FROM_LAT).put("longitude", FROM_LON))
                .put("to", new JSONObject().put("latitude", TO_LAT).put("longitude", TO_LON)));
    }

    List<Notification> notifications() { return shadowOf(web.activity.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /** Taps a notification: its intent comes back to the running MainActivity. */
    void tap(Notification notification) {
        // This reads back the Intent stored in the notification's content PendingIntent, which is
        // the intent a real tap would deliver.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        web.controller.newIntent(intent);
        WebLayer.idle();
    }

    @Test public void walkToTheArrivalPointNotifiesOnceAndOpensTransport() throws Exception {
        List<WebLayer.Answer> notices = web.listen("FlightJourneys", "guidanceNotice");
        List<WebLayer.Answer> opened = web.listen("FlightJourneys", "openTransport");
        // Monitoring for a different owner is not activated, while the empty owner below is.
        assertFalse(web.call("FlightJourneys", "guidanceMonitoring", walk("someone@example.com")).data.getBool("active"));
        assertTrue(web.call("FlightJourneys", "guidanceMonitoring", walk("")).data.getBool("active"));
        // Three fixes over 8 s at the arrival point.
        for (long age = 10_000; age >= 2_000; age -= 4_000) fix(TO_LAT, TO_LON, age);
        assertEquals("walk-arrival", WebLayer.awaitSize(notices, 1).get(0).data.getString("kind"));
        assertEquals("已抵達目的地", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Progress requested for another owner comes back as an empty object.
        assertEquals(new JSObject().toString(), web.call("FlightJourneys", "guidanceProgress", new JSObject().put("owner", "someone@example.com")).data.toString());
        assertEquals("arrive", web.call("FlightJourneys", "guidanceProgress", new JSObject().put("owner", "")).data.getString("action"));
        // Reading progress a second time returns nothing, so the arrive action is given out only
        // once.
        assertEquals(0, web.call("FlightJourneys", "guidanceProgress", new JSObject().put("owner", "")).data.length());

        tap(notifications().get(0));
        assertEquals(1, WebLayer.awaitSize(opened, 1).size());
        assertTrue(web.call("FlightJourneys", "state").data.getBool("pendingTransport"));
        // The pending flag reads true once and false on the next state call, so reading state
        // clears it.
        assertFalse(web.call("FlightJourneys", "state").data.getBool("pendingTransport"));
    }

    @Test public void withoutFixesTheWeakAlarmWarnsAndAFixMovesIt() throws Exception {
        AlarmManager alarms = web.activity.getSystemService(AlarmManager.class);
        // The last fix came 20 s ago: the watch fires at once.
        assertTrue(web.call("FlightJourneys", "guidanceMonitoring", walk("").put("lastFixAt", System.currentTimeMillis() - 20_000)).data.getBool("active"));
        // The first trigger time is recorded so the test can check that a later fix pushed the
        // alarm back by at least 10 s.
        long armed = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        // Sending the operation directly fires the alarm without advancing any clock.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        WebLayer.idle();
        assertEquals("定位訊號不足", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        fix(FROM_LAT, FROM_LON, 0);
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime >= armed + 10_000);
    }

    @Test public void transferReminderAlarmPostsAndItsTapOpensTransport() throws Exception {
        List<WebLayer.Answer> opened = web.listen("FlightJourneys", "openTransport");
        long now = System.currentTimeMillis();
        // The reminder is due 1.5 s from now by the wall clock, and the first two calls below
        // change only the owner or the time.
        JSObject rule = new JSObject().put("key", "transfer-1").put("station", "機場第一航廈站").put("nextService", "A1 普通車").put("at", now + 1_500);
        assertFalse(web.call("FlightJourneys", "transferReminder", new JSObject(rule.toString()).put("owner", "someone@example.com")).data.getBool("scheduled"));
        // A due time 10 minutes in the past is not scheduled.
        assertFalse(web.call("FlightJourneys", "transferReminder", new JSObject(rule.toString()).put("owner", "").put("at", now - 600_000)).data.getBool("scheduled"));
        assertTrue(web.call("FlightJourneys", "transferReminder", new JSObject(rule.toString()).put("owner", "")).data.getBool("scheduled"));
        AlarmManager alarms = web.activity.getSystemService(AlarmManager.class);
        // The wall clock runs in real time here, so the test really sleeps until the due time has
        // passed before firing the alarm.
        Thread.sleep(1_600);
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        WebLayer.idle();
        Notification posted = notifications().get(0);
        assertEquals("準備下車轉乘", posted.extras.getString(Notification.EXTRA_TITLE));
        tap(posted);
        assertEquals(1, WebLayer.awaitSize(opened, 1).size());
    }
}
