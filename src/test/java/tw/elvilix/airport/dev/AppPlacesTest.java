/*
 * Checks the AppPlaces plugin through the bridge, with the Geocoder replaced by
 * HostShadows.DeviceGeocoder, whose static results or error each test sets. Search results are
 * filtered to Taiwan and deduplicated by coordinates. Short queries and geocoder errors come back
 * as failures. Journey planning waits on an AlertDialog, and pressing its button or dismissing it
 * decides the answer.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.DeviceGeocoder.class)
public class AppPlacesTest {
    /**
     * The shadow's fields are static, so they are cleared after each test; otherwise one test's
     * results or error would answer the next test's search.
     */
    @After public void forget() {
        HostShadows.DeviceGeocoder.results = null;
        HostShadows.DeviceGeocoder.error = null;
    }

    @Test public void searchKeepsDistinctPlacesInTaiwan() throws Exception {
        WebLayer web = WebLayer.launch();
        assertTrue(web.call("AppPlaces", "available").data.getBool("available"));
        // Six addresses: the first two share coordinates, one lies in Tokyo, and the other three
        // are in Taiwan, including one at longitude 118.3592.
        HostShadows.DeviceGeocoder.results = Arrays.asList(
            HostShadows.DeviceGeocoder.place("桃園機場第一航廈", 25.0797, 121.2342),
            HostShadows.DeviceGeocoder.place("桃園機場第一航廈 入境", 25.0797, 121.2342),
            HostShadows.DeviceGeocoder.place("東京車站", 35.6812, 139.7671),
            HostShadows.DeviceGeocoder.place("松山機場", 25.0694, 121.5525),
            HostShadows.DeviceGeocoder.place("高雄機場", 22.5771, 120.3500),
            HostShadows.DeviceGeocoder.place("金門機場", 24.4279, 118.3592));
        JSONArray places = web.call("AppPlaces", "search", new JSObject().put("query", "機場")).data.getJSONArray("places");
        // Six in, four out: the second address at the first coordinates and the Tokyo address are
        // dropped, while the one at longitude 118.3592 is kept.
        assertEquals(4, places.length());
        // The id is built from latitude and longitude with six decimals, so 25.0797 becomes
        // 25.079700; the second place is the fourth input, so input order survives the filtering.
        assertEquals("device-place:25.079700:121.234200", places.getJSONObject(0).getString("id"));
        assertEquals("松山機場", places.getJSONObject(1).getString("name"));

        // A one-character query fails, while the two-character query above succeeds.
        assertFalse(web.call("AppPlaces", "search", new JSObject().put("query", "機")).success);
        HostShadows.DeviceGeocoder.error = "service unavailable";
        // With the error set, the shadow calls onError, and the plugin answers with this fixed
        // message instead of the service's text.
        assertEquals("地點服務暫時無法搜尋，請稍後重試或使用目前位置", web.call("AppPlaces", "search", new JSObject().put("query", "機場")).message);
    }

    @Test public void planningNeedsConsent() {
        WebLayer web = WebLayer.launch();
        String approved = web.send("AppPlaces", "confirmJourneyPlanning", new JSObject());
        // send returns at once without the answer, so the test waits until the dialog is showing
        // before touching it.
        WebLayer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the first request still waits on its dialog, a second call is refused.
        assertFalse(web.call("AppPlaces", "confirmJourneyPlanning").success);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(web.await(approved).data.getBool("approved"));

        String dismissed = web.send("AppPlaces", "confirmJourneyPlanning", new JSObject());
        // Waits for a different dialog object, because the first one stays the latest until
        // another is shown.
        WebLayer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the dialog instead of pressing a button answers with approved false.
        assertFalse(web.await(dismissed).data.getBool("approved"));
    }
}
