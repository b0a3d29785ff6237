/*
 * Keeps one process-wide guidance session in static fields guarded by the class lock. configure
 * builds walking, boarding, ride and turn trackers from a JSON plan, observe feeds each location
 * fix through them, and consume hands the latest progress record to the owner once. observe does
 * nothing until configure has activated the session, and stop clears the session. Notices,
 * heartbeats and reminders produced under the lock are collected and sent only after the lock is
 * released.
 */
package tw.elvilix.airport.dev;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class TransportGuidanceRuntime {

    /**
     * True from a configure that leaves the plan unfinished until stop, a scope or setting
     * mismatch in observe, or a walk-arrival.
     */
    private static boolean active;
    private static String scope = "";
    private static String key = "";
    private static long revision;
    /**
     * Trackers are rebuilt only when this changes, so repeating configure with the same plan keeps
     * their accumulated state.
     */
    private static String fingerprint = "";
    private static String rawOwner = "";
    /**
     * Holds the route_revision of the last walking route, so turns are rebuilt only when the route
     * itself changes, independently of the plan fingerprint.
     */
    private static String roadSignature = "";
    private static JSONObject boardingReminder;
    private static JSONObject boardingRide;
    /**
     * Holds only the latest arrive or board record; a newer one replaces it, and consume clears it
     * once read.
     */
    private static JSONObject progress;
    private static GuidanceLocationEvidence.Endpoint walk;
    private static GuidanceLocationEvidence.Boarding boarding;
    private static GuidanceLocationEvidence.Ride ride;
    private static GuidanceLocationEvidence.Walking turns;
    /**
     * Set when the walk-arrival endpoint fires; it keeps configure from reactivating the same plan
     * until the fingerprint changes.
     */
    private static boolean finalCompleted;

    static JSONObject configure(Context context, JSONObject value,
            String owner) throws Exception {
        if (!TransportGuidanceNotices.owner(context, owner)) {
            return new JSONObject().put("active", false);
        }
        // All three must hold: the plan asks to be active, the session setting is enabled, and
        // fine location is granted; if any fails, or the key is empty, stop tears down the whole
        // session.
        boolean requested = value.optBoolean("active")
                && context.getSharedPreferences("airport-location-session",
                        Context.MODE_PRIVATE)
                        .getBoolean("enabled", false)
                && context.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
        String key = TransportTransferReminder.field(value, "key", 1024);
        String scope = FlightJourneyStore.scope(context);
        long revision = value.optLong("revision", 0L);
        if (!requested || key.isEmpty()) {
            stop(context);
            return new JSONObject().put("active", false);
        }
        // For scope "s", key "k" and revision 3 this reads "s|k|3|" followed by the three plan
        // parts; a missing part concatenates as "null".
        String next = scope + "|" + key + "|" + revision + "|"
                + value.opt("walk") + "|" + value.opt("boarding") + "|"
                + value.opt("ride");
        boolean completed;
        boolean realTurns;
        synchronized (TransportGuidanceRuntime.class) {
            // A changed plan resets progress, completion and turns along with the trackers.
            if (!next.equals(fingerprint)) {
                TransportGuidanceRuntime.scope = scope;
                rawOwner = owner;
                TransportGuidanceRuntime.key = key;
                TransportGuidanceRuntime.revision = revision;
                fingerprint = next;
                roadSignature = "";
                progress = null;
                finalCompleted = false;
                turns = null;
                JSONObject walk = value.optJSONObject("walk");
                JSONObject boarding = value.optJSONObject("boarding");
                JSONObject ride = value.optJSONObject("ride");
                boardingReminder = value.optJSONObject("boardingReminder");
                boardingRide = null;
                if (boarding != null
                        && boarding.optJSONObject("to") != null) {
                    // The "to" object is copied through its string form so adding "key" leaves the
                    // caller's plan untouched; the key falls back to the session key.
                    boardingRide = new JSONObject(
                            boarding.getJSONObject("to").toString())
                            .put("key", boarding.optString("key",
                                    TransportGuidanceRuntime.key));
                }
                TransportGuidanceRuntime.walk =
                        walk == null ? null
                                : new GuidanceLocationEvidence.Endpoint(walk);
                // Invalid trackers are dropped here so observe never checks validity.
                if (TransportGuidanceRuntime.walk != null
                        && !TransportGuidanceRuntime.walk.valid()) {
                    TransportGuidanceRuntime.walk = null;
                }
                TransportGuidanceRuntime.boarding =
                        boarding == null ? null
                                : new GuidanceLocationEvidence.Boarding(
                                        boarding);
                if (TransportGuidanceRuntime.boarding != null
                        && !TransportGuidanceRuntime.boarding.valid()) {
                    TransportGuidanceRuntime.boarding = null;
                }
                TransportGuidanceRuntime.ride = ride == null ? null
                        : new GuidanceLocationEvidence.Ride(ride);
                if (TransportGuidanceRuntime.ride != null
                        && !TransportGuidanceRuntime.ride.valid()) {
                    TransportGuidanceRuntime.ride = null;
                }
            }
            JSONObject route = value.optJSONObject("walkingRoute");
            String roadSignature = route == null
                    ? "" : route.optString("route_revision", "");
            if (!roadSignature.equals(TransportGuidanceRuntime.roadSignature)) {
                TransportGuidanceRuntime.roadSignature = roadSignature;
                turns = null;
                // Here walk is the field, since the local one is out of scope, so turns are built
                // only when a valid walk endpoint exists.
                if (route != null && walk != null) {
                    try {
                        turns = new GuidanceLocationEvidence.Walking(
                                route, TransportGuidanceRuntime.key);
                    } catch (Exception ignored) {
                        // Clearing the signature makes the next configure retry building the
                        // turns.
                        TransportGuidanceRuntime.roadSignature = "";
                    }
                }
            }
            // A completed plan stays inactive even when reconfigured with the same fingerprint.
            active = !finalCompleted;
            // The state is read under the lock, since observe may change it right after.
            completed = finalCompleted;
            realTurns = turns != null;
        }
        TransportGuidanceNotices.monitor(context,
                new JSONObject()
                        .put("active", !completed)
                        .put("key", key)
                        .put("lastFixAt", value.optLong("lastFixAt", 0L)),
                owner);
        return new JSONObject().put("active", !completed)
                .put("realTurns", realTurns);
    }

    /**
     * Clears every session field except revision under the lock, then stops monitoring outside it.
     */
    static void stop(Context context) {
        synchronized (TransportGuidanceRuntime.class) {
            active = false;
            walk = null;
            ride = null;
            boarding = null;
            turns = null;
            progress = null;
            boardingRide = null;
            boardingReminder = null;
            rawOwner = "";
            scope = "";
            key = "";
            roadSignature = "";
            fingerprint = "";
            finalCompleted = false;
        }
        TransportGuidanceNotices.stopMonitoring(context);
    }

    static void observe(Context context, JSONObject value) {
        observe(context, value, System.currentTimeMillis());
    }

    static void observe(Context context, JSONObject value, long now) {
        // Losing location permission ends the session entirely rather than just pausing it.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stop(context);
            return;
        }
        GuidanceLocationEvidence.Fix fix =
                GuidanceLocationEvidence.Fix.parse(value, now);
        String scope;
        String owner = "";
        JSONObject reminder = null;
        List<JSONObject> deliveries = new ArrayList<>();
        boolean finished = false;
        synchronized (TransportGuidanceRuntime.class) {
            // An inactive session returns without sending a heartbeat.
            if (!active) return;
            scope = TransportGuidanceRuntime.scope;
            // A scope change or disabled setting only deactivates; trackers stay and monitoring is
            // not stopped here.
            if (!scope.equals(FlightJourneyStore.scope(context))
                    || !context.getSharedPreferences("airport-location-session",
                            Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                active = false;
                return;
            }
            // An unparseable fix interrupts every tracker and delivers nothing.
            if (fix == null) {
                interrupt();
                return;
            }
            try {
                // Order matters: turns, walk, boarding, then ride, so a fix that completes
                // boarding also drives the newly built ride tracker in the same pass.
                if (turns != null) {
                    JSONObject notice = turns.observe(fix);
                    if (notice != null) deliveries.add(notice);
                }
                if (walk != null) {
                    JSONObject notice = walk.observe(fix);
                    if (notice != null) {
                        deliveries.add(notice);
                        progress = progress("arrive", fix.at);
                        // Only the walk-arrival purpose ends the plan; other endpoint notices just
                        // record progress.
                        if (walk.purpose.equals("walk-arrival")) {
                            finalCompleted = true;
                            active = false;
                            finished = true;
                        }
                    }
                }
                // Boarding drops walking and turns so they stop producing notices.
                if (boarding != null && boarding.observe(fix)) {
                    progress = progress("board", fix.at);
                    walk = null;
                    turns = null;
                    // Boarding switches guidance to the ride it leads to.
                    if (boardingRide != null) {
                        ride = new GuidanceLocationEvidence.Ride(boardingRide);
                        if (!ride.valid()) ride = null;
                    }
                    if (boardingReminder != null) {
                        double offset = boardingReminder
                                .optDouble("offsetSeconds", Double.NaN);
                        // The offset must lie between 0 and 86400 seconds; a missing value
                        // defaults to NaN and gives no reminder. For example, offset 90 at fix
                        // time 1000000 sets "at" to 1090000.
                        if (Double.isFinite(offset) && offset >= 0
                                && offset <= 86400) {
                            reminder = new JSONObject()
                                    .put("key", boardingReminder
                                            .optString("key", key))
                                    .put("station", boardingReminder
                                            .optString("station"))
                                    .put("nextService", boardingReminder
                                            .optString("nextService"))
                                    .put("estimated", true)
                                    .put("at", fix.at + (long) (offset * 1000));
                            // The owner is copied under the lock because stop can clear rawOwner
                            // afterwards.
                            owner = rawOwner;
                        }
                    }
                }
                try {
                    if (ride != null) {
                        JSONObject notice = ride.observe(fix);
                        if (notice != null) deliveries.add(notice);
                    }
                } catch (JSONException ignored) {
                    // A failed ride update still lets the boarding reminder go out.
                }
            } catch (JSONException ignored) {
            }
        }
        // A JSONException from turns, walk or boarding skips the later trackers for this fix, yet
        // the notices already collected are still sent below.
        try {
            if (reminder != null) {
                TransportTransferReminder.update(context, reminder, owner);
            }
        } catch (Exception ignored) {
            // A failed reminder update still lets the heartbeat and notices go out.
        }
        try {
            // A finished plan stops monitoring instead of sending a heartbeat, but its arrival
            // notice is still delivered.
            if (finished) {
                TransportGuidanceNotices.stopMonitoring(context);
            } else {
                TransportGuidanceNotices.heartbeat(context, scope, fix.at);
            }
            for (JSONObject notice : deliveries) {
                TransportGuidanceNotices.deliverNative(
                        context, notice, scope);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the current session key and revision; callers hold the class lock.
     */
    private static JSONObject progress(String action, long at)
            throws JSONException {
        return new JSONObject().put("key", key)
                .put("revision", revision).put("action", action).put("at", at);
    }

    /**
     * Callers must hold the class lock.
     */
    private static void interrupt() {
        if (walk != null) walk.interrupt();
        if (boarding != null) boarding.interrupt();
        if (ride != null) ride.interrupt();
        if (turns != null) turns.interrupt();
    }

    static void interrupted() {
        synchronized (TransportGuidanceRuntime.class) {
            interrupt();
        }
    }

    /**
     * Returns an empty object when the owner check fails, the scope has changed or no progress is
     * pending; otherwise it hands over the record and clears it, so each is read at most once.
     */
    static JSONObject consume(Context context, String owner)
            throws Exception {
        if (!TransportGuidanceNotices.owner(context, owner)) {
            return new JSONObject();
        }
        synchronized (TransportGuidanceRuntime.class) {
            if (!scope.equals(FlightJourneyStore.scope(context))
                    || progress == null) return new JSONObject();
            JSONObject value = progress;
            progress = null;
            return value;
        }
    }
}
