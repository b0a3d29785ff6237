/*
 * Plays one validated live audio stream from a foreground media service and mirrors its state to a
 * media session, a notification and the static observer. Play requests from the plugin, the
 * notification buttons, the media session and a regained audio focus all go through begin. Begin
 * bumps a generation counter, replaces the player and requests audio focus, while pause, failed
 * and finish tear the player down. Player callbacks and the delayed start check capture the
 * generation when they are created and do nothing once it has moved on. The state string drives
 * publish and notification, and changes to it are followed by publish.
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
import android.os.PowerManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public class POVAudioService extends Service {
    static final String PLAY = "tw.example.airport.POV_PLAY";
    static final String PAUSE = "tw.example.airport.POV_PAUSE";
    static final String STOP = "tw.example.airport.POV_STOP";
    private static final String CHANNEL = "airport-pov-playback";
    private static final int NOTIFICATION = 441008;
    /**
     * A weak reference lets the static control reach the running service without keeping a
     * destroyed one alive. It is set in onCreate and cleared in onDestroy.
     */
    private static WeakReference<POVAudioService> instance = new WeakReference<>(null);
    /**
     * Assigned by the plugin. Publish hands each state event to it whenever it is non-null.
     */
    static Consumer<JSObject> observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaSession session;
    private AudioManager manager;
    private AudioFocusRequest focus;
    private Bitmap artwork;
    private String owner = "";
    private String url = "";
    private String title = "目前 POV · 聲音直播";
    private String state = "stopped";
    private String reason = "";
    /**
     * Incremented by begin, pause and finish. Callbacks and the 30-second start timeout compare
     * their captured copy with it, which drops work from a player that has been replaced or
     * stopped.
     */
    private int generation;
    /**
     * Elapsed-realtime time of the last observed position advance. The progress poll measures
     * silence from it.
     */
    private long lastAdvance;
    private boolean prepared = false;
    /**
     * Set only by a temporary pause, so that regaining audio focus restarts the stream.
     */
    private boolean resumeAfterFocus = false;
    private boolean hasFocus = false;

    /**
     * A value of -1 means no sample has been taken yet, so the first poll after prepare only
     * records a baseline and counts no advance.
     */
    private long lastProgress = -1;
    /**
     * When output becomes noisy it pauses like a user pause: focus is abandoned and the
     * notification is detached.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            pause(false, "noisy");
        }
    };

    // Polls the playback position once a second; a stream that stops advancing is reported as stalled, then failed.
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (player == null || !prepared) return;
            try {
                long position = player.getCurrentPosition();
                // An advance needs more than 30 ms of new position while playing. For example,
                // samples of 1000 then 1040 count as an advance, 1000 then 1020 do not, and the
                // baseline still moves to 1020.
                if (player.isPlaying() && lastProgress >= 0 && position > lastProgress + 30) {
                    lastAdvance = SystemClock.elapsedRealtime();
                    if (!"playing".equals(state)) {
                        state = "playing";
                        publish();
                        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
                    }
                }
                lastProgress = position;
                long silence = SystemClock.elapsedRealtime() - lastAdvance;
                // Polls run once a second. Silence above 15 s turns playing back into starting
                // (buffering), and silence above 30 s ends the service through failed. OnPrepared
                // sets lastAdvance, so the clock counts from prepare.
                if (silence > 30000) {
                    failed();
                    return;
                }
                if (silence > 15000 && "playing".equals(state)) {
                    state = "starting";
                    publish();
                }
                handler.postDelayed(this, 1000);
            } catch (Exception ignored) {
                failed();
            }
        }
    };

    /**
     * Accepts only an https URL on one fixed host and path, with no port, user info or fragment,
     * and with the six known query names each given exactly once. A missing name fails the checks
     * below because they see null. For example
     * airport=RCTP&scope=metro:A1&level=0&boarding=1&metro=0&ambience=0 passes, while a repeated
     * scope, an extra name, scope=metro: with nothing after the colon, or level=1 all fail. Parse
     * exceptions return false.
     */
    static boolean valid(String value) {
        if (value == null || value.length() > 2048) return false;
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equals(uri.getScheme()) || !"www.pov-audio.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null || !"/api/pov/live.m3u8".equals(uri.getPath())) return false;
            Set<String> names = new HashSet<>(Arrays.asList("airport", "scope", "level", "boarding", "metro", "ambience"));
            if (!names.containsAll(uri.getQueryParameterNames())) return false;
            for (String name : uri.getQueryParameterNames()) if (uri.getQueryParameters(name).size() != 1) return false;
            String airport = uri.getQueryParameter("airport");
            String scope = uri.getQueryParameter("scope");
            return Arrays.asList("RCTP", "RCSS", "RCKH").contains(airport)
                && scope != null && scope.length() <= 160
                && scope.matches("airport|metro:[A-Za-z0-9_.:-]+|apm:APM-[NS]:(train|1|2)")
                && "0".equals(uri.getQueryParameter("level"))
                && "0".equals(uri.getQueryParameter("ambience"))
                && Arrays.asList("0", "1").contains(uri.getQueryParameter("boarding"))
                && Arrays.asList("0", "1").contains(uri.getQueryParameter("metro"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Acts only on the live instance whose owner equals the caller's. Stop finishes the service,
     * and anything else is a non-temporary pause with the reason preview or user.
     */
    static void control(String owner, boolean stop, boolean preview) {
        POVAudioService service = instance.get();
        if (service == null || !Objects.equals(owner, service.owner)) return;
        if (stop) service.finish();
        else service.pause(false, preview ? "preview" : "user");
    }

    @Override public void onCreate() {
        super.onCreate();
        // A missing or unreadable asset leaves artwork null, and the metadata and notification are
        // then built without it.
        try (InputStream input = getAssets().open("public/static/brand/app-icon-20261030-512.png")) {
            artwork = BitmapFactory.decodeStream(input);
        } catch (IOException ignored) {
        }
        instance = new WeakReference<>(this);
        manager = getSystemService(AudioManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "POV 聲音播放", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.setDescription("目前選取的車站、航廈電車與登機廣播；可從鎖屏暫停或停止");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        session = new MediaSession(this, "AirportPOV");
        // OnPlay restarts from the stored url, owner and title, which is possible after a pause
        // because pause keeps them.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                if (valid(url)) begin(url, owner, title);
            }
            @Override public void onPause() { pause(false); }
            @Override public void onStop() { finish(); }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The listener runs on the main-thread handler. A transient loss pauses with
        // resumeAfterFocus set, so a later gain restarts through begin. A permanent loss pauses
        // and gives up focus.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes())
            .setOnAudioFocusChangeListener(change -> {
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    hasFocus = true;
                    if (resumeAfterFocus) {
                        resumeAfterFocus = false;
                        begin(url, owner, title);
                    }
                } else if (change == AudioManager.AUDIOFOCUS_LOSS) pause(false);
                else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) pause(true);
            }, handler)
            .build();
        // The flagged registerReceiver overload exists only from API 33, so older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    private AudioAttributes attributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries nothing to play, so the service ends.
        if (intent == null) {
            finish();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (PLAY.equals(action)) {
            String data = intent.getStringExtra("url");
            // The notification's play button sends PLAY without extras, so the stored url, owner
            // and title are reused when the url is valid.
            if (data == null && valid(url)) data = url;
            String requestedOwner = intent.getStringExtra("owner");
            if (!valid(data)) {
                finish();
                return START_NOT_STICKY;
            }
            begin(data, requestedOwner == null ? owner : requestedOwner, intent.getStringExtra("title") == null ? title : intent.getStringExtra("title"));
        } else if (PAUSE.equals(action)) pause(false);
        else if (STOP.equals(action)) finish();
        return START_NOT_STICKY;
    }

    private void begin(String data, String nextOwner, String nextTitle) {
        if (!valid(data)) return;
        // Bumping generation first invalidates the previous player's callbacks and its pending
        // start timeout before that player is released.
        generation++;
        releasePlayer();
        url = data;
        owner = nextOwner;
        // Titles longer than 160 characters are cut to 160.
        title = nextTitle.length() > 160 ? nextTitle.substring(0, 160) : nextTitle;
        state = "starting";
        reason = "";
        resumeAfterFocus = false;
        prepared = false;
        session.setActive(true);
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "台灣機場通");
        if (artwork != null) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork);
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
        }
        session.setMetadata(metadata.build());
        // The service enters the foreground before focus is requested, as startForegroundService
        // requires, so it is already foreground even if focus is refused and failed runs.
        startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        hasFocus = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!hasFocus) {
            failed();
            return;
        }
        int current = generation;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attributes());
            // A partial wake lock keeps the CPU running while the screen is locked.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(mediaPlayer -> {
                // Comparing the callback's player with player ensures the callback comes from the
                // current player and not from one released by a later begin.
                if (current != generation || mediaPlayer != player) return;
                prepared = true;
                mediaPlayer.start();
                lastAdvance = SystemClock.elapsedRealtime();
                lastProgress = -1;
                handler.post(progress);
                publish();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion callback for it.
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                if (current == generation) failed();
                return true;
            });
            // A live stream that completes is treated as a failure.
            player.setOnCompletionListener(mediaPlayer -> {
                if (current == generation) failed();
            });
            player.setDataSource(this, Uri.parse(url));
            player.prepareAsync();
            publish();
            // If no position advance has moved the state to playing within 30 s of this begin, the
            // attempt fails. A prepared but silent stream still counts as starting.
            handler.postDelayed(() -> {
                if (current == generation && "starting".equals(state)) failed();
            }, 30000);
        } catch (Exception ignored) {
            failed();
        }
    }

    private void pause(boolean temporary) {
        pause(temporary, temporary ? "interruption" : "user");
    }

    /**
     * Bumping generation drops the pending start timeout of the released player. A temporary pause
     * keeps focus and the foreground state so a focus gain can restart. A non-temporary pause
     * gives up focus and then detaches the notification, which is posted first so the paused
     * version is the one left showing. That notification is no longer ongoing.
     */
    private void pause(boolean temporary, String stopReason) {
        generation++;
        reason = stopReason;
        resumeAfterFocus = temporary;
        releasePlayer();
        state = "paused";
        publish();
        if (!temporary) {
            manager.abandonAudioFocusRequest(focus);
            hasFocus = false;
        }
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        if (!temporary) stopForeground(STOP_FOREGROUND_DETACH);
    }

    /**
     * Unlike finish, it does not bump generation. The listeners cleared by releasePlayer and the
     * starting check in the timeout keep stale callbacks inert.
     */
    private void failed() {
        state = "error";
        publish();
        releasePlayer();
        manager.abandonAudioFocusRequest(focus);
        hasFocus = false;
        resumeAfterFocus = false;
        session.setActive(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Besides removing the foreground notification, it cancels it explicitly. This also removes a
     * notification left detached by an earlier non-temporary pause.
     */
    private void finish() {
        generation++;
        state = "stopped";
        publish();
        releasePlayer();
        manager.abandonAudioFocusRequest(focus);
        hasFocus = false;
        resumeAfterFocus = false;
        session.setActive(false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        getSystemService(NotificationManager.class).cancel(NOTIFICATION);
        stopSelf();
    }

    /**
     * Listeners are cleared before release so that no late callback from this player acts on the
     * next one. Resetting prepared makes any queued progress poll return early.
     */
    private void releasePlayer() {
        handler.removeCallbacks(progress);
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void publish() {
        // Maps the state string to a session state: playing, starting as buffering, paused, error,
        // and anything else as stopped. Playback speed is 1 only while playing.
        int playbackState = "playing".equals(state) ? PlaybackState.STATE_PLAYING : "starting".equals(state) ? PlaybackState.STATE_BUFFERING : "paused".equals(state) ? PlaybackState.STATE_PAUSED : "error".equals(state) ? PlaybackState.STATE_ERROR : PlaybackState.STATE_STOPPED;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
            .setState(playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, "playing".equals(state) ? 1 : 0)
            .build());
        JSObject event = new JSObject();
        event.put("owner", owner);
        event.put("url", url);
        event.put("state", state);
        event.put("reason", reason);
        // The static is read once, so the null check and the call use the same listener.
        Consumer<JSObject> current = observer;
        if (current != null) current.accept(event);
    }

    /**
     * Each button gets its own request code. FLAG_IMMUTABLE stops holders of the intent from
     * changing it.
     */
    private PendingIntent action(String action, int id) {
        Intent intent = new Intent(this, POVAudioService.class).setAction(action);
        return PendingIntent.getService(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 441010, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Active covers both starting and playing. The notification is then ongoing and its first
        // button pauses. Otherwise the button offers play, which goes back through onStartCommand
        // with the stored url.
        boolean active = "playing".equals(state) || "starting".equals(state);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_flight)
            .setContentTitle(title)
            .setContentText("starting".equals(state) ? "正在連接" : "paused".equals(state) ? "已暫停" : "可鎖屏繼續收聽")
            .setLargeIcon(artwork)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(active)
            .addAction(new Notification.Action.Builder(active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, active ? "暫停" : "播放", action(active ? PAUSE : PLAY, 441011)).build())
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "停止", action(STOP, 441012)).build())
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1))
            .build();
    }

    /**
     * Swiping the app away from recents stops playback entirely.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        finish();
    }

    @Override public void onDestroy() {
        // Removes the progress poll and any pending start timeouts before the player and session
        // are released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        manager.abandonAudioFocusRequest(focus);
        session.release();
        unregisterReceiver(noisy);
        // Cleared only if it still points to this instance, so a newer service set in onCreate is
        // not lost.
        if (instance.get() == this) instance.clear();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
