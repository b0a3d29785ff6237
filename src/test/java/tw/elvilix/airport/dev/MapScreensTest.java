package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageButton;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    @Test public void entryOverlayShowsHidesAndReportsItsBackButton() {
        WebLayer web = WebLayer.launch();
        List<WebLayer.Answer> actions = web.listen("MapPackages", "entryLoadingAction");
        web.call("MapPackages", "entryLoading", new JSObject().put("token", "a").put("visible", true));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        web.call("MapPackages", "entryLoading", new JSObject().put("token", "a").put("visible", false));
        assertFalse(first.isShowing());

        web.call("MapPackages", "entryLoading", new JSObject().put("token", "b").put("visible", true).put("dark", true));
        Dialog second = ShadowDialog.getLatestDialog();
        WebLayer.views(second.getWindow().getDecorView(), ImageButton.class).get(0).performClick();
        JSObject event = WebLayer.awaitSize(actions, 1).get(0).data;
        assertEquals("b", event.getString("token"));
        assertTrue(event.getBool("cancelled"));
        assertFalse(second.isShowing());
    }

    @Test public void trackingPromptsAnswerOnceAtATime() {
        WebLayer web = WebLayer.launch();
        String location = web.send("MapPackages", "confirmLocationTracking", new JSObject());
        WebLayer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BUSY", web.call("MapPackages", "confirmRailGuidanceTracking").code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(web.await(location).data.getBool("confirmed"));

        String rail = web.send("MapPackages", "confirmRailGuidanceTracking", new JSObject());
        WebLayer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(web.await(rail).data.getBool("confirmed"));
    }

    @Test public void linksGoOnlyWhereTheyMay() {
        WebLayer web = WebLayer.launch();
        assertTrue(web.call("MapPackages", "copyAirportLink", new JSObject().put("airport", "RCKH")).success);
        ClipboardManager clipboard = web.activity.getSystemService(ClipboardManager.class);
        assertEquals("https://www.app-site.example/?airport=RCKH", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("AIRPORT", web.call("MapPackages", "copyAirportLink", new JSObject().put("airport", "KHH")).code);

        assertTrue(web.call("MapPackages", "openTransportLink", new JSObject().put("url", "https://www.tymetro.com.tw/tymetro-new/tw/")).success);
        Intent opened = shadowOf(web.activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.tymetro.com.tw/tymetro-new/tw/"), opened.getData());
        assertTrue(web.call("MapPackages", "openTransportLink", new JSObject().put("url",
            "https://www.google.com/maps/dir/?api=1&destination=25.0797,121.2342&travelmode=transit")).success);
        assertFalse(web.call("MapPackages", "openTransportLink", new JSObject().put("url", "https://www.tymetro.com.tw.evil.example/")).success);
        assertFalse(web.call("MapPackages", "openTransportLink", new JSObject().put("url", "https://www.google.com/maps/dir/?api=1&key=x&destination=a")).success);

        assertTrue(web.call("MapPackages", "openExternal", new JSObject().put("url", "https://www.app-site.example/privacy")).success);
        assertFalse(web.call("MapPackages", "openExternal", new JSObject().put("url", "http://www.app-site.example/privacy")).success);
        assertFalse(web.call("MapPackages", "openExternal", new JSObject().put("url", "https://user@www.app-site.example/")).success);
    }

    @Test public void sceneCaptureWaitsForASizedView() {
        WebLayer web = WebLayer.launch();
        // Robolectric's WebView has no renderer and so never gets a size: PixelCopy has nothing to
        // read here.
        assertEquals("CAPTURE_NOT_READY", web.call("MapPackages", "captureScene", new JSObject().put("airport", "RCTP")).code);
        assertEquals("AIRPORT", web.call("MapPackages", "captureScene", new JSObject().put("airport", "../x")).code);
    }
}
