/*
 * Robolectric tests that drive the NativeTransportMap plugin through WebLayer the way the page
 * would, sending page models and checking both the native NativeTransportPage view and the
 * transportAction events it reports. Each test launches a fresh activity and registers the
 * listener before rendering anything, so every event lands in the one list in the order it
 * happened. The first test runs one page through a fixed sequence: the modal is closed with back,
 * a button is clicked, a select value is picked, a repeated sequence is refused, heading and
 * position calls are filtered by session, then the page is closed and a reload retires the
 * document. The second test drags the bottom sheet with synthetic touches and reads which stop it
 * settles at.
 */
package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeTransportMapTest {
    /**
     * Every model carries this session. Click events echo it back, and heading or position calls
     * that name another session must leave the page untouched.
     */
    static final String SESSION = "transport-page-doc-1-route";
    WebLayer web;
    /**
     * The events only accumulate, so the n-th action is read as awaitSize(actions, n).get(n - 1).
     */
    List<WebLayer.Answer> actions;

    @Before public void start() {
        web = WebLayer.launch();
        actions = web.listen("NativeTransportMap", "transportAction");
    }

    /**
     * The select's option values "1" and "2" carry the labels "2" and "3", so the test can tell
     * whether a view shows a value or its label. With modal set, a card with id "notice" sits
     * above the rows.
     */
    static JSObject model(int sequence, String line, boolean modal) throws Exception {
        JSObject model = new JSObject().put("document", "doc-1").put("sequence", sequence).put("session", SESSION)
            .put("rows", new JSONArray()
                .put(new JSONObject().put("type", "button").put("id", "go").put("text", "出發"))
                .put(new JSONObject().put("type", "select").put("id", "line").put("text", "路線").put("value", line)
                    .put("options", new JSONArray().put(new JSONObject().put("value", "1").put("text", "2"))
                        .put(new JSONObject().put("value", "2").put("text", "3")))))
            .put("map", new JSONObject().put("airport", "RCTP").put("sections", new JSONArray().put(new JSONObject()
                .put("points", new JSONArray().put(new JSONObject().put("latitude", 25.07).put("longitude", 121.23))
                    .put(new JSONObject().put("latitude", 25.08).put("longitude", 121.24)))
                .put("stops", new JSONArray().put(new JSONObject().put("id", "A1").put("name", "機場第一航廈站").put("latitude", 25.08).put("longitude", 121.24))))));
        if (modal) model.put("modal", new JSONObject().put("id", "notice").put("type", "card").put("children",
            new JSONArray().put(new JSONObject().put("type", "note").put("text", "請留意末班車"))));
        return model;
    }

    /**
     * Returns null when no page is attached to the window, which is how the test checks that
     * closing removed the page.
     */
    NativeTransportPage page() {
        List<NativeTransportPage> pages = WebLayer.views(web.activity.getWindow().getDecorView(), NativeTransportPage.class);
        return pages.isEmpty() ? null : pages.get(0);
    }

    /**
     * Searches depth-first in drawing order and returns the first view whose content description
     * starts with the prefix. A prefix is enough because descriptions such as "路線，2" join the row
     * text with the shown label. If no view matches, it fails the test instead of returning null.
     */
    View described(View root, String prefix) {
        for (View view : WebLayer.views(root, View.class))
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix)) return view;
        throw new AssertionError("nothing described " + prefix);
    }

    @Test public void pageRendersAndReportsTheUsersActions() throws Exception {
        assertTrue(web.call("NativeTransportMap", "configuration").data.getBool("configured"));
        // Sequence 1 includes the modal, so the first back press below goes to the modal and not
        // to the page.
        assertTrue(web.call("NativeTransportMap", "renderTransportPage", model(1, "1", true)).data.getBool("presented"));
        NativeTransportPage page = page();
        assertNotNull(page);

        // Back with the modal open produces the first action, a close-dialog naming the modal's
        // id.
        web.activity.getOnBackPressedDispatcher().onBackPressed();
        JSONObject closed = WebLayer.awaitSize(actions, 1).get(0).data;
        assertEquals("close-dialog", closed.getString("kind"));
        assertEquals("notice", closed.getString("id"));

        // The render must send sequence 2, a higher number than before, or the page would refuse
        // it.
        assertTrue(web.call("NativeTransportMap", "renderTransportPage", model(2, "1", false)).data.getBool("presented"));
        described(page, "出發").performClick();
        JSONObject click = WebLayer.awaitSize(actions, 2).get(1).data;
        assertEquals("click", click.getString("kind"));
        assertEquals("go", click.getString("id"));
        assertEquals(SESSION, click.getString("session"));

        // The picker shows the label of the stored value "1", then takes option "2".
        described(page, "路線，2").performClick();
        // Idling lets the picker dialog appear before ShadowDialog.getLatestDialog reads it.
        WebLayer.idle();
        // The option labelled "3" carries the value "2", which the event must report.
        described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3").performClick();
        JSONObject chosen = WebLayer.awaitSize(actions, 3).get(2).data;
        assertEquals("value", chosen.getString("kind"));
        assertEquals("2", chosen.getString("value"));
        assertTrue(chosen.getBoolean("commit"));
        // Once the page is rendered with the stored value "2", the select shows that option's
        // label "3".
        assertTrue(web.call("NativeTransportMap", "renderTransportPage", model(3, "2", false)).data.getBool("presented"));
        assertNotNull(described(page, "路線，3"));

        // Sending sequence 3 a second time is refused, because the page was already rendered with
        // that number.
        assertFalse(web.call("NativeTransportMap", "renderTransportPage", model(3, "2", false)).data.getBool("presented"));
        web.call("NativeTransportMap", "headingTransportMap", new JSObject().put("session", "transport-page-doc-1-other").put("heading", 90));
        web.call("NativeTransportMap", "positionTransportMap", new JSObject().put("session", "transport-page-doc-1-other")
            .put("position", new JSONObject().put("latitude", 25.08).put("longitude", 121.24).put("accuracy", 5).put("timestamp", System.currentTimeMillis())));
        assertNull(page.heading);
        assertEquals(0, page.fixTimestamp);
        web.call("NativeTransportMap", "headingTransportMap", new JSObject().put("session", SESSION).put("heading", 90));
        assertEquals(90.0, page.heading, 0);
        // Locate with no fix yet says it is acquiring one; the fix that then comes clears the note.
        described(page, "跟隨目前位置").performClick();
        assertEquals("正在取得目前位置…", page.locate.getContentDescription().toString());
        web.call("NativeTransportMap", "positionTransportMap", new JSObject().put("session", SESSION)
            .put("position", new JSONObject().put("latitude", 25.08).put("longitude", 121.24).put("accuracy", 5).put("timestamp", System.currentTimeMillis())));
        assertEquals("跟隨目前位置", page.locate.getContentDescription().toString());
        assertEquals("", page.locationNote.getText().toString());

        // Closing with sequence 4 detaches the view, so page() finds nothing afterwards.
        assertTrue(web.call("NativeTransportMap", "closeTransportPage", new JSObject().put("document", "doc-1").put("sequence", 4).put("session", SESSION)).success);
        assertNull(page());
        // A new page load retires the document.
        web.activity.getBridge().getWebViewClient().onPageStarted(web.activity.getBridge().getWebView(), "https://localhost/", null);
        assertFalse(web.call("NativeTransportMap", "renderTransportPage", model(9, "2", false)).data.getBool("presented"));
    }

    /**
     * The first offset is sent as DOWN, the last as UP and any between as MOVE, all at the sheet's
     * centre. The times are measured from one shared down time, so their spacing sets the release
     * speed. With a single entry only a DOWN is sent. The final idle lets the sheet finish
     * settling before snap is read.
     */
    void drag(NativeTransportPage page, float[] offsets, long[] times) {
        float x = page.sheet.getWidth() / 2f, y = page.sheet.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int index = 0; index < offsets.length; index++) {
            int action = index == 0 ? MotionEvent.ACTION_DOWN : index == offsets.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + times[index], action, x, y + offsets[index], 0);
            page.sheet.dispatchTouchEvent(event);
            event.recycle();
        }
        WebLayer.idle();
    }

    @Test public void sheetSettlesAtTheStopAFlingOrADragPicks() throws Exception {
        assertTrue(web.call("NativeTransportMap", "renderTransportPage", model(1, "1", false)).data.getBool("presented"));
        NativeTransportPage page = page();
        // Idling 500 ms lets whatever the page schedules on presenting run before the starting
        // stop is checked.
        WebLayer.idleFor(500);
        float density = page.getResources().getDisplayMetrics().density;
        assertEquals("half", page.snap);
        // A slow drag of 40 dp down that ends at 36 dp over 1.2 s is too small and too slow to
        // leave the half stop.
        drag(page, new float[] {0, 20 * density, 40 * density, 36 * density}, new long[] {0, 400, 800, 1200});
        assertEquals("half", page.snap);
        // Moving 200 dp up in 40 ms, about 5 dp per millisecond, counts as a fling and reaches
        // expanded.
        drag(page, new float[] {0, -20 * density, -80 * density, -160 * density, -200 * density}, new long[] {0, 10, 20, 30, 40});
        assertEquals("expanded", page.snap);
        WebLayer.idleFor(500);
        // This offset lies 10 dp short of the value page.stop gives for the peek stop.
        float nearPeek = page.stop("peek") - 10 * density;
        // The last two samples share the same offset one second apart, so the release speed is
        // about zero and the position alone picks peek.
        drag(page, new float[] {0, 20 * density, nearPeek / 2, nearPeek, nearPeek}, new long[] {0, 500, 1500, 2500, 3500});
        assertEquals("peek", page.snap);
    }
}
