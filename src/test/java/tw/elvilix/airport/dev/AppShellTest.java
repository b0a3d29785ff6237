/*
 * Exercises SystemBars, AppHaptics and DeviceLoad on a launched activity. The window background is
 * read from the decor view's ColorDrawable. It keeps the brand colour while the launch cover is up
 * and follows the requested style afterwards, with DEFAULT following the night qualifier. Haptic
 * ticks are limited in rate, and a power-save broadcast reaches page listeners as a DeviceLoad
 * change event.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Casts without a check, so it only works while the decor view background is a ColorDrawable.
     */
    static int background(WebLayer web) {
        return ((ColorDrawable) web.activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test public void systemBarsKeepTheBrandWhileCoveredThenFollowTheStyle() {
        WebLayer web = WebLayer.launch();
        assertTrue(web.call("SystemBars", "setStyle", new JSObject().put("style", "LIGHT")).success);
        // The call succeeds, yet the brand colour stays while the launch is still pending.
        assertEquals(BrandLaunchController.BACKGROUND, background(web));

        // Once the cover is finished, DARK gives the dark colour and LIGHT the light one.
        web.finishLaunch();
        web.call("SystemBars", "setStyle", new JSObject().put("style", "DARK"));
        assertEquals(Color.parseColor("#0c1925"), background(web));
        web.call("SystemBars", "setStyle", new JSObject().put("style", "LIGHT"));
        assertEquals(Color.parseColor("#f3f7f8"), background(web));
        // A gesture-bar style leaves the remembered window style alone.
        web.call("SystemBars", "setStyle", new JSObject().put("style", "DARK").put("bar", "NavigationBar"));
        assertEquals(Color.parseColor("#f3f7f8"), background(web));
        // With the night qualifier added, DEFAULT resolves to the same dark colour as DARK.
        RuntimeEnvironment.setQualifiers("+night");
        web.call("SystemBars", "setStyle", new JSObject().put("style", "DEFAULT"));
        assertEquals(Color.parseColor("#0c1925"), background(web));
    }

    @Test public void hapticTicksAreThrottled() {
        WebLayer web = WebLayer.launch();
        assertTrue(web.call("AppHaptics", "selectionChanged").data.getBool("performed"));
        // A second tick right after the first is not performed; after WebLayer.idleFor(60) a tick
        // goes through again.
        assertFalse(web.call("AppHaptics", "selectionChanged").data.getBool("performed"));
        WebLayer.idleFor(60);
        assertTrue(web.call("AppHaptics", "selectionChanged").data.getBool("performed"));
    }

    @Test public void deviceLoadReportsPowerSaving() {
        WebLayer web = WebLayer.launch();
        List<WebLayer.Answer> changes = web.listen("DeviceLoad", "change");
        JSObject state = web.call("DeviceLoad", "getState").data;
        // The first state is level 0 and not low power.
        assertEquals(0, state.getInteger("level").intValue());
        assertFalse(state.getBool("lowPower"));
        shadowOf(web.activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        // setPackage makes the broadcast explicit to this app, so the app's own receiver gets it.
        web.activity.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED).setPackage(web.activity.getPackageName()));
        assertTrue(WebLayer.awaitSize(changes, 1).get(0).data.getBool("lowPower"));
        // recordQuality accepts a free-form sample string such as fps=58.
        assertTrue(web.call("DeviceLoad", "recordQuality", new JSObject().put("sample", "fps=58")).success);
    }
}
