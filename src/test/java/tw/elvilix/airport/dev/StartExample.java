package tw.elvilix.airport.dev;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and plays the start page's part through the bridge, with
 * the stand-in servers of stubs/ running. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        WebLayer.standIns();
        WebLayer web = WebLayer.launch();
        int plugins = 0;
        for (String name : new String[] {"SystemBars", "AppLaunch", "MapPackages", "Members", "AppHaptics", "DeviceLoad", "BrandAssets",
                "FlightJourneys", "POVAudio", "AirportMusic", "AppLocation", "AppHeading", "AppPlaces", "NativeTransportMap"})
            if (web.activity.getBridge().getPlugin(name) != null) plugins++;
        System.out.println("MainActivity started; the bridge holds " + plugins + " of the app's 14 plugins");
        JSObject state = web.call("AppLaunch", "state").data;
        System.out.println("AppLaunch.state -> " + state);
        String ready = web.send("AppLaunch", "ready", new JSObject().put("generation", state.getInteger("generation")));
        WebLayer.idleFor(1500);
        System.out.println("AppLaunch.ready -> " + web.await(ready));
        System.out.println("brand cover on screen: " + web.activity.isBrandLaunchPending());
    }
}
