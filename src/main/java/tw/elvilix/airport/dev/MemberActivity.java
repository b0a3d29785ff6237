/*
 * Hosts the official site's member pages in an in-app WebView and hands most entries to a native
 * login screen. It also validates Google sign-in returns. onCreate first calls routeNative, which
 * may forward to NativeMemberLoginActivity and finish; otherwise it picks a light or dark theme,
 * builds the layout, configures the WebView, and then either processes an incoming callback URI or
 * loads the entry page. For each main-frame link, navigate decides whether to let the WebView load
 * it, open a native screen, confirm a logout or open another app. Before leaving for the Google
 * authorization page it stores state, host and expiry in private preferences, which callback later
 * checks against the returning URI.
 */
package tw.elvilix.airport.dev;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MemberActivity extends AppCompatActivity {
    /**
     * Preference file for the pending sign-in: state, callback host and expiry. It is written by
     * navigate and cleared by callback after a successful return.
     */
    private static final String PREFS = "member-oauth-return";
    /**
     * Path that both the outgoing redirect_uri and the incoming callback URI must match exactly.
     */
    private static final String CALLBACK = "/api/member/google/callback";
    private static final String LEGACY_CALLBACK_HOST = "legacy.member-service.example";
    private static final String CURRENT_CALLBACK_HOST = "portal.member-service.example";
    private WebView web;
    private ProgressBar progress;
    private TextView error;
    private Button retry;
    private String entry;
    /**
     * Set by unavailable and reset at every page start; while true the progress bar stays hidden
     * and the page is never revealed.
     */
    private boolean failed;
    /**
     * logoutBusy blocks a second logout while one is running. accountDark keeps the theme choice
     * for the logout dialog and the error banner colours.
     */
    private boolean logoutBusy; private boolean accountDark;
    /**
     * The page's pending file chooser callback. Each callback must get exactly one answer, so
     * every path that answers it also sets this back to null.
     */
    private ValueCallback<Uri[]> fileResult;
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. A cancelled pick gives a null uri, which is passed on as null so the page
     * sees no file.
     */
    private final ActivityResultLauncher<String> imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (fileResult == null) return;
        fileResult.onReceiveValue(uri == null ? null : new Uri[] {uri});
        fileResult = null;
    });
    /**
     * One background thread runs the logout network calls off the UI thread, in order; it is shut
     * down in onDestroy.
     */
    private final ExecutorService authWorker = Executors.newSingleThreadExecutor();

    private SharedPreferences flow() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

    private boolean trustedHost(Uri uri, String trustedHost) {
        return uri != null && "https".equals(uri.getScheme()) &&
            trustedHost.equals(uri.getHost()) &&
            (uri.getPort() == -1 || uri.getPort() == 443) &&
            uri.getUserInfo() == null;
    }

    /**
     * Only the current host counts as the official site for navigation, injection and asset
     * substitution.
     */
    private boolean official(Uri uri) {
        return trustedHost(uri, CURRENT_CALLBACK_HOST);
    }

    /**
     * Either host is accepted as a callback target, but callback also checks that it equals the
     * host stored when sign-in began.
     */
    private boolean googleCallbackHost(Uri uri) {
        return trustedHost(uri, LEGACY_CALLBACK_HOST) ||
            trustedHost(uri, CURRENT_CALLBACK_HOST);
    }

    @Override @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If routeNative forwards and finishes, no views are built and web stays null, which is
        // why onDestroy checks web for null.
        if (routeNative(getIntent())) return;
        String pref = getIntent().getStringExtra("appearance");
        // Without an extra, the saved app setting is used, defaulting to "time".
        if (pref == null) pref = getSharedPreferences("app-appearance", MODE_PRIVATE).getString("mode", "time");
        // The hour is taken in Taipei time whatever the device zone is, so the switch happens at
        // the same moments for every user.
        int hour = ZonedDateTime.now(ZoneId.of("Asia/Taipei")).getHour();
        // For "time", 17:30 gives hour 17, so dark; 05:59 gives 5, so dark; 06:00 gives light. Any
        // value other than dark, system or time yields light.
        boolean dark = "dark".equals(pref) ||
            ("system".equals(pref) &&
                (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) ||
            ("time".equals(pref) && (hour < 6 || hour >= 17));
        // Expression the page script evaluates to decide night mode, mirroring the native choice
        String sceneExpression = "system".equals(pref) ?
            "matchMedia('(prefers-color-scheme: dark)').matches" :
            "time".equals(pref) ?
                "(()=>{const h=new Date(Date.now()+28800000).getUTCHours();return h<6||h>=17})()" :
                String.valueOf(dark);
        accountDark = dark;
        int bg = Color.parseColor(dark ? "#0c1925" : "#f3f7f8");
        int ink = Color.parseColor(dark ? "#eff4f7" : "#173340");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(bg);
        // The app draws edge to edge. The listener pads the root by the system bar, cutout and
        // keyboard insets so the bar and WebView stay clear of them; returning CONSUMED stops
        // children from applying the same insets again.
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            var bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars() |
                androidx.core.view.WindowInsetsCompat.Type.displayCutout() |
                androidx.core.view.WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return androidx.core.view.WindowInsetsCompat.CONSUMED;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), dp(4), dp(8), dp(4));
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_member_back);
        back.setImageTintList(ColorStateList.valueOf(ink)); back.setBackgroundColor(Color.TRANSPARENT);
        back.setPadding(dp(10), dp(10), dp(10), dp(10));
        back.setContentDescription("返回 App");
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = new TextView(this); title.setText("會員");
        title.setTextSize(18); title.setTextColor(ink); title.setGravity(Gravity.CENTER);
        // An empty view as wide as the back button balances the row so the title stays centred.
        top.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1)); top.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(top);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // -1 is MATCH_PARENT, so the bar spans the full width at 2dp tall.
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(2)));
        error = new TextView(this); error.setTextColor(ink); error.setTextSize(15);
        error.setPadding(dp(24), dp(24), dp(24), dp(8)); error.setVisibility(View.GONE);
        root.addView(error);
        retry = new Button(this); retry.setText("重新連線"); retry.setVisibility(View.GONE);
        // Retry always reloads the entry URL chosen in onCreate, not the page that failed.
        retry.setOnClickListener(v -> { error.setVisibility(View.GONE); retry.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); web.loadUrl(entry); });
        root.addView(retry);
        // The WebView starts invisible and is revealed only by the route script's callback in
        // onPageFinished.
        web = new WebView(this); web.setVisibility(View.INVISIBLE); web.setBackgroundColor(bg);
        // Zero height with weight 1 lets the WebView fill whatever space the bar, error and button
        // leave.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        androidx.core.view.WindowInsetsControllerCompat icons = new androidx.core.view.WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        icons.setAppearanceLightStatusBars(!dark);
        icons.setAppearanceLightNavigationBars(!dark);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept for the member session; third-party cookies are refused for
        // this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        var s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // The page gets no file, content or geolocation access, and with mixed content barred
        // every subresource must be https.
        s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setGeolocationEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // LOAD_NO_CACHE makes every load go to the network rather than a cached copy.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The suffix marks requests as coming from this app; confirmLogout adds the same suffix to
        // its own client.
        s.setUserAgentString(s.getUserAgentString() + " TaiwanAirportsAndroid/0.1.256");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                // The bar hides at 100 percent or once a load has failed.
                progress.setProgress(value); progress.setVisibility(value < 100 && !failed ? View.VISIBLE : View.GONE);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only official pages may open the picker; returning false declines the request.
                if (!official(Uri.parse(view.getUrl()))) return false;
                // An older pending request is answered with null before being replaced, so no
                // callback is left unanswered.
                if (fileResult != null) fileResult.onReceiveValue(null);
                fileResult = callback;
                // If launching fails, the callback gets null at once so the page is not left
                // waiting.
                try { imagePicker.launch("image/*"); } catch (Exception ignored) { fileResult.onReceiveValue(null); fileResult = null; }
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only main-frame navigations are routed; subframe loads proceed. A true result
                // from navigate cancels the WebView's own load.
                return request.isForMainFrame() && navigate(request.getUrl());
            }
            // Serves bundled assets in place of selected files on the official site
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Each block below matches one exact path on the official host; returning null
                // lets the request go to the network.
                if (official(request.getUrl()) && "/static/app-native-tabs.css".equals(request.getUrl().getPath())) {
                    try { return new WebResourceResponse("text/css", "UTF-8", getAssets().open("public/app-tabs.css")); }
                    catch (java.io.IOException ignored) { return null; }
                }
                if (official(request.getUrl()) && "/static/js/scene-theme.js".equals(request.getUrl().getPath())) {
                    try {
                        // The prepended line defines airportAppAppearance.resolveNight before the
                        // bundled script runs, so the page resolves night mode the same way as the
                        // native code. For example, pref "dark" yields resolveNight:()=>true,
                        // while "time" yields a check of the hour at UTC+8 (28800000 ms is 8
                        // hours).
                        byte[] preface = ("globalThis.airportAppAppearance={resolveNight:()=>" + sceneExpression + "};\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                        return new WebResourceResponse("text/javascript", "UTF-8", new java.io.SequenceInputStream(
                            new java.io.ByteArrayInputStream(preface), getAssets().open("public/static/js/scene-theme.js")));
                    } catch (java.io.IOException ignored) { return null; }
                }
                if (official(request.getUrl()) && "/static/fonts/InterVariable.woff2".equals(request.getUrl().getPath())) {
                    // A missing font asset is answered with an empty 404 rather than being fetched
                    // over the network.
                    try { return new WebResourceResponse("font/woff2", null, getAssets().open("public/static/fonts/InterVariable.woff2")); }
                    catch (java.io.IOException ignored) { return new WebResourceResponse("font/woff2", null, 404, "Not Found", null, new java.io.ByteArrayInputStream(new byte[0])); }
                }
                if (official(request.getUrl()) && "/static/js/member-preferences.js".equals(request.getUrl().getPath())) {
                    // A missing asset is answered with an empty script, so the site's own file is
                    // never loaded in its place.
                    try { return new WebResourceResponse("text/javascript", "UTF-8", getAssets().open("public/app-member-profile.js")); }
                    catch (java.io.IOException ignored) { return new WebResourceResponse("text/javascript", "UTF-8", new java.io.ByteArrayInputStream(new byte[0])); }
                }
                return null;
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
                // Each new page clears the failed flag and hides the WebView until the route
                // script confirms again.
                failed = false; web.setVisibility(View.INVISIBLE); progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Scripts are injected only into official pages.
                if (!official(Uri.parse(url))) return;
                // The script links the tabs stylesheet once, checked by its id, and both that
                // stylesheet and the font it declares are served from assets by
                // shouldInterceptRequest. It also blocks text selection except in inputs, hides
                // the member dialog header, and rewrites a phrase in some text nodes and one note.
                String appFrame =
                    "(()=>{if(!document.getElementById('app-native-tabs')){const t=document.createElement('link');" +
                    "t.id='app-native-tabs';t.rel='stylesheet';t.href='/static/app-native-tabs.css';document.head.append(t);}" +
                    "const s=document.createElement('style');" +
                    "s.textContent='@font-face{font-family:AppInter;src:url(/static/fonts/InterVariable.woff2) format(\"woff2\");" +
                    "font-weight:100 900;font-display:swap}" +
                    ":root{--sans:AppInter,\"Noto Sans TC\",sans-serif;--mono:AppInter,\"Noto Sans TC\",sans-serif}" +
                    "html,body,button,input,select,textarea{font-family:AppInter,\"Noto Sans TC\",sans-serif}" +
                    "html body,html body *{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none}" +
                    "html body :is(input,textarea,[contenteditable=true]){-webkit-user-select:text;user-select:text;-webkit-touch-callout:default}" +
                    "#member-dialog.member-page header{display:none}#member-dialog.member-page{padding-top:16px;--app-safe-top:0px}';" +
                    "document.head.append(s);" +
                    "for(const e of document.querySelectorAll('.member-check,#member-logout,#member-dialog footer')){" +
                    "for(const n of e.childNodes)if(n.nodeType===3)n.textContent=n.textContent.replaceAll('此瀏覽器','此裝置');}" +
                    "const passwordEmailNote=document.querySelector('#member-apple-linked + .member-note');" +
                    "if(passwordEmailNote)passwordEmailNote.textContent='\u8a2d\u5b9a\u5bc6\u78bc\u5f8c\uff0c\u5373\u53ef\u4f7f\u7528\u540c" +
                    "\u4e00\u500b Email \u767b\u5165\u3002Apple \u96b1\u85cf Email \u4e5f\u9069\u7528\uff1b\u66f4\u63db\u4fe1\u7bb1\u524d\u9700\u5b8c\u6210\u9a57\u8b49\u3002';" +
                    "})()";
                // The result of this script is not needed, so no callback is passed.
                view.evaluateJavascript(appFrame, null);
                // Sends guests to the native login and turns logout clicks into native logout requests
                String route =
                    "(()=>{const s=document.createElement('style');" +
                    "s.textContent='#member-guest,#member-otp{visibility:hidden!important}';" +
                    "document.head.append(s);let ready=false;" +
                    "const route=()=>{if(!ready)return;const g=document.getElementById('member-guest'),o=document.getElementById('member-otp');" +
                    "if(g&&!g.hidden||o&&!o.hidden)location.replace('/login?view=login')};" +
                    "import('/static/js/member-client.js?v=member-1').then(({getMemberClient})=>getMemberClient().subscribe(s=>{" +
                    "if(!s.ready||!s.available)return;ready=true;if(!s.member||s.pending)location.replace('/login?view=login')})).catch(()=>location.replace('/login?view=login'));" +
                    "document.addEventListener('click',e=>{" +
                    "const logout=e.target.closest('#member-logout,#member-logout-all');if(logout){e.preventDefault();e.stopImmediatePropagation();" +
                    "location.assign('/account?native_logout='+(logout.id==='member-logout-all'?'all':'current'));return}" +
                    "if(e.target.closest('#member-set-password')){e.preventDefault();e.stopImmediatePropagation();" +
                    "location.assign('/login?view=reset')}}," +
                    "true);" +
                    "new MutationObserver(route).observe(document.documentElement,{subtree:true,attributes:true,attributeFilter:['hidden']});" +
                    "return true})()";
                // The script returns true only once guest and OTP panels are hidden and the
                // redirect watcher is set, so the page is never shown before that, nor after a
                // failed load.
                view.evaluateJavascript(route, result -> {
                    // The result arrives JSON-encoded, so a script that returns true gives the
                    // string "true". The page stays hidden if the activity is closing or the load
                    // failed.
                    if (!isFinishing() && !failed && "true".equals(result)) view.setVisibility(View.VISIBLE);
                });
                // Flushing writes session cookies to storage after each official page loads.
                CookieManager.getInstance().flush();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError err) {
                // Errors on subresources are ignored; only a failed main document shows the error
                // screen.
                if (request.isForMainFrame()) unavailable();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame statuses of 400 or above, such as 404 or 503, count as failures.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) unavailable();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
                // The load is always cancelled on a certificate error and the error screen shown.
                handler.cancel(); unavailable();
            }
        });
        // Back always closes the activity instead of stepping through WebView history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { finish(); } });
        String view = getIntent().getStringExtra("view");
        // "account" maps to /account and "register" to the register view; anything else maps to
        // /login.
        entry = "https://" + CURRENT_CALLBACK_HOST + ("account".equals(view) ? "/account" : "register".equals(view) ? "/login?view=register" : "/login");
        // callback returns true whenever the intent carries a data URI and it has acted on it, so
        // the entry page loads only when there is none.
        if (!callback(getIntent())) web.loadUrl(entry);
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, 44dp becomes 121px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Sets failed so a later page-finished callback cannot reveal the WebView over the error text.
     */
    private void unavailable() {
        failed = true; progress.setVisibility(View.GONE); web.setVisibility(View.GONE);
        error.setText("會員服務暫時無法連線。請確認網路後重試；已下載的機場地圖仍可使用。");
        error.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
    }

    // Whether this app is allowed to open links to the given host
    private boolean linked(String host) {
        // On Android 12 and later, this returns true only if link handling is allowed and the host
        // is marked selected or verified. A missing state, an unknown host or any exception gives
        // false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            var dvm = getSystemService(android.content.pm.verify.domain.DomainVerificationManager.class);
            try {
                var state = dvm.getDomainVerificationUserState(getPackageName());
                Integer value = state == null ? null : state.getHostToStateMap().get(host);
                return state != null && state.isLinkHandlingAllowed() && value != null &&
                    (value == android.content.pm.verify.domain.DomainVerificationUserState.DOMAIN_STATE_SELECTED ||
                     value == android.content.pm.verify.domain.DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
            }
            catch (Exception ignored) { return false; }
        }
        // On older versions it resolves the callback URL and checks that this app's activity is
        // the resolved target. A chooser or another app resolving it gives false.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + CALLBACK));
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo.packageName.equals(getPackageName());
    }

    /**
     * Returns true when the WebView must not load the uri itself.
     */
    private boolean navigate(Uri uri) {
        if (official(uri)) {
            String path = uri.getPath();
            // The site root closes the activity after cookies are saved.
            if ("/".equals(path)) { CookieManager.getInstance().flush(); finish(); return true; }
            if ("/login".equals(path)) {
                // A missing view parameter becomes "login" inside openNative.
                openNative(uri.getQueryParameter("view")); return true;
            }
            // Only the values current and all trigger the native logout; any other value falls
            // through, and /account then loads normally.
            if ("/account".equals(path) && ("current".equals(uri.getQueryParameter("native_logout")) || "all".equals(uri.getQueryParameter("native_logout")))) {
                confirmLogout("all".equals(uri.getQueryParameter("native_logout"))); return true;
            }
            // Any other official path is opened outside the WebView.
            if ("/account".equals(path) || CALLBACK.equals(path)) return false;
            external(uri); return true;
        }
        if ("https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost()) &&
            uri.getPath() != null && uri.getPath().startsWith("/o/oauth2/")) {
            String state = uri.getQueryParameter("state");
            String returnText = uri.getQueryParameter("redirect_uri");
            Uri returnUri = returnText == null ? null : Uri.parse(returnText);
            // State must be 20 to 200 URL-safe characters, or a four-part form that begins with
            // "web." and ends in 64 hex digits. redirect_uri must be the callback path on an
            // accepted host, with no query or fragment. Otherwise the error screen shows and the
            // navigation is cancelled.
            if (state == null || !state.matches("(?:[A-Za-z0-9_-]{20,200}|web\\.[A-Za-z0-9_-]{1,80}\\.[A-Za-z0-9_-]{43}\\.[a-f0-9]{64})") ||
                !googleCallbackHost(returnUri) || !CALLBACK.equals(returnUri.getPath()) ||
                returnUri.getQuery() != null || returnUri.getFragment() != null) {
                unavailable();
                return true;
            }
            // If this app cannot receive the returning link, the dialog asks the user to allow it
            // instead of starting a sign-in that could not come back.
            if (!linked(returnUri.getHost())) {
                new AlertDialog.Builder(this)
                    .setTitle("允許 Google 驗證返回 App")
                    .setMessage("請在「預設開啟」允許此 App 開啟 " + returnUri.getHost() +
                        "，完成後返回並再次點選 Google 登入。Email 登入不需要這項設定。")
                    .setNegativeButton("稍後", (dialog, which) -> web.reload())
                    .setPositiveButton("開啟設定", (dialog, which) -> {
                        // This uses the open-by-default screen on Android 12 and later, and app
                        // details otherwise, falling back to app details if that screen is
                        // missing. The page reloads either way.
                        Intent settings = new Intent(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS :
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                        try { startActivity(settings); }
                        catch (ActivityNotFoundException ignored) { startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }
                        web.reload();
                    })
                    .show();
                return true;
            }
            // Remember the pending sign-in so the returning callback can be verified
            flow().edit().putString("state", state)
                .putString("host", returnUri.getHost())
                .putLong("expires", System.currentTimeMillis() + 600_000).apply();
            // Cookies are saved before the browser takes over. The stored expiry is ten minutes
            // (600000 ms) after this moment.
            CookieManager.getInstance().flush();
            external(uri); return true;
        }
        // Other https and mailto links open externally; every other scheme is dropped, since true
        // is returned regardless.
        if ("https".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) external(uri);
        return true;
    }

    private void external(Uri uri) {
        // BROWSABLE limits the target to activities that accept links from a browser. With no
        // handler, the error screen shows.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException ignored) { unavailable(); }
    }

    /**
     * Returns false only when the intent has no data URI; every other case ends in a load, a
     * hand-off or the error screen.
     */
    private boolean callback(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return false;
        // A data URI that is not the callback on an accepted host shows the site's failure state
        // on the login page.
        if (!googleCallbackHost(uri) || !CALLBACK.equals(uri.getPath())) {
            web.loadUrl("https://" + CURRENT_CALLBACK_HOST + "/login#member=google_failed");
            return true;
        }
        String expected = flow().getString("state", "");
        String received = uri.getQueryParameter("state");
        String code = uri.getQueryParameter("code");
        // No stored state, or a state that differs, means this app did not start the sign-in.
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // differ.
        if (received == null || expected.isEmpty() ||
            !java.security.MessageDigest.isEqual(expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                received.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
            // Not started from this app: hand the callback back to a browser
            Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
            // The default https handler is found by resolving a generic URL. A specific other
            // package is targeted directly; if none is found, this app, or the system resolver
            // package "android", a chooser is shown that excludes this activity so the link cannot
            // loop back.
            ResolveInfo info = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")), 0);
            if (info != null && !info.activityInfo.packageName.equals(getPackageName()) &&
                !info.activityInfo.packageName.equals("android")) {
                view.setPackage(info.activityInfo.packageName);
            } else {
                view = Intent.createChooser(view, "使用原本的瀏覽器完成登入");
                view.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                    new ComponentName[] {new ComponentName(this, MemberActivity.class)});
            }
            // The activity closes once the browser has the callback.
            try { startActivity(view); finish(); }
            catch (ActivityNotFoundException ignored) { unavailable(); }
            return true;
        }
        // The host must equal the stored one, falling back to the legacy host when none is stored.
        // There must be no fragment and the expiry must be in the future: a return eleven minutes
        // after leaving fails. The URI needs exactly one state and one code, with code 1 to 4096
        // characters.
        if (!googleCallbackHost(uri) ||
            !uri.getHost().equals(flow().getString("host", LEGACY_CALLBACK_HOST)) ||
            !CALLBACK.equals(uri.getPath()) || uri.getFragment() != null ||
            flow().getLong("expires", 0) <= System.currentTimeMillis() ||
            received == null || expected.isEmpty() ||
            !java.security.MessageDigest.isEqual(
                expected.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                received.getBytes(java.nio.charset.StandardCharsets.UTF_8)) ||
            uri.getQueryParameters("state").size() != 1 ||
            uri.getQueryParameters("code").size() != 1 ||
            code == null || code.length() <= 0 || code.length() > 4096) {
            web.loadUrl("https://" + CURRENT_CALLBACK_HOST + "/login#member=google_failed");
            return true;
        }
        // The stored flow is cleared so the state cannot be accepted twice, and the consumed
        // callback is removed from the activity's intent.
        flow().edit().clear().apply(); intent.setData(null);
        // The URL is rebuilt on the current host with only state and code, dropping any other
        // parameters and the legacy host.
        Uri normalized = Uri.parse("https://" + CURRENT_CALLBACK_HOST + CALLBACK).buildUpon()
            .appendQueryParameter("state", received)
            .appendQueryParameter("code", code).build();
        web.loadUrl(normalized.toString());
        return true;
    }

    private void confirmLogout(boolean allDevices) {
        // A second request while a logout is running is ignored.
        if (logoutBusy) return;
        MemberLogoutDialog.show(this, allDevices, accountDark, accepted -> {
            if (!accepted || logoutBusy) return;
            logoutBusy = true; progress.setVisibility(View.VISIBLE);
            authWorker.execute(() -> {
                try {
                    // GET /state supplies the csrf token, which is sent with POST /logout along
                    // with the all-devices flag. Any status other than 200 or any exception ends
                    // in the error banner.
                    MemberHttpClient client = new MemberHttpClient(WebSettings.getDefaultUserAgent(this) +
                        " TaiwanAirportsAndroid/0.1.256");
                    var state = client.request("GET", "/state", null, null);
                    if (state.status != 200) throw new java.io.IOException();
                    var response = client.request("POST", "/logout",
                        new org.json.JSONObject().put("all_devices", allDevices),
                        state.data.optString("csrf"));
                    if (response.status != 200) throw new java.io.IOException();
                    // On success the native login opens, unless the activity is already closing.
                    runOnUiThread(() -> { if (!isFinishing()) openNative("login"); });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        if (isFinishing()) return;
                        // Clearing busy lets the user try again; the banner switches to error
                        // colours for the current theme.
                        logoutBusy = false; progress.setVisibility(View.GONE);
                        error.setText("登出未完成，請確認網路後再試。");
                        error.setTextColor(Color.parseColor(accountDark ? "#ffb4ab" : "#b3261e"));
                        error.setBackgroundColor(Color.parseColor(accountDark ? "#442128" : "#fce8e6"));
                        error.setVisibility(View.VISIBLE);
                    });
                }
            });
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing native login activity in the task; this
     * activity then finishes.
     */
    private void openNative(String requested) {
        Intent intent = new Intent(this, NativeMemberLoginActivity.class);
        intent.putExtra("view", requested == null ? "login" : requested);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent); finish();
    }

    /**
     * There are three cases. A URI owned by the native screen is forwarded there; no URI and a
     * view other than "account" opens native login; anything else stays here and returns false.
     */
    private boolean routeNative(Intent intent) {
        if (intent.getData() != null && NativeMemberLoginActivity.owns(this, intent.getData())) {
            Intent target = new Intent(this, NativeMemberLoginActivity.class);
            target.setData(intent.getData());
            target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The forwarded URI is removed from this intent, and this activity closes.
            startActivity(target); intent.setData(null); finish();
            return true;
        }
        if (intent.getData() == null && !"account".equals(intent.getStringExtra("view"))) {
            openNative(intent.getStringExtra("view"));
            return true;
        }
        return false;
    }
    @Override protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the newest intent.
        super.onNewIntent(intent); setIntent(intent);
        // Without a data URI callback does nothing, so the current page stays as it is.
        if (!routeNative(intent)) callback(intent);
    }
    /**
     * Cookies are flushed whenever the activity leaves the foreground.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }
    @Override protected void onDestroy() {
        // shutdownNow interrupts any logout still running.
        authWorker.shutdownNow();
        // A pending file chooser callback still gets an answer before teardown.
        if (fileResult != null) { fileResult.onReceiveValue(null); fileResult = null; }
        // A plain client replaces the custom one so late callbacks no longer run this activity's
        // handlers on destroyed views.
        if (web != null) { web.stopLoading(); web.setWebViewClient(new WebViewClient()); web.destroy(); }
        super.onDestroy();
    }
}
