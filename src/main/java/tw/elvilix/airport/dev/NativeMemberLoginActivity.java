/*
 * Builds the member sign-in screen in code and runs its network steps on one worker thread through
 * MemberHttpClient. show() reads the requested view and appearance from the intent and rebuilds
 * all views. submit() does a two-step one-time-code flow: GET /state for a CSRF token, POST
 * /otp/start, then POST /otp/verify, judging each step by a fresh /state read. google() asks for a
 * redirect, checks it, saves its state and return host to preferences and opens the browser. The
 * busy and codeSent flags are shared between the click handlers and the worker results posted back
 * with runOnUiThread; fail() and the success paths reset them.
 */
package tw.elvilix.airport.dev;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The native member sign-in screen: an email, a one-time code sent to it, and Google sign-in whose
 * callback returns to MemberActivity. The views are login, register and reset.
 */
public class NativeMemberLoginActivity extends AppCompatActivity {
    /**
     * Used by owns() and as one of the two return hosts google() accepts.
     */
    private static final String HOST = "portal.member-service.example";
    /**
     * The only callback path google() accepts in the redirect_uri.
     */
    private static final String CALLBACK = "/api/member/google/callback";
    /**
     * A single thread keeps the requests in order. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Sent as "flow" in request bodies and passed to MemberStartResult.resolve. It also picks the
     * title.
     */
    private String view = "login";
    /**
     * busy blocks a second click while a request runs. codeSent switches submit() from the start
     * step to the verify step.
     */
    private boolean busy, codeSent;
    private EditText email, code;
    private Button submit;
    private TextView error;

    /**
     * The member-portal /login links, which MemberActivity hands to this screen.
     */
    static boolean owns(Context context, Uri uri) {
        // Requires https, this host, the default port, no user info and the exact path /login. For
        // example, port 8443 or path "/login/" is rejected.
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
            (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null &&
            "/login".equals(uri.getPath());
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        show(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // While a request is running the new intent is only recorded, not shown, so the pending
        // result still lands on the current views.
        if (!busy) show(intent);
    }

    /**
     * For example, 24 dp at a density of 2.75 becomes 66 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void show(Intent intent) {
        // The "view" query parameter of the intent's data wins over the extra. Any value outside
        // the three views falls back to login.
        String requested = intent.getData() != null ? intent.getData().getQueryParameter("view") : intent.getStringExtra("view");
        view = Arrays.asList("login", "register", "reset").contains(requested) ? requested : "login";
        String pref = intent.getStringExtra("appearance");
        // With neither an extra nor a stored value, "time" applies.
        if (pref == null) pref = getSharedPreferences("app-appearance", MODE_PRIVATE).getString("mode", "time");
        // The same rule as MemberActivity: night is 17:00 to 06:00 Taipei time for "time".
        int hour = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).getHour();
        // For example, under "time", 17:30 and 05:59 are dark while 06:00 is light. The "dark"
        // extra forces dark whatever the preference is.
        boolean dark = intent.getBooleanExtra("dark", false) || "dark".equals(pref) ||
            ("system".equals(pref) && (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES) ||
            ("time".equals(pref) && (hour < 6 || hour >= 17));
        // Rebuilding returns the screen to the email step with new, empty fields.
        codeSent = false;
        int bg = Color.parseColor(dark ? "#0c1925" : "#f3f7f8"), ink = Color.parseColor(dark ? "#eff4f7" : "#173340");
        int action = Color.parseColor(dark ? "#91ddd0" : "#146b60"), field = Color.parseColor(dark ? "#142936" : "#ffffff");
        Typeface face = getResources().getFont(R.font.inter_variable);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
        root.setPadding(dp(24), dp(12), dp(24), dp(24));
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_member_back);
        back.setImageTintList(android.content.res.ColorStateList.valueOf(ink)); back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription("返回 App");
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = new TextView(this);
        title.setText("register".equals(view) ? "註冊會員" : "reset".equals(view) ? "設定密碼" : "會員登入");
        title.setTextColor(ink); title.setTypeface(face, Typeface.BOLD); title.setTextSize(24);
        title.setPadding(0, dp(16), 0, dp(16));
        root.addView(title);
        // These fields are replaced on every show(); submit() and fail() read whichever views are
        // current.
        email = input("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, face, ink, field);
        root.addView(email, new LinearLayout.LayoutParams(-1, dp(52)));
        code = input("驗證碼", InputType.TYPE_CLASS_NUMBER, face, ink, field);
        // Stays hidden until a start request reports that the code was sent.
        code.setVisibility(View.GONE);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(-1, dp(52));
        codeParams.topMargin = dp(12);
        root.addView(code, codeParams);
        error = new TextView(this);
        error.setTextColor(Color.parseColor(dark ? "#ffb4ab" : "#b3261e")); error.setTypeface(face); error.setTextSize(14);
        error.setPadding(0, dp(12), 0, 0); error.setVisibility(View.GONE);
        // A polite live region makes screen readers announce each new error.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(error);
        submit = button("寄送驗證碼", face, dark ? field : Color.WHITE, action);
        submit.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, dp(48));
        submitParams.topMargin = dp(20);
        root.addView(submit, submitParams);
        Button google = button("使用 Google 繼續", face, ink, field);
        Drawable mark = getDrawable(R.drawable.google_signin_g);
        if (mark != null) { mark.setBounds(0, 0, dp(20), dp(20)); google.setCompoundDrawablesRelative(mark, null, null, null); }
        google.setCompoundDrawablePadding(dp(12));
        google.setOnClickListener(v -> google());
        LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(-1, dp(48));
        googleParams.topMargin = dp(12);
        root.addView(google, googleParams);
        setContentView(root);
    }

    private EditText input(String hint, int type, Typeface face, int ink, int fill) {
        EditText value = new EditText(this);
        value.setHint(hint); value.setInputType(type); value.setSingleLine(true);
        // The AND keeps the RGB and sets alpha to 0x99 (the ink is opaque), so the hint shows at
        // about 60% opacity.
        value.setTypeface(face); value.setTextColor(ink); value.setHintTextColor(ink & 0x99ffffff);
        value.setPadding(dp(16), 0, dp(16), 0);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(12));
        value.setBackground(shape);
        return value;
    }

    private Button button(String text, Typeface face, int ink, int fill) {
        Button value = new Button(this);
        value.setText(text); value.setAllCaps(false); value.setTypeface(face); value.setTextSize(15); value.setTextColor(ink);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(12));
        value.setBackground(shape);
        return value;
    }

    private void fail(String message) {
        // Callable from any thread. It clears busy and re-enables submit, so the user can retry.
        // It does nothing once the screen is finishing.
        runOnUiThread(() -> {
            if (isFinishing()) return;
            busy = false; submit.setEnabled(true);
            error.setText(message); error.setVisibility(View.VISIBLE);
        });
    }

    private MemberHttpClient client() {
        // A new client per call, with the WebView's default user agent plus an app tag.
        return new MemberHttpClient(WebSettings.getDefaultUserAgent(this) + " TaiwanAirportsAndroid/0.1.256");
    }

    /**
     * First the email and a start request; a 202 that sets a pending cookie asks for the code, and
     * the verify request must leave a member in /state with nothing pending.
     */
    private void submit() {
        if (busy) return;
        String address = email.getText().toString().trim(), entered = code.getText().toString().trim();
        // Needs exactly one @ with no whitespace on either side. For example, "a@b" passes and "a
        // b@c" fails.
        if (!address.matches("[^@\\s]+@[^@\\s]+")) { fail("請輸入正確的 Email。"); return; }
        if (codeSent && entered.isEmpty()) { fail("請輸入驗證碼。"); return; }
        // submit is disabled and busy set before the work is queued, so repeated clicks cannot
        // queue a second request.
        busy = true; submit.setEnabled(false); error.setVisibility(View.GONE);
        // Captured at click time, so the worker runs the step that was showing when the user
        // clicked.
        boolean verifying = codeSent;
        worker.execute(() -> {
            try {
                MemberHttpClient client = client();
                MemberHttpClient.Response state = client.request("GET", "/state", null, null);
                // The first /state must answer 200; its csrf value goes with the POST.
                if (state.status != 200) throw new java.io.IOException();
                JSONObject body = new JSONObject().put("flow", view).put("email", address);
                if (verifying) body.put("code", entered);
                MemberHttpClient.Response response = client.request("POST", verifying ? "/otp/verify" : "/otp/start", body, state.data.optString("csrf"));
                // A second /state read after the POST shows the session as the server now holds
                // it.
                JSONObject after = client.request("GET", "/state", null, null).data;
                // Verify counts as signed in only with a 200, a member object present and pending
                // null. The start step is judged by MemberStartResult.resolve.
                MemberStartResult.Outcome outcome = verifying
                    ? (response.status == 200 && after.optJSONObject("member") != null && after.isNull("pending")
                        ? MemberStartResult.Outcome.AUTHENTICATED : MemberStartResult.Outcome.FAILED)
                    : MemberStartResult.resolve(view, response, after);
                if (outcome == MemberStartResult.Outcome.AUTHENTICATED) {
                    // Flushes cookies so the new session is written out before the activity
                    // finishes with RESULT_OK.
                    runOnUiThread(() -> { CookieManager.getInstance().flush(); setResult(RESULT_OK); finish(); });
                } else if (outcome == MemberStartResult.Outcome.OTP_SENT && response.newPending) {
                    runOnUiThread(() -> {
                        busy = false; codeSent = true; submit.setEnabled(true);
                        email.setEnabled(false); code.setVisibility(View.VISIBLE); code.requestFocus();
                        submit.setText("驗證");
                    });
                } else {
                    // Shows the server's message when it has one, otherwise a fallback for the
                    // step that failed.
                    fail(response.data.optString("message", verifying ? "驗證碼不正確或已過期。" : "無法寄送驗證碼，請稍後再試。"));
                }
            } catch (Exception ignored) {
                // Network, HTTP and JSON errors all end here with one connection message.
                fail("會員服務暫時無法連線，請確認網路後再試。");
            }
        });
    }

    /**
     * The member API answers with a redirect to Google. Its state and return host are kept in
     * member-oauth-return for 10 minutes, as MemberActivity.navigate keeps them, so the callback
     * that comes back to MemberActivity is accepted.
     */
    private void google() {
        if (busy) return;
        // The submit button is not disabled here, but busy makes submit() return at once.
        busy = true; error.setVisibility(View.GONE);
        worker.execute(() -> {
            try {
                MemberHttpClient.Response response = client().request("GET", "/google/start", null, null);
                Uri uri = response.location == null ? null : Uri.parse(response.location);
                String state = uri == null ? null : uri.getQueryParameter("state");
                String returnText = uri == null ? null : uri.getQueryParameter("redirect_uri");
                Uri returnUri = returnText == null ? null : Uri.parse(returnText);
                // Requires a 3xx redirect to Google's OAuth host under /o/oauth2/, a state of 20
                // to 200 URL-safe characters, and a redirect_uri on https to one of the two member
                // hosts with exactly CALLBACK and no query or fragment. Any mismatch throws and
                // shows the Google error.
                if (response.status < 300 || response.status >= 400 || !"https".equals(uri.getScheme()) ||
                    !"accounts.google.com".equals(uri.getHost()) || uri.getPath() == null || !uri.getPath().startsWith("/o/oauth2/") ||
                    state == null || !state.matches("[A-Za-z0-9_-]{20,200}") || returnUri == null ||
                    !"https".equals(returnUri.getScheme()) || !Arrays.asList(HOST, "legacy.member-service.example").contains(returnUri.getHost()) ||
                    !CALLBACK.equals(returnUri.getPath()) || returnUri.getQuery() != null || returnUri.getFragment() != null)
                    throw new java.io.IOException();
                // commit() writes synchronously, so the state is stored before the browser opens
                // and the callback can return. The expiry is now plus 600000 ms, or 10 minutes.
                getSharedPreferences("member-oauth-return", MODE_PRIVATE).edit().putString("state", state)
                    .putString("host", returnUri.getHost())
                    .putLong("expires", System.currentTimeMillis() + 600_000).commit();
                runOnUiThread(() -> {
                    busy = false;
                    CookieManager.getInstance().flush();
                    // If no activity can open the link, fail() shows the error and re-enables
                    // submit.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
                    catch (ActivityNotFoundException ignored) { fail("無法開啟瀏覽器。"); }
                });
            } catch (Exception ignored) {
                fail("Google 登入暫時無法使用，請改用 Email 登入。");
            }
        });
    }

    /**
     * Flushing on pause writes out cookies set by requests before the app goes to the background.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }

    @Override protected void onDestroy() {
        // Interrupts a running request so no new work starts after the screen is gone.
        worker.shutdownNow();
        super.onDestroy();
    }
}
