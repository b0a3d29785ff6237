/*
 * Checks launch. The bridge has each of the fourteen listed plugins, and AppLaunch.state reports a
 * pending cover with a generation. ready removes the cover only for the current generation and
 * only from the app's own page. A ready for another generation is answered but not accepted, while
 * one sent after the WebView loads another origin fails and leaves the cover.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchBuildsTheBridgeAndTheStartPageFinishesTheCover() {
        WebLayer web = WebLayer.launch();
        for (String plugin : new String[] {"SystemBars", "AppLaunch", "MapPackages", "Members", "AppHaptics", "DeviceLoad",
                "BrandAssets", "FlightJourneys", "POVAudio", "AirportMusic", "AppLocation", "AppHeading", "AppPlaces",
                "NativeTransportMap"})
            assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
        ViewGroup content = web.activity.findViewById(android.R.id.content);
        // Child count while the cover is up; finishing it must remove exactly one view.
        int covered = content.getChildCount();
        JSObject state = web.call("AppLaunch", "state").data;
        assertTrue(state.getBool("pending"));
        int generation = state.getInteger("generation");

        // generation + 1 gets an answer, but with accepted false.
        assertEquals(false, web.call("AppLaunch", "ready", new JSObject().put("generation", generation + 1)).data.getBool("accepted"));
        String ready = web.send("AppLaunch", "ready", new JSObject().put("generation", generation));
        // ready goes out without waiting, and the clock runs WebLayer.idleFor(1500) before the
        // answer is read.
        WebLayer.idleFor(1500);
        assertTrue(web.await(ready).data.getBool("accepted"));
        assertFalse(web.activity.isBrandLaunchPending());
        assertEquals(covered - 1, content.getChildCount());
    }

    @Test public void readyFromAnotherOriginIsRejected() {
        WebLayer web = WebLayer.launch();
        // Points the WebView at another origin before asking for the generation, so ready comes
        // from that page.
        web.activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
        int generation = web.call("AppLaunch", "state").data.getInteger("generation");
        assertFalse(web.call("AppLaunch", "ready", new JSObject().put("generation", generation)).success);
        assertTrue(web.activity.isBrandLaunchPending());
    }
}
