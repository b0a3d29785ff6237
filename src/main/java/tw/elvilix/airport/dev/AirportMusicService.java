/*
 * Plays an airport music queue as a foreground media service. It is driven by start intents, media
 * session callbacks, audio focus changes and the static control() and snapshot() entry points. A
 * PLAY intent with a tracks array validates and installs the queue, then begin() either restarts a
 * prepared MediaPlayer or prepares a new one asynchronously; skip, pause, failed and finish move
 * between states. Every state change goes through publish(), which updates the session, the
 * notification and the static observer. A per-owner permission map gates begin(), and a generation
 * counter makes callbacks from replaced players do nothing.
 */
package tw.elvilix.airport.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AirportMusicService extends Service {

  static final String PLAY = "airport.music.PLAY";
  static final String PAUSE = "airport.music.PAUSE";
  static final String STOP = "airport.music.STOP";
  static final String NEXT = "airport.music.NEXT";
  static final String PREVIOUS = "airport.music.PREVIOUS";

  private static final String CHANNEL = "airport-music-playback";
  private static final int NOTIFICATION = 441020;
  /**
   * Play permission per owner id. begin() starts only when the owner's entry is TRUE, and an
   * absent entry counts as not permitted. A non-transient pause, finish or STOP clears it; PLAY,
   * NEXT, PREVIOUS and skip set it.
   */
  private static final ConcurrentHashMap<String, Boolean> playPermission = new ConcurrentHashMap<>();
  /**
   * Set in onCreate and cleared in onDestroy. When it is empty, control() does nothing and
   * snapshot() returns a stopped placeholder.
   */
  private static WeakReference<AirportMusicService> instance = new WeakReference<>(null);
  /**
   * Receives every snapshot built by publish(); while it is null, nobody is notified.
   */
  static Consumer<JSObject> observer;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private MediaSession session;
  private AudioManager manager;
  private AudioFocusRequest focus;
  private Bitmap artwork;
  private JSONArray tracks = new JSONArray();
  private String owner = "";
  private String airport = "";
  /**
   * One of "stopped", "loading", "playing", "paused" or "error"; publish() maps it onto a
   * PlaybackState.
   */
  private String state = "stopped";
  /**
   * Cause of the last pause or stop: "user", "noisy", "interruption", "focus" or "media"; begin()
   * resets it to empty.
   */
  private String reason = "";
  private int index = 0;
  /**
   * Bumped whenever the current player is replaced or abandoned. Async listeners and the 30-second
   * watchdog capture it as a token and act only while it is unchanged.
   */
  private int generation = 0;
  /**
   * Milliseconds, kept across pauses and seeks so a new player can resume there; status() reports
   * it in seconds.
   */
  private int position = 0;
  private boolean prepared = false;
  /**
   * Set only by a transient focus loss, so that a later AUDIOFOCUS_GAIN calls begin() again.
   */
  private boolean resumeAfterFocus = false;
  /**
   * Either duck source alone lowers output to 18% of volume in applyVolume().
   */
  private boolean focusDuck = false;
  private boolean uiDuck = false;
  private float volume = 0.35f;
  private final BroadcastReceiver noisy = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent i) {
      // A noisy-audio broadcast is treated as a user-level pause, which also revokes play
      // permission.
      pause(false, "noisy");
    }
  };
  private final Runnable progress = new Runnable() {
    @Override
    public void run() {
      // The loop stops itself once playback is no longer running; otherwise it republishes once
      // per second.
      if (player == null || !prepared || !"playing".equals(state)) return;
      publish();
      handler.postDelayed(this, 1000);
    }
  };

  static void permitPlay(String id, boolean enabled) {
    if (id != null) playPermission.put(id, enabled);
  }

  private AudioAttributes attributes() {
    return new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // If decoding fails, artwork stays null and publish() leaves the art keys out of the metadata.
    try (InputStream source = getAssets().open("public/static/brand/app-icon-20261030-512.png")) {
      artwork = BitmapFactory.decodeStream(source);
    } catch (IOException ignored) {}
    instance = new WeakReference<>(this);
    manager = getSystemService(AudioManager.class);
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "機場音樂",
      NotificationManager.IMPORTANCE_LOW
    );
    // No channel sound, so repeated notify() calls stay silent.
    channel.setSound(null, null);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    session = new MediaSession(this, "AirportMusic");
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { begin(); }
      @Override public void onPause() { pause(false, "user"); }
      @Override public void onStop() { finish(); }
      @Override public void onSkipToNext() { skip(1); }
      @Override public void onSkipToPrevious() { skip(-1); }
      @Override public void onSeekTo(long pos) {
        // Clamps the long position into int range; for example, a negative seek becomes 0.
        position = (int)Math.max(0, Math.min(Integer.MAX_VALUE, pos));
        // An unprepared player picks this position up in its prepared listener.
        if (prepared && player != null) player.seekTo(position);
        publish();
      }
    });
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(attributes())
      .setOnAudioFocusChangeListener(change -> {
        // Regaining focus removes only the focus duck. It resumes only if the loss was transient.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
          focusDuck = false;
          applyVolume();
          if (resumeAfterFocus) {
            resumeAfterFocus = false;
            begin();
          }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
          focusDuck = true;
          applyVolume();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
          // A transient loss keeps permission and focus ownership and sets resumeAfterFocus.
          pause(true, "interruption");
        } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
          // A permanent loss revokes permission, so only a new PLAY or skip restarts playback.
          pause(false, "focus");
        }
      }, handler).build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33, a runtime receiver must declare whether it is exported.
      registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start) {
    // A null intent ends playback instead of restarting without a queue.
    if (intent == null) {
      finish();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    if (PLAY.equals(action)) {
      String nextOwner = intent.getStringExtra("owner");
      String rawTracks = intent.getStringExtra("tracks");
      String nextAirport = intent.getStringExtra("airport");
      // A PLAY that names an owner proceeds only if that owner is already permitted; a PLAY
      // without an owner skips the check.
      if (nextOwner == null || Boolean.TRUE.equals(playPermission.get(nextOwner))) {
        if (rawTracks != null) {
          try {
            JSONArray nextTracks = new JSONArray(rawTracks);
            // An invalid queue or malformed JSON stops the service entirely rather than keeping
            // the old queue.
            if (!validQueue(nextTracks, nextAirport)) {
              finish();
              return START_NOT_STICKY;
            }
            // The old player is released before the new queue replaces the old one, so the old
            // player never plays the new queue.
            releasePlayer();
            tracks = nextTracks;
            airport = nextAirport;
            index = 0;
            position = 0;
            owner = nextOwner == null ? "" : nextOwner;
            volume = intent.getFloatExtra("volume", 0.35f);
          } catch (Exception ignored) {
            finish();
            return START_NOT_STICKY;
          }
        } else {
          // Resuming with no queue ever loaded is reported as a media error.
          if (owner.isEmpty()) {
            owner = nextOwner == null ? "" : nextOwner;
            failed();
            return START_NOT_STICKY;
          }
          // While another owner holds the queue, a PLAY naming a different owner is ignored.
          if (nextOwner != null && !Objects.equals(nextOwner, owner)) return START_NOT_STICKY;
        }
        // Re-grants permission for owner-less resumes, such as the notification's PLAY button
        // after a user pause revoked it.
        permitPlay(owner, true);
        begin();
      } else if (owner.isEmpty()) {
        // Permission is denied and nothing is loaded, so there is nothing to keep running.
        stopSelf();
      }
    } else if (PAUSE.equals(action)) {
      pause(false, "user");
    } else if (STOP.equals(action)) {
      finish();
    } else if (NEXT.equals(action)) {
      skip(1);
    } else if (PREVIOUS.equals(action)) {
      skip(-1);
    }
    return START_NOT_STICKY;
  }

  private JSONObject track() {
    // Returns null when index is out of range or the entry is not an object, which makes begin()
    // return early.
    return tracks.optJSONObject(index);
  }

  private void begin() {
    JSONObject current = track();
    // If any gate fails, it returns without changing state, focus or the notification.
    if (!Boolean.TRUE.equals(playPermission.get(owner)) || current == null || !valid(current.optString("audio_url"), airport)) return;
    session.setActive(true);
    state = "loading";
    reason = "";
    resumeAfterFocus = false;
    // Enters the foreground while state is "loading", so the notification already shows the pause
    // action.
    startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      // A denied focus request is handled like a permanent loss.
      pause(false, "focus");
      return;
    }
    // A prepared player resumes at its paused position without a new generation.
    if (player != null && prepared) {
      player.start();
      state = "playing";
      applyVolume();
      publish();
      handler.removeCallbacks(progress);
      handler.post(progress);
      return;
    }
    // Callbacks from a replaced player carry an older token and are ignored.
    int token = ++generation;
    releasePlayer();
    try {
    player = new MediaPlayer();
    player.setAudioAttributes(attributes());
    player.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(mp -> {
      // Ignores a prepare callback from a player that skip, pause or failed has already replaced.
      if (token != generation || mp != player) return;
      prepared = true;
      // Restores a position saved by an earlier pause or seek, for example after the player was
      // released while unprepared.
      if (position > 0) mp.seekTo(position);
        applyVolume();
        mp.start();
        state = "playing";
        publish();
        handler.post(progress);
      });
    player.setOnCompletionListener(mp -> {
      // Auto-advance only while playing. After the last track, skip(1) wraps to the first.
      if (token == generation && mp == player && "playing".equals(state)) skip(1);
    });
    player.setOnErrorListener((mp, what, extra) -> {
      if (token == generation) failed();
      // Returning true marks the error as handled, so the player does not also fire its completion
      // callback.
      return true;
    });
    player.setDataSource(this, Uri.parse(current.optString("audio_url")));
      player.prepareAsync();
      publish();
      // Watchdog: if the same player is still unprepared after 30 s, playback fails.
      handler.postDelayed(() -> {
        if (token == generation && !prepared) failed();
      }, 30000);
    } catch (Exception ignored) {
      failed();
    }
  }

  private void skip(int direction) {
    // An empty queue would make the modulo below divide by zero.
    if (tracks.length() == 0) return;
    permitPlay(owner, true);
    // Invalidates the outgoing player's pending callbacks and watchdog.
    generation++;
    releasePlayer();
    position = 0;
    // Wraps in both directions. For example, with 5 tracks, index 0 and direction -1 give
    // (0-1+5)%5 = 4, and index 4 with +1 gives 0.
    index = (index + direction + tracks.length()) % tracks.length();
    begin();
  }

  private void applyVolume() {
    if (player == null) return;
    try {
      // Example: with volume 0.35 and either duck active, the level is 0.35 × 0.18 = 0.063 on both
      // channels.
      float scale = focusDuck || uiDuck ? 0.18f : 1f;
      float level = volume * scale;
      player.setVolume(level, level);
    } catch (Exception ignored) {}
  }

  private void pause(boolean transientLoss, String value) {
    // A player still preparing is abandoned, so its prepared listener and watchdog become no-ops
    // before releasePlayer() below.
    if (!prepared) generation++;
    if (!transientLoss) permitPlay(owner, false);
    // Transient losses keep permission and the focus request so the system can hand focus back.
    resumeAfterFocus = transientLoss;
    reason = value;
    handler.removeCallbacks(progress);
    if (player != null && prepared) {
      try {
        // The position is saved before pausing so begin() or a new player can resume from it.
        position = player.getCurrentPosition();
        player.pause();
      } catch (Exception ignored) {
        releasePlayer();
      }
    } else {
      releasePlayer();
    }
    state = "paused";
    publish();
    if (!transientLoss) manager.abandonAudioFocusRequest(focus);
    // Posts the notification with the play action, then leaves the foreground while keeping the
    // notification visible.
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    stopForeground(STOP_FOREGROUND_DETACH);
  }

  /**
   * Playback error: releases everything and stops the service, while the published state stays
   * "error".
   */
  private void failed() {
    generation++;
    releasePlayer();
    state = "error";
    reason = "media";
    publish();
    manager.abandonAudioFocusRequest(focus);
    stopForeground(STOP_FOREGROUND_REMOVE);
    session.setActive(false);
    stopSelf();
  }

  /**
   * Full teardown. It revokes permission, clears any pending resume, removes the notification and
   * stops the service.
   */
  private void finish() {
    permitPlay(owner, false);
    generation++;
    resumeAfterFocus = false;
    releasePlayer();
    state = "stopped";
    publish();
    manager.abandonAudioFocusRequest(focus);
    session.setActive(false);
    stopForeground(STOP_FOREGROUND_REMOVE);
    getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    stopSelf();
  }

  private void releasePlayer() {
    handler.removeCallbacks(progress);
    if (player != null) {
      // Listeners are cleared before release so that no callback reaches the service afterwards.
      player.setOnCompletionListener(null);
      player.setOnPreparedListener(null);
      player.setOnErrorListener(null);
      player.release();
      player = null;
    }
    prepared = false;
  }

  private JSObject status() {
    long duration = 0;
    try {
      if (player != null && prepared) {
        // Refreshes the stored position from a prepared player. For example, 83500 ms is reported
        // as a position of 83.5.
        position = player.getCurrentPosition();
        duration = player.getDuration();
      }
    } catch (Exception ignored) {}
    return new JSObject()
      .put("owner", owner)
      .put("state", state)
      .put("reason", reason)
      .put("index", index)
      .put("position", position / 1000.0)
      .put("duration", duration / 1000.0)
      .put("volume", volume);
  }

  private void publish() {
    JSObject snapshot = status();
    JSONObject current = track();
    // "error" and "stopped" both map to STATE_STOPPED, and "loading" maps to buffering.
    int playbackState = "playing".equals(state) ? PlaybackState.STATE_PLAYING : "loading".equals(state) ? PlaybackState.STATE_BUFFERING : "paused".equals(state) ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_STOPPED;
    session.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
        PlaybackState.ACTION_SEEK_TO)
      .setState(playbackState, position, "playing".equals(state) ? 1f : 0f)
      .build());
    MediaMetadata.Builder metadata = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, current == null ? "機場音樂" : current.optString("title", "機場音樂"))
      .putString(MediaMetadata.METADATA_KEY_ARTIST, current == null ? "台灣機場通" : current.optString("artist", "台灣機場通"))
      .putLong(MediaMetadata.METADATA_KEY_DURATION, (long)(snapshot.optDouble("duration") * 1000));
    if (artwork != null) {
      metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
      metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
    }
    session.setMetadata(metadata.build());
    // The static field is read once, so the null check and the call use the same consumer.
    Consumer<JSObject> currentObserver = observer;
    if (currentObserver != null) currentObserver.accept(snapshot);
    // Refreshed only while active. pause() posts its own notification, and finish and failed
    // remove it.
    if ("playing".equals(state) || "loading".equals(state)) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
  }

  private PendingIntent action(String value, int request) {
    return PendingIntent.getService(
      this,
      request,
      new Intent(this, AirportMusicService.class).setAction(value),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private Notification notification() {
    JSONObject current = track();
    // Loading counts as playing, so the middle button offers pause while preparing.
    boolean playing = "playing".equals(state) || "loading".equals(state);
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_flight)
      .setLargeIcon(artwork)
      .setContentTitle(current == null ? "機場音樂" : current.optString("title", "機場音樂"))
      .setContentText(current == null ? "台灣機場通" : current.optString("artist", "台灣機場通"))
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setShowWhen(false)
      .setOnlyAlertOnce(true)
      .setOngoing(playing)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", action(PREVIOUS, 441021)).build())
      .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "暫停" : "播放", action(playing ? PAUSE : PLAY, 441022)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", action(NEXT, 441023)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止", action(STOP, 441024)).build())
      .setStyle(new Notification.MediaStyle()
        .setMediaSession(session.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2))
      .build();
  }

  static boolean valid(String value, String airport) {
    // The airport must be one of four fixed codes. The URL must use https on the fixed host with
    // no port, user info, query or fragment. Its path must be the airport's media path ending in
    // exactly 64 lowercase hex characters; uppercase hex or an extra segment fails.
    if (value == null || !Arrays.asList("RCTP", "RCSS", "RCKH", "RCMQ").contains(airport)) return false;
    try {
      Uri uri = Uri.parse(value);
      return "https".equals(uri.getScheme()) &&
        "www.media-host.example".equals(uri.getHost()) &&
        uri.getPort() == -1 &&
        uri.getUserInfo() == null &&
        uri.getQuery() == null &&
        uri.getFragment() == null &&
        uri.getPath() != null &&
        uri.getPath().matches("/api/airport-music/" + airport + "/media/[a-f0-9]{64}");
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean validQueue(JSONArray queue, String airport) {
    // Accepts 1 to 500 items whose serialized text is at most 500000 characters. A single item
    // without an id or with an invalid audio_url rejects the whole queue.
    if (queue == null || queue.length() < 1 || queue.length() > 500 || queue.toString().length() > 500000) return false;
    for (int i = 0; i < queue.length(); ++i) {
      JSONObject item = queue.optJSONObject(i);
      if (item == null || item.optString("id").isEmpty() || !valid(item.optString("audio_url"), airport)) return false;
    }
    return true;
  }

  static void control(String id, String action, Double volume, Boolean duck) {
    // Permission is updated for id even when no service runs or id is not the owner, which affects
    // a later PLAY naming that id.
    if (PAUSE.equals(action) || STOP.equals(action)) permitPlay(id, false);
    else if (NEXT.equals(action) || PREVIOUS.equals(action)) permitPlay(id, true);
    AirportMusicService current = instance.get();
    if (current == null || !Objects.equals(id, current.owner)) return;
    // NaN and infinities are ignored; other values are clamped, so 1.4 becomes 1 and -0.2 becomes
    // 0.
    if (volume != null && Double.isFinite(volume)) current.volume = (float)Math.max(0, Math.min(1, volume));
    if (duck != null) current.uiDuck = duck;
    current.applyVolume();
    // A null or unknown action only republishes the new volume and duck state.
    if (PAUSE.equals(action)) current.pause(false, "user");
    else if (STOP.equals(action)) current.finish();
    else if (NEXT.equals(action)) current.skip(1);
    else if (PREVIOUS.equals(action)) current.skip(-1);
    else current.publish();
  }

  static JSObject snapshot(String id) {
    AirportMusicService current = instance.get();
    // A caller that is not the owner gets a placeholder holding only "stopped" and its own id.
    if (current != null && Objects.equals(id, current.owner)) return current.status();
    return new JSObject().put("state", "stopped").put("owner", id);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Swiping the app away stops playback completely.
    finish();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Not bindable; the service is used only through start intents and the static methods.
    return null;
  }

  @Override
  public void onDestroy() {
    // Drops the progress loop and any pending prepare watchdogs.
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    manager.abandonAudioFocusRequest(focus);
    session.release();
    unregisterReceiver(noisy);
    // Cleared only if it still points here, so a newer instance's reference is not removed.
    if (instance.get() == this) instance.clear();
    super.onDestroy();
  }
}
