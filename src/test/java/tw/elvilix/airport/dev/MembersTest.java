package tw.elvilix.airport.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    File data;
    WebLayer web;

    @Before public void start() throws Exception {
        data = WebLayer.standIns();
        web = WebLayer.launch();
    }

    /**
     * Walks the hierarchy depth-first in drawing order and returns the first button whose label
     * matches exactly. A missing label throws instead of giving null, so the test fails at the
     * lookup.
     */
    static Button button(View root, String text) {
        for (Button button : WebLayer.views(root, Button.class)) if (text.equals(button.getText().toString())) return button;
        throw new AssertionError("no button " + text);
    }

    /** Signs in on the native screen with the code the stand-in logged. */
    NativeMemberLoginActivity signIn(String email) throws Exception {
        ActivityController<NativeMemberLoginActivity> login = Robolectric.buildActivity(NativeMemberLoginActivity.class,
            new Intent().putExtra("view", "login").putExtra("appearance", "dark")).setup();
        View root = login.get().findViewById(android.R.id.content);
        // Relies on order: the first field takes the email and the second the code, which stays
        // hidden until a code has been sent.
        List<EditText> fields = WebLayer.views(root, EditText.class);
        fields.get(0).setText(email);
        button(root, "寄送驗證碼").performClick();
        WebLayer.until(() -> fields.get(1).getVisibility() == View.VISIBLE);
        // The newest code is on the last line of the log. The greedy pattern strips everything up
        // to the last ": ", so "code for a@b: 123456" becomes "123456".
        List<String> log = Files.readAllLines(new File(data, "member.log").toPath());
        fields.get(1).setText(log.get(log.size() - 1).replaceFirst("^.*: ", ""));
        button(root, "驗證").performClick();
        // Sign-in counts as complete when the screen finishes itself; until fails after 10 s if it
        // never does.
        WebLayer.until(() -> login.get().isFinishing());
        return login.get();
    }

    @Test public void openStartsTheScreenOfEachView() {
        // "register" opens the native login screen with the view passed as an extra, and the
        // appearance is saved as "mode" in the "app-appearance" preferences.
        assertTrue(web.call("Members", "open", new JSObject().put("view", "register").put("appearance", "light")).success);
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(NativeMemberLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("register", started.getStringExtra("view"));
        assertEquals("light", web.activity.getSharedPreferences("app-appearance", 0).getString("mode", ""));
        assertTrue(web.call("Members", "open", new JSObject().put("view", "account")).success);
        // "account" starts MemberActivity instead of the native login screen.
        assertEquals(MemberActivity.class.getName(), shadowOf(web.activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.call("Members", "open", new JSObject().put("view", "login").put("appearance", "dark")).success);
        // The started intent is built into an activity, to check that "dark" gives the first child
        // of the content view the background colour #0c1925.
        NativeMemberLoginActivity dark = Robolectric.buildActivity(NativeMemberLoginActivity.class,
            shadowOf(web.activity).getNextStartedActivity()).setup().get();
        assertEquals(Color.parseColor("#0c1925"), ((ColorDrawable) ((ViewGroup) dark.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
        // An unknown view or an unknown appearance makes open reject.
        assertFalse(web.call("Members", "open", new JSObject().put("view", "admin")).success);
        assertFalse(web.call("Members", "open", new JSObject().put("view", "login").put("appearance", "neon")).success);
    }

    @Test public void nativeLoginWithTheOneTimeCode() throws Exception {
        // The email is typed in mixed case; the state below reports it in lower case.
        signIn("Traveller@Example.com");
        JSObject state = web.call("Members", "request", new JSObject().put("method", "GET").put("path", "/state")).data;
        assertEquals(200, state.getInteger("status").intValue());
        assertEquals("traveller@example.com", state.getJSObject("data").getJSObject("member").getString("email"));
        // The PUT carries the csrf token from /state, and a second GET reads the saved homeAirport
        // back.
        JSObject saved = web.call("Members", "request", new JSObject().put("method", "PUT").put("path", "/preferences")
            .put("csrf", state.getJSObject("data").getString("csrf")).put("data", new JSObject().put("homeAirport", "RCKH"))).data;
        assertEquals(200, saved.getInteger("status").intValue());
        assertEquals("RCKH", web.call("Members", "request", new JSObject().put("method", "GET").put("path", "/state")).data
            .getJSObject("data").getJSObject("member").getJSObject("preferences").getString("homeAirport"));
    }

    @Test public void wrongCodeAndEmptyEmailStayOnTheScreen() throws Exception {
        NativeMemberLoginActivity login = Robolectric.buildActivity(NativeMemberLoginActivity.class, new Intent().putExtra("view", "login")).setup().get();
        View root = login.findViewById(android.R.id.content);
        List<EditText> fields = WebLayer.views(root, EditText.class);
        int requests = StubServers.requests().size();
        button(root, "寄送驗證碼").performClick();
        // The error view is found by its text and kept. The wrong-code message must later appear
        // in this same TextView.
        TextView error = WebLayer.views(root, TextView.class).stream().filter(view -> view.getText().toString().equals("請輸入正確的 Email。")).findFirst().orElse(null);
        assertNotNull(error);
        assertEquals(requests, StubServers.requests().size());

        fields.get(0).setText("someone@example.com");
        button(root, "寄送驗證碼").performClick();
        WebLayer.until(() -> fields.get(1).getVisibility() == View.VISIBLE);
        // A code that cannot be valid (seven characters, one a letter) must produce the error
        // while the screen stays open.
        fields.get(1).setText("000000x");
        button(root, "驗證").performClick();
        WebLayer.until(() -> error.getText().toString().equals("驗證碼不正確或已過期。"));
        assertFalse(login.isFinishing());
    }

    @Test public void logoutAsksFirstAndOnlyAllowedRequestsGo() throws Exception {
        signIn("traveller@example.com");
        String csrf = web.call("Members", "request", new JSObject().put("method", "GET").put("path", "/state")).data.getJSObject("data").getString("csrf");
        JSObject logout = new JSObject().put("method", "POST").put("path", "/logout").put("csrf", csrf).put("data", new JSObject().put("all_devices", true));
        // send, not call: the answer only comes once the dialog is answered. call would idle
        // without clicking and fail after 30 s.
        String cancelled = web.send("Members", "request", logout);
        WebLayer.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        button(dialog.getWindow().getDecorView(), "取消").performClick();
        // Cancelling the dialog rejects the request with the code MEMBER_CANCELLED.
        assertEquals("MEMBER_CANCELLED", web.await(cancelled).code);

        String confirmed = web.send("Members", "request", logout);
        // Waits for a dialog other than the cancelled one, because getLatestDialog would otherwise
        // still return the first.
        WebLayer.until(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "登出").performClick();
        assertEquals(200, web.await(confirmed).data.getInteger("status").intValue());
        // After the confirmed logout, the state holds a null member.
        assertTrue(web.call("Members", "request", new JSObject().put("method", "GET").put("path", "/state")).data.getJSObject("data").isNull("member"));

        // The plugin itself rejects DELETE /account.
        assertFalse(web.call("Members", "request", new JSObject().put("method", "DELETE").put("path", "/account")).success);
        try {
            // MemberHttpClient also refuses a path outside its policy on its own, with an
            // IOException whose message is "Unsupported operation".
            new MemberHttpClient("test").request("GET", "/admin", null, null);
            fail("the client sent a request the policy does not allow");
        } catch (IOException expected) {
            assertEquals("Unsupported operation", expected.getMessage());
        }
    }

    @Test public void accountScreenRoutesLoginLinksAndRefusesForeignCallbacks() {
        // A login link on the portal host is passed on to the native login screen with its query
        // intact, and MemberActivity finishes.
        MemberActivity routed = Robolectric.buildActivity(MemberActivity.class, new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.member-service.example/login?view=reset"))).setup().get();
        Intent login = shadowOf(routed).getNextStartedActivity();
        assertEquals(NativeMemberLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("reset", login.getData().getQueryParameter("view"));
        assertTrue(routed.isFinishing());

        // Seeds a pending OAuth return: a state of 32 "s", the portal host, and an expiry 60 s
        // from now. commit writes it synchronously, before the next activity reads it.
        routed.getSharedPreferences("member-oauth-return", 0).edit().putString("state", "s".repeat(32))
            .putString("host", "portal.member-service.example").putLong("expires", System.currentTimeMillis() + 60_000).commit();
        // The callback's state, 32 "x", does not match the seeded one. The activity hands the
        // intent on and finishes, and the stored state is left as it was.
        MemberActivity account = Robolectric.buildActivity(MemberActivity.class, new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://portal.member-service.example/api/member/google/callback?state=" + "x".repeat(32) + "&code=abc"))
            .putExtra("view", "account")).setup().get();
        Intent handedBack = shadowOf(account).getNextStartedActivity();
        assertNotNull(handedBack);
        assertTrue(account.isFinishing());
        assertEquals("s".repeat(32), account.getSharedPreferences("member-oauth-return", 0).getString("state", null));
    }

    @Test public void googleSignInComesBackToTheAccountScreen() {
        NativeMemberLoginActivity login = Robolectric.buildActivity(NativeMemberLoginActivity.class, new Intent().putExtra("view", "login")).setup().get();
        // The click starts an activity on a Google accounts URL; its redirect_uri and state are
        // used to build the callback below.
        button(login.findViewById(android.R.id.content), "使用 Google 繼續").performClick();
        WebLayer.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Uri google = shadowOf(login).getNextStartedActivity().getData();
        assertEquals("accounts.google.com", google.getHost());
        // Rebuilds the redirect as Google would send it, echoing the same state with a consent
        // code.
        Uri callback = Uri.parse(google.getQueryParameter("redirect_uri")).buildUpon()
            .appendQueryParameter("state", google.getQueryParameter("state")).appendQueryParameter("code", "consent-code").build();
        // With a matching state, the account screen stays open and loads the callback URL in its
        // WebView, and the stored state is cleared.
        MemberActivity account = Robolectric.buildActivity(MemberActivity.class, new Intent(Intent.ACTION_VIEW, callback)).setup().get();
        assertFalse(account.isFinishing());
        String loaded = shadowOf(WebLayer.views(account.findViewById(android.R.id.content), android.webkit.WebView.class).get(0)).getLastLoadedUrl();
        assertEquals(callback.toString(), loaded);
        assertNull(account.getSharedPreferences("member-oauth-return", 0).getString("state", null));
    }
}
