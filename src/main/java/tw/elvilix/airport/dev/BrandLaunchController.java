/*
 * Shows a full-screen branded cover over the bridge's web view until the web document signals
 * ready, then fades it out and notifies waiting callbacks. The package-level methods report
 * lifecycle and document events. They share the pending, foreground, documentReady and finishing
 * flags, and all run on the main looper. Each documentStarted bumps documentGeneration so ready
 * calls from an older load are refused, and presentationVersion makes fade completions from an
 * interrupted run stale. The cover stays up for at least one second, and a reload prompt appears
 * if the document is not ready within ten seconds while in the foreground.
 */
package tw.elvilix.airport.dev;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class BrandLaunchController {
  static final int BACKGROUND = Color.rgb(47, 74, 109);
  private final MainActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Waiters passed to ready. Each receives true once the cover is removed, or false if a new
   * document starts or the controller is disposed.
   */
  private final List<Consumer<Boolean>> completions = new ArrayList<>();
  private FrameLayout cover;
  private LinearLayout column;
  private ImageView logo;
  private LinearLayout recovery;
  private View webView;
  /**
   * Saved when the cover hides the web view from accessibility, and restored by complete or
   * dispose.
   */
  private int previousAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
  /**
   * The generation starts at 1 and rises with each documentStarted. contextSequence is the last
   * accepted setBlocked sequence and is reset to -1 per document.
   */
  private int documentGeneration = 1, contextSequence = -1;
  /**
   * presentationVersion is a token checked by complete. visibleSince of 0 means the cover has not
   * yet been drawn in this foreground period.
   */
  private long presentationVersion = 0, visibleSince = 0;
  private boolean pending = true, finishing = false, disposed = false, foreground = false;
  private boolean documentReady = false, blocked = false;
  /**
   * Kept as fields so removeCallbacks can cancel exactly the instance that was posted.
   */
  private final Runnable timeout = this::showRecovery, finishAfterMinimum = this::maybeFinish;

  BrandLaunchController(MainActivity activity, boolean restored) {
    this.activity = activity;
    // A restored activity starts with pending false, so attach adds no cover.
    pending = !restored;
  }

  boolean isPending() { return pending && !disposed; }
  int generation() { return documentGeneration; }
  private int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Drops stale updates. For example, after sequence 3 is accepted, sequences 2 and 3 are ignored,
   * as is any call for another generation. blocked stops prepareBackground from re-covering.
   */
  void setBlocked(int generation, int sequence, boolean value) {
    if (generation != documentGeneration || sequence <= contextSequence) return;
    contextSequence = sequence; blocked = value;
  }

  void attach() {
    if (isPending()) attachCover();
  }

  /**
   * Without a bridge this returns early, and a later enterForeground call retries. While the cover
   * is up, the web view and its descendants are hidden from accessibility.
   */
  private void attachCover() {
    if (disposed || cover != null) return;
    if (activity.getBridge() == null) return;
    webView = activity.getBridge().getWebView();
    previousAccessibility = webView.getImportantForAccessibility();
    webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    cover = new FrameLayout(activity);
    cover.setBackgroundColor(BACKGROUND);
    // A clickable, focusable cover consumes touches and takes focus, so neither reaches the web
    // view beneath it.
    cover.setClickable(true);
    cover.setFocusableInTouchMode(true);
    cover.setImportantForAccessibility(ViewGroup.IMPORTANT_FOR_ACCESSIBILITY_YES);

    column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    logo = new ImageView(activity);
    logo.setImageResource(R.drawable.launch_brand_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("台灣機場通");
    column.addView(logo, new LinearLayout.LayoutParams(dp(244), dp(88)));

    recovery = new LinearLayout(activity);
    recovery.setOrientation(LinearLayout.VERTICAL);
    recovery.setGravity(Gravity.CENTER);
    recovery.setVisibility(View.GONE);
    TextView message = new TextView(activity);
    message.setText("啟動尚未完成，請重新載入。");
    message.setTextColor(Color.WHITE);
    message.setTextSize(15);
    message.setGravity(Gravity.CENTER);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    recovery.addView(message, new LinearLayout.LayoutParams(-1, -2));

    Button button = new Button(activity);
    button.setText("重新載入");
    button.setTextSize(16);
    button.setTextColor(BACKGROUND);
    GradientDrawable buttonBackground = new GradientDrawable();
    buttonBackground.setColor(Color.WHITE);
    buttonBackground.setCornerRadius(dp(12));
    button.setBackground(buttonBackground);
    button.setMinHeight(dp(48));
    button.setAllCaps(false);
    button.setPadding(dp(24), 0, dp(24), 0);
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, dp(48));
    buttonParams.topMargin = dp(16);
    recovery.addView(button, buttonParams);
    LinearLayout.LayoutParams recoveryParams = new LinearLayout.LayoutParams(-1, -2);
    recoveryParams.topMargin = dp(28);
    column.addView(recovery, recoveryParams);
    // Reloading begins a new document generation and hides the prompt. The one-second and
    // ten-second clocks restart only when in the foreground.
    button.setOnClickListener(view -> {
      if (!isPending() || finishing) return;
      documentStarted();
      recovery.setVisibility(View.GONE);
      cover.requestFocus();
      if (foreground) { visibleSince = SystemClock.uptimeMillis(); armTimeout(); }
      activity.getBridge().getWebView().reload();
    });

    FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
    cover.addView(column, coverParams);
    ((ViewGroup) activity.findViewById(android.R.id.content))
        .addView(cover, new ViewGroup.LayoutParams(-1, -1));
    // The logo is resized again on every layout change and insets change.
    cover.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> sizeLogo());
    ViewCompat.setOnApplyWindowInsetsListener(cover, (view, insets) -> { sizeLogo(); return insets; });
    cover.requestFocus();
    ViewCompat.requestApplyInsets(cover);
    sizeLogo();
    applyBrandBars();
  }

  private void sizeLogo() {
    if (cover == null || cover.getWidth() == 0) return;
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(cover);
    Insets safe = insets == null ? Insets.NONE : insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    // The width is the smallest of 244dp, the usable width minus 64dp, and the usable height
    // scaled by the 2159.09:777.90 ratio. At density 1 on a 360×200 cover with no insets: 296,
    // 168→466, and 244 give 244, and the height is round(244×0.36029)=88.
    int available = Math.max(1, cover.getWidth() - safe.left - safe.right - dp(64));
    int availableHeight = Math.max(1, cover.getHeight() - safe.top - safe.bottom - dp(32));
    int width = Math.min(dp(244), Math.min(available,
        Math.round(availableHeight * 2159.09f / 777.90f)));
    int height = Math.round(width * 777.90f / 2159.09f);
    ViewGroup.LayoutParams params = logo.getLayoutParams();
    if (params.width != width || params.height != height) {
      params.width = width; params.height = height; logo.setLayoutParams(params);
    }
    // The column's minimum width keeps the recovery row at least as wide as the logo.
    if (column.getMinimumWidth() != width) column.setMinimumWidth(width);
  }

  void applyBrandBars() {
    if (!isPending()) return;
    activity.getWindow().getDecorView().setBackgroundColor(BACKGROUND);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
        activity.getWindow(), activity.getWindow().getDecorView());
    // Non-light appearance gives light bar icons over the dark brand background.
    controller.setAppearanceLightStatusBars(false); controller.setAppearanceLightNavigationBars(false);
  }

  private void armTimeout() {
    handler.removeCallbacks(timeout);
    // Removing first means repeated calls never stack timers. The timer is armed only while in the
    // foreground and not yet ready.
    if (foreground && !documentReady) handler.postDelayed(timeout, 10000);
  }

  private void stopMotion() {
    // Bumping the version makes an in-flight fade's end action stale in complete. Alpha is reset
    // so a half-faded cover is fully opaque again.
    presentationVersion++; handler.removeCallbacks(finishAfterMinimum); finishing = false;
    if (cover != null) { cover.animate().cancel(); cover.setAlpha(1); }
  }

  void enterForeground() {
    if (disposed) return; foreground = true;
    if (isPending()) {
      // visibleSince is cleared here and set on the next animation frame, so the one-second
      // minimum counts from when the cover is actually drawn.
      attachCover(); visibleSince = 0; applyBrandBars(); armTimeout();
      if (cover != null) cover.postOnAnimation(() -> {
        if (!isPending() || !foreground || visibleSince != 0) return;
        visibleSince = SystemClock.uptimeMillis(); maybeFinish();
      });
    }
  }

  void pauseForeground() {
    foreground = false; handler.removeCallbacks(timeout); stopMotion();
  }

  void prepareBackground(boolean appRestarting) {
    // Re-covers the web view when leaving, so returning shows the brand. This is skipped when
    // blocked, when restarting, or when a document is still loading and the cover is already gone.
    if (disposed || blocked || appRestarting || (!documentReady && !pending)) return;
    pauseForeground(); pending = true; visibleSince = 0; attachCover();
  }

  void documentStarted() {
    // A new load invalidates earlier readiness and fails every waiter. Iterating a copy keeps
    // callbacks that touch completions from disturbing the loop.
    documentGeneration++; documentReady = false; blocked = false; contextSequence = -1;
    stopMotion(); for (Consumer<Boolean> completion : new ArrayList<>(completions))
      completion.accept(false); completions.clear();
    if (isPending()) armTimeout();
  }

  void ready(int generation, Consumer<Boolean> completion) {
    // A call for an older generation, or after dispose, is answered false at once. A call that
    // finds the cover already gone is answered true.
    if (disposed || generation != documentGeneration) { completion.accept(false); return; }
    documentReady = true; handler.removeCallbacks(timeout);
    if (!isPending()) { completion.accept(true); return; }
    completions.add(completion); maybeFinish();
  }

  private void showRecovery() {
    if (!isPending() || !foreground || documentReady || finishing || cover == null) return;
    recovery.setVisibility(View.VISIBLE); recovery.announceForAccessibility("啟動尚未完成，請重新載入。");
  }

  private void maybeFinish() {
    handler.removeCallbacks(finishAfterMinimum);
    if (!isPending() || !foreground || !documentReady || finishing || visibleSince == 0) return;
    // For example, if the cover was drawn 400 ms ago, remaining is 600 and this method is reposted
    // to run in 600 ms.
    long remaining = 1000 - (SystemClock.uptimeMillis() - visibleSince);
    if (remaining > 0) { handler.postDelayed(finishAfterMinimum, remaining); return; }
    finishing = true; long version = ++presentationVersion;
    // With system animations disabled, the cover is removed immediately without a fade.
    if (cover == null || !ValueAnimator.areAnimatorsEnabled()) { complete(version); return; }
    cover.animate().alpha(0).setDuration(220)
        .setInterpolator(new PathInterpolator(0.2f, 0, 0, 1))
        .withEndAction(() -> complete(version)).start();
  }

  private void complete(long version) {
    // If the app left the foreground mid-fade, stopMotion has already changed the version, so the
    // cover stays and pending remains true.
    if (disposed || version != presentationVersion || !foreground) return;
    pending = false; finishing = false;
    if (cover != null) {
      FrameLayout removing = cover; cover = null; removing.animate().cancel();
      ViewGroup parent = (ViewGroup) removing.getParent(); if (parent != null) parent.removeView(removing);
    }
    if (webView != null) { webView.setImportantForAccessibility(previousAccessibility);
      webView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED); }
    for (Consumer<Boolean> completion : new ArrayList<>(completions)) completion.accept(true);
    // Waiters are notified first, then the web page receives the launch-finished event on window.
    completions.clear(); activity.getBridge().triggerJSEvent("airport-app-launch-finished", "window");
  }

  void dispose() {
    // Incrementing the version keeps any running fade from completing after disposal.
    disposed = true; presentationVersion++; handler.removeCallbacks(timeout); handler.removeCallbacks(finishAfterMinimum);
    if (cover != null) { cover.animate().cancel(); ViewGroup parent = (ViewGroup) cover.getParent();
      if (parent != null) parent.removeView(cover); cover = null; }
    if (webView != null) webView.setImportantForAccessibility(previousAccessibility);
    for (Consumer<Boolean> completion : new ArrayList<>(completions)) completion.accept(false);
    completions.clear();
  }
}
