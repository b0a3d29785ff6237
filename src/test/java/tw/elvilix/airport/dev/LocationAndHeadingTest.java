/*
 * Tests AppHeading and AppLocation. Heading needs a recent, accurate reference fix before it
 * follows the rotation-vector sensor and emits heading events. A location session runs in
 * AppLocationService as a foreground service, and the stop action on its notification ends the
 * session. Without location permission, the session reports error 1 in both the event and the
 * status.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationAndHeadingTest {
    /**
     * A fix at fixed coordinates, age milliseconds old, with the given accuracy.
     */
    static JSObject reference(long age, double accuracy) {
        return new JSObject().put("latitude", 25.0797).put("longitude", 121.2342).put("accuracy", accuracy)
            .put("timestamp", System.currentTimeMillis() - age);
    }

    @Test public void headingFollowsTheRotationSensorAfterAReference() throws Exception {
        WebLayer web = WebLayer.launch();
        SensorManager sensors = web.activity.getSystemService(SensorManager.class);
        // The shadow sensor manager has no rotation-vector sensor until one is added.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        List<WebLayer.Answer> headings = web.listen("AppHeading", "heading");
        // A reference 20 000 ms old and one with accuracy 120 are refused; a fresh one with
        // accuracy 10 is accepted.
        assertFalse(web.call("AppHeading", "reference", reference(20_000, 10)).success);
        assertFalse(web.call("AppHeading", "reference", reference(0, 120)).success);
        assertTrue(web.call("AppHeading", "reference", reference(0, 10)).success);
        assertTrue(web.call("AppHeading", "setEnabled", new JSObject().put("enabled", true)).data.getBool("running"));
        // The device reports the sensor accurate, then a reading of the phone lying flat.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) listener.onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // Listeners first hear that accuracy is HIGH, and the clock then runs before the reading
        // arrives.
        WebLayer.idleFor(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(new float[] {0, 0, 0, 1, 0.1f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Waits for the first heading event from the listener registered before the sensor
        // readings.
        JSObject heading = WebLayer.awaitSize(headings, 1).get(0).data;
        assertTrue(heading.getBool("reliable"));
        double value = heading.getDouble("heading");
        // Only the range is checked: 0 inclusive up to 360 exclusive.
        assertTrue(value >= 0 && value < 360);
    }

    void fix(WebLayer web) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0797);
        location.setLongitude(121.2342);
        location.setAccuracy(8);
        // Stamped with the current time on both the wall clock and the elapsed-realtime clock,
        // with accuracy 8; idle then delivers it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(web.activity.getSystemService(LocationManager.class)).simulateLocation(location);
        WebLayer.idle();
    }

    @Test public void locationSessionRunsInTheForegroundServiceUntilItsStopAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        WebLayer web = WebLayer.launch();
        List<WebLayer.Answer> positions = web.listen("AppLocation", "position");
        assertTrue(web.call("AppLocation", "setEnabled", new JSObject().put("enabled", true)).data.getBool("enabled"));
        // Enabling starts AppLocationService, but the shadow only records the intent, so the test
        // builds the service from it and runs its start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<AppLocationService> service = Robolectric.buildService(AppLocationService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The first notification action is the stop action.
        assertEquals("停止定位", notification.actions[0].title.toString());

        // Counts the events already received, so the new fix is read at index before.
        int before = positions.size();
        fix(web);
        assertEquals(25.0797, WebLayer.awaitSize(positions, before + 1).get(before).data.getJSObject("coords").getDouble("latitude"), 1e-9);
        JSObject status = web.call("AppLocation", "status").data;
        // Status reports a background session and the fix's accuracy of 8.
        assertTrue(status.getBool("background"));
        assertEquals(8, status.getJSObject("position").getJSObject("coords").getInteger("accuracy").intValue());

        // Delivers the stop action's saved intent as the second start command.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        // The next position event says the session is no longer enabled.
        assertFalse(WebLayer.awaitSize(positions, before + 2).get(before + 1).data.getBool("session_enabled"));
        assertFalse(web.call("AppLocation", "status").data.getBool("enabled"));
    }

    @Test public void withoutPermissionTheSessionReportsErrorOne() {
        WebLayer web = WebLayer.launch();
        List<WebLayer.Answer> positions = web.listen("AppLocation", "position");
        web.call("AppLocation", "setEnabled", new JSObject().put("enabled", true));
        // With no permission granted, the first position event carries error 1, and status repeats
        // it.
        assertEquals(1, WebLayer.awaitSize(positions, 1).get(0).data.getInteger("error").intValue());
        assertEquals(1, web.call("AppLocation", "status").data.getInteger("error").intValue());
    }
}
