/*
 * Hosts the Capacitor web app and ties a branded launch screen to the activity lifecycle. onCreate
 * installs the system splash screen and builds a BrandLaunchController, telling it whether a
 * previous instance had already finished launching. It then registers the plugins, makes the
 * window edge-to-edge and reports each page start to the controller. Package-private methods let
 * same-package code query and drive the launch by generation. Lifecycle callbacks forward
 * foreground and background changes. Outgoing picker, share or member-screen intents set
 * nativeInteraction, which goes to the controller when the app is backgrounded and is cleared on
 * resume.
 */
package tw.elvilix.airport.dev;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.function.Consumer;

public class MainActivity extends BridgeActivity {

  private BrandLaunchController brandLaunch;
  private boolean nativeInteraction = false;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    final SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // The flag is false on a fresh start. After recreation it holds what onSaveInstanceState
    // wrote: true only if the earlier instance's launch was no longer pending.
    brandLaunch = new BrandLaunchController(
      this,
      savedInstanceState != null &&
      savedInstanceState.getBoolean("airportLaunchCompleted", false)
    );

    // Plugins must be registered before super.onCreate, where BridgeActivity creates the bridge
    // that loads them.
    registerPlugin(AppSystemBars.class);
    registerPlugin(AppLaunchPlugin.class);
    registerPlugin(MapPackagesPlugin.class);
    registerPlugin(MemberPlugin.class);
    registerPlugin(AppHapticsPlugin.class);
    registerPlugin(DeviceLoadPlugin.class);
    registerPlugin(BrandAssetsPlugin.class);
    registerPlugin(FlightJourneysPlugin.class);
    registerPlugin(POVAudioPlugin.class);
    registerPlugin(AirportMusicPlugin.class);
    registerPlugin(AppLocationPlugin.class);
    registerPlugin(AppHeadingPlugin.class);
    registerPlugin(AppPlacesPlugin.class);
    registerPlugin(NativeTransportMapPlugin.class);
    super.onCreate(savedInstanceState);

    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
    getWindow().setStatusBarContrastEnforced(false);

    // With no bridge, attach and the page listener are skipped, but the controller still receives
    // lifecycle calls.
    if (getBridge() != null) {
      // Lets web audio and video start without a user tap.
      getBridge()
        .getWebView()
        .getSettings()
        .setMediaPlaybackRequiresUserGesture(false);
      brandLaunch.attach();
      getBridge()
        .addWebViewListener(
          new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
              super.onPageStarted(webView);
              // Runs on every page start, including reloads, not just the first load.
              brandLaunch.documentStarted();
            }
          }
        );
    }
    // Removes the system splash view as soon as it exits, with no custom animation.
    splashScreen.setOnExitAnimationListener(SplashScreenViewProvider::remove);
  }

  boolean isBrandLaunchPending() {
    return brandLaunch != null && brandLaunch.isPending();
  }

  int brandLaunchGeneration() {
    if (brandLaunch == null) return 0;
    return brandLaunch.generation();
  }

  void setBrandLaunchBlocked(int generation, int sequence, boolean blocked) {
    if (brandLaunch != null) brandLaunch.setBlocked(
      generation,
      sequence,
      blocked
    );
  }

  void finishBrandLaunch(int generation, Consumer<Boolean> completion) {
    // Without a controller the completion gets true at once, so callers are never left waiting.
    if (brandLaunch == null) {
      completion.accept(true);
      return;
    }
    brandLaunch.ready(generation, completion);
  }

  void applyBrandLaunchBars() {
    if (brandLaunch != null) brandLaunch.applyBrandBars();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (brandLaunch != null) brandLaunch.enterForeground();
    // Cleared on return, so a picker or member screen affects only the background transition made
    // while it was open.
    nativeInteraction = false;
  }

  @Override
  public void onPause() {
    if (brandLaunch != null) brandLaunch.pauseForeground();
    super.onPause();
  }

  @Override
  public void onUserLeaveHint() {
    // Runs when the user leaves on their own, such as pressing Home. onStop covers other ways of
    // leaving, so both may call prepareBackground.
    if (brandLaunch != null) brandLaunch.prepareBackground(nativeInteraction);
    super.onUserLeaveHint();
  }

  @Override
  public void onStop() {
    // Skipped when the activity is finishing or being recreated, since it is not moving to the
    // background then.
    if (
      brandLaunch != null && !isFinishing() && !isChangingConfigurations()
    ) brandLaunch.prepareBackground(nativeInteraction);
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyBrandLaunchBars();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // A launch still pending when saved is stored as false, so the recreated instance does not
    // treat it as completed.
    outState.putBoolean("airportLaunchCompleted", !isBrandLaunchPending());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    if (brandLaunch != null) brandLaunch.dispose();
    super.onDestroy();
  }

  // True for intents that open a system picker/share flow or the member screen.
  private boolean nativeFlow(Intent intent) {
    if (intent == null) return false;
    final String action = intent.getAction();
    return (
      Intent.ACTION_CHOOSER.equals(action) ||
      Intent.ACTION_SEND.equals(action) ||
      Intent.ACTION_SEND_MULTIPLE.equals(action) ||
      Intent.ACTION_OPEN_DOCUMENT.equals(action) ||
      Intent.ACTION_GET_CONTENT.equals(action) ||
      Intent.ACTION_PICK.equals(action) ||
      (
        intent.getComponent() != null &&
        intent.getComponent().getClassName().equals(MemberActivity.class.getName())
      )
    );
  }

  @Override
  public void startActivityForResult(
    Intent intent,
    int requestCode,
    Bundle options
  ) {
    // Any non-negative request code expects a result and counts as native interaction, even for
    // intents that nativeFlow does not match.
    if (requestCode >= 0 || nativeFlow(intent)) nativeInteraction = true;
    super.startActivityForResult(intent, requestCode, options);
  }

  @Override
  public void startActivity(Intent intent, Bundle options) {
    if (nativeFlow(intent)) nativeInteraction = true;
    super.startActivity(intent, options);
  }
}
