/*
 * Turns a stream of location fixes into one-shot guidance events for a walking route, a ride's
 * drop-off stop, a walking endpoint and a boarding check. Each tracker parses its setup from JSON
 * and owns its own Sequence, and observe is called with each parsed Fix. A jump rejected by the
 * Sequence clears the tracker's streak, and so does a gap of more than 15 s, so every decision
 * rests on several consecutive plausible fixes. Walking, Ride and Endpoint return an event
 * JSONObject or null, and Boarding returns a boolean. Each tracker either latches done or advances
 * a cursor, so an instance produces each event at most once.
 */
package tw.elvilix.airport.dev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure landmark-based decisions; GPS provides evidence, not map-matching authority. */
final class GuidanceLocationEvidence {
    /**
     * Maps the maneuver kinds accepted from the route payload to the phrase used in a turn notice;
     * maneuvers whose kind is not in this map are skipped when the route is loaded.
     */
    static final Map<String, String> WORDS = new HashMap<>();

    static {
        WORDS.put("turn_left", "左轉");
        WORDS.put("turn_right", "右轉");
        WORDS.put("slight_left", "靠左前進");
        WORDS.put("slight_right", "靠右前進");
        WORDS.put("sharp_left", "向左急轉");
        WORDS.put("sharp_right", "向右急轉");
        WORDS.put("keep_left", "靠左前進");
        WORDS.put("keep_right", "靠右前進");
    }

    /**
     * Plausibility filter for successive fixes: it rejects out-of-order fixes and physically
     * impossible jumps, and keeps the speed estimate that the trackers use to tell walking from
     * riding.
     */
    static final class Sequence {
        boolean valid = true;
        Fix last;
        double speed;

        boolean accept(Fix next) {
            // Non-increasing timestamps are dropped without touching valid or last, so a duplicate
            // fix neither resets nor advances the caller.
            if (last != null && next.at <= last.at) return false;
            // A gap above 15 s is still accepted, but it sets valid to false, which tells callers
            // to restart their streaks.
            boolean discontinuous = last != null && next.at - last.at > 15_000;
            double elapsed = last == null ? 0 : (next.at - last.at) / 1000.0;
            double gap = last == null ? 0 : distance(last.p, next.p);
            // The jump test allows 120 m/s plus both accuracy radii; e.g. fixes 5 s apart with 10
            // m accuracies allow 620 m, and anything farther clears last and is rejected.
            if (last != null && !discontinuous && gap > elapsed * 120.0 + next.accuracy + last.accuracy) {
                last = null; valid = false; return false;
            }
            // Implied speed discounts both accuracy radii, so GPS jitter alone reads as zero; e.g.
            // a 50 m gap over 5 s with 10 m accuracies gives (50-20)/5 = 6 m/s.
            double implied = last == null || discontinuous ? 0 :
                    Math.max(0, gap - next.accuracy - last.accuracy) / elapsed;
            // Reported speed counts only if it is finite and within 0..120 m/s, otherwise it
            // counts as 0; the larger of the reported and implied speeds is kept.
            speed = Math.max(Double.isFinite(next.speed) && next.speed >= 0 && next.speed <= 120 ? next.speed : 0, implied);
            last = next; valid = !discontinuous; return true;
        }

        /**
         * Forgets the last fix, so the next accepted fix starts a fresh run with no jump or speed
         * check against older data.
         */
        void reset() { last = null; valid = false; }
    }

    /**
     * Tracks progress along a verified walking route and announces each qualifying turn once as
     * the walker nears it; cursor is the next maneuver to announce and only moves forward.
     */
    static final class Walking {
        final String key, revision;
        final Point[] points;
        final double[] progress;
        final List<Integer> indices = new ArrayList<>();
        final List<String> ids = new ArrayList<>(), words = new ArrayList<>();
        final Sequence seq = new Sequence();
        int cursor, hold = -1, count; long since; double lastProgress = Double.NaN; boolean reversed;

        /**
         * Every failed check throws, so a constructed instance always has a walking navigation
         * payload with the expected schema, a non-empty revision, at least two points and a route
         * of at least 1 m.
         */
        Walking(JSONObject payload, String namespace) throws Exception {
            key = namespace;
            revision = TransportTransferReminder.field(payload, "route_revision", 128);
            if (!payload.optBoolean("navigation") || !"walking".equals(payload.optString("mode"))
                    || !"walking-maneuvers-v1".equals(payload.optString("maneuver_schema")) || revision.isEmpty()) {
                throw new IllegalArgumentException("No verified walking maneuvers");
            }
            JSONObject geometry = payload.getJSONObject("geometry");
            JSONArray coordinates = geometry.getJSONArray("coordinates");
            if (!"LineString".equals(geometry.optString("type")) || coordinates.length() < 2 || coordinates.length() > 20_000) {
                throw new IllegalArgumentException("Invalid route geometry");
            }
            points = new Point[coordinates.length()]; progress = new double[points.length];
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray pair = coordinates.getJSONArray(i);
                // Coordinates arrive as [longitude, latitude] pairs and are re-wrapped so that
                // Point.parse applies its finite and bounding-box checks.
                points[i] = Point.parse(new JSONObject().put("latitude", pair.getDouble(1)).put("longitude", pair.getDouble(0)));
                if (points[i] == null) throw new IllegalArgumentException("Invalid point");
                // progress[i] is the cumulative route length in metres up to point i, used both to
                // place maneuvers and to compare projected positions.
                if (i > 0) progress[i] = progress[i-1] + distance(points[i-1], points[i]);
            }
            if (progress[progress.length-1] < 1) throw new IllegalArgumentException("Empty route");

            JSONArray maneuvers = payload.getJSONArray("maneuvers");
            if (maneuvers.length() > 500) throw new IllegalArgumentException("Too many maneuvers");
            int previous = -1;
            for (int i = 0; i < maneuvers.length(); i++) {
                JSONObject maneuver = maneuvers.getJSONObject(i);
                Object raw = maneuver.opt("geometry_index");
                double d = raw instanceof Number ? ((Number)raw).doubleValue() : Double.NaN;
                // Indices must be whole numbers inside the geometry and non-decreasing, so
                // maneuvers stay in route order and cursor can only advance.
                if (!Double.isFinite(d) || d != Math.rint(d) || d < 0 || d >= points.length || d < previous) {
                    throw new IllegalArgumentException("Invalid maneuver index");
                }
                previous = (int)d;
                String word = WORDS.get(maneuver.optString("kind"));
                String id = String.valueOf(maneuver.opt("id"));
                // Unknown kinds are skipped after previous is updated, so they still constrain
                // ordering but never produce a notice or need an id.
                if (word == null) continue;
                // opt returns null for a missing id, and String.valueOf turns that into the text
                // "null", hence that check.
                if (id.isEmpty() || "null".equals(id) || id.length() > 128) throw new IllegalArgumentException("Invalid maneuver id");
                // Turns within 5 m of the route start or 15 m of its end are not announced.
                if (progress[previous] <= 5 || progress[previous] >= progress[progress.length-1] - 15) continue;
                indices.add(previous); ids.add(id); words.add(word);
            }
        }

        /**
         * Projects the point onto every segment in a flat local frame, using 111,195 m per degree
         * and scaling longitude by the cosine of the point's latitude. It returns {distance to the
         * nearest segment, route metres at the foot point}. The clamp keeps the foot point inside
         * each segment, and zero-length segments are skipped.
         */
        double[] project(Point point) {
            double scale = Math.cos(Math.toRadians(point.lat)), best = Double.POSITIVE_INFINITY, along = 0;
            for (int i = 0; i < points.length - 1; i++) {
                double x0 = (points[i].lon - point.lon) * 111_195 * scale, y0 = (points[i].lat - point.lat) * 111_195;
                double dx = (points[i+1].lon - points[i].lon) * 111_195 * scale, dy = (points[i+1].lat - points[i].lat) * 111_195;
                double length = dx*dx + dy*dy; if (length <= 0) continue;
                double ratio = Math.max(0, Math.min(1, -(x0*dx + y0*dy) / length));
                double d = Math.hypot(x0 + ratio*dx, y0 + ratio*dy);
                if (d < best) { best = d; along = progress[i] + ratio * (progress[i+1] - progress[i]); }
            }
            return new double[]{best, along};
        }

        JSONObject observe(Fix fix) throws JSONException {
            // Only a rejected jump clears state; stale or duplicate fixes are simply ignored.
            if (!seq.accept(fix)) { if (!seq.valid) interrupt(); return null; }
            // After a gap of more than 15 s, the pending streak and the last progress are dropped,
            // so reversal and dwell are judged on fresh data.
            if (!seq.valid) { hold = -1; count = 0; lastProgress = Double.NaN; }
            double[] state = project(fix.p);
            if (Double.isFinite(lastProgress)) {
                // Moving back by more than max(10 m, accuracy) sets the reversal flag, which
                // clears only after progress rises by more than 5 m, giving hysteresis against
                // jitter.
                if (state[1] < lastProgress - Math.max(10, fix.accuracy)) reversed = true;
                else if (state[1] > lastProgress + 5) reversed = false;
            }
            lastProgress = state[1];
            // No notice is given while moving at 4 m/s or more, while farther off route than
            // max(25 m, accuracy), or while heading backwards.
            if (seq.speed >= 4 || state[0] > Math.max(25, fix.accuracy) || reversed) { hold = -1; count = 0; return null; }
            // Maneuvers more than 35 m behind the walker are passed over for good.
            while (cursor < indices.size() && progress[indices.get(cursor)] < state[1] - 35) { cursor++; hold = -1; }
            if (cursor >= indices.size()) return null;
            double remaining = progress[indices.get(cursor)] - state[1];
            // Only fixes from 10 m past the maneuver to 50 m before it count.
            if (remaining < -10 || remaining > 50) { hold = -1; count = 0; return null; }
            if (hold != cursor) { hold = cursor; since = fix.at; count = 1; } else count++;
            // A notice needs at least two fixes on the same maneuver spanning at least 2 s.
            if (count < 2 || fix.at - since < 2_000) return null;
            int reached = cursor; cursor++; hold = -1;
            // Distances above 10 m are rounded to the nearest 10 m with a floor of 10, e.g. 37 m
            // becomes 40; at 10 m or less the distance prefix is left out.
            String distance = remaining > 10 ? "約 " + Math.max(10, Math.round(remaining / 10.0) * 10) + " 公尺後，" : "";
            // The id combines key, revision and maneuver id, so a new route revision yields fresh
            // ids.
            return new JSONObject().put("id", key + "|turn|" + revision + "|" + ids.get(reached)).put("kind", "walking-turn")
                    .put("title", "步行方向提醒").put("body", distance + words.get(reached) + "，請留意現場路況。");
        }

        /**
         * cursor is kept, so maneuvers already announced or passed are not repeated after an
         * interruption.
         */
        void interrupt() { seq.reset(); hold = -1; count = 0; lastProgress = Double.NaN; reversed = false; }
    }

    /**
     * Detects riding past the drop-off stop: the rider must first be confirmed near the target,
     * then be seen moving away from it fast enough and far enough.
     */
    static final class Ride {
        final String key, name; final Point target; final Sequence seq = new Sequence();
        boolean visited, done; long since; int count; double start, lastDistance = Double.NaN;
        Ride(JSONObject signal) { key = signal.optString("key"); name = signal.optString("name", "下車站"); target = Point.parse(signal); }
        boolean valid() { return target != null && !key.isEmpty() && key.length() <= 1024; }

        JSONObject observe(Fix fix) throws JSONException {
            if (done) return null;
            if (!seq.accept(fix)) { if (!seq.valid) interrupt(); return null; }
            if (!seq.valid) { visited = false; since = 0; count = 0; lastDistance = Double.NaN; }
            double d = distance(target, fix.p), previous = lastDistance; lastDistance = d;
            // Being within 100 m even after adding the accuracy radius marks the stop as visited
            // and resets any pending overshoot streak.
            if (d + fix.accuracy <= 100) { visited = true; since = 0; count = 0; return null; }
            // An overshoot streak needs a visit, a separation of at least 180 m beyond the
            // accuracy radius, a speed of 3 m/s or more, and a distance larger than at the
            // previous fix.
            if (!visited || d - fix.accuracy < 180 || seq.speed < 3 || !Double.isFinite(previous) || d <= previous) { since = 0; count = 0; return null; }
            if (since == 0) { since = fix.at; start = d; count = 1; } else count++;
            // Fires once the streak has 3 fixes over 15 s and the distance has grown 60 m since
            // its first fix; e.g. 200 m and then 265 m 16 s later qualifies.
            if (count >= 3 && fix.at - since >= 15_000 && d - start >= 60) {
                done = true; return event(key, "overshot", "疑似坐過站", "疑似坐過 " + name + "，請確認目前位置並修正行程。");
            }
            return null;
        }

        void interrupt() { seq.reset(); visited = false; since = 0; count = 0; lastDistance = Double.NaN; }
    }

    /**
     * Announces arrival at a walking endpoint once the walker lingers near the to point at low
     * speed.
     */
    static final class Endpoint {
        final String key, purpose, name; final Point from, to; final Sequence seq = new Sequence();
        boolean done; long since; int count;
        Endpoint(JSONObject signal) {
            key = signal.optString("key"); purpose = signal.optString("purpose"); name = signal.optString("name", "目的地");
            from = Point.parse(signal.optJSONObject("from")); to = Point.parse(signal.optJSONObject("to"));
        }
        /**
         * Only three purposes are accepted; the arrival radius and the title depend on which one
         * is given.
         */
        boolean valid() {
            return !key.isEmpty() && key.length() <= 1024 && from != null && to != null &&
                    Arrays.asList("walk-station", "walk-transfer", "walk-arrival").contains(purpose);
        }

        JSONObject observe(Fix fix) throws JSONException {
            if (done) return null;
            if (!seq.accept(fix)) { if (!seq.valid) interrupt(); return null; }
            if (!seq.valid) { since = 0; count = 0; }
            // walk-arrival needs the fix within 40 m including accuracy, and the other purposes
            // use 100 m.
            double threshold = purpose.equals("walk-arrival") ? 40 : 100;
            // For a walk-transfer leg longer than 30 m, the walker must first get min(30 m, half
            // the leg) away from from, beyond the accuracy radius; e.g. a 40 m leg needs 20 m.
            double walked = distance(from, to);
            boolean movedFromOrigin = !purpose.equals("walk-transfer") || walked <= 30 ||
                    distance(from, fix.p) - fix.accuracy >= Math.min(30, walked / 2);
            // Being near also requires a speed under 2.5 m/s.
            boolean near = distance(fix.p, to) + fix.accuracy <= threshold && seq.speed < 2.5 && movedFromOrigin;
            if (!near) { since = 0; count = 0; return null; }
            if (since == 0) { since = fix.at; count = 1; } else count++;
            // Requires 3 consecutive near fixes spanning at least 8 s; any fix that is not near
            // restarts the count.
            if (count < 3 || fix.at - since < 8_000) return null;
            done = true;
            String title = purpose.equals("walk-arrival") ? "已抵達目的地" : purpose.equals("walk-transfer") ? "步行轉乘完成" : "已接近上車站";
            return event(key, purpose, title, "已接近 " + name + "，請確認目的地入口、候車處與現場指標。");
        }
        void interrupt() { seq.reset(); since = 0; count = 0; }
    }

    /**
     * Reports, once, that the user has left from toward to at riding speed.
     */
    static final class Boarding {
        final Point from, to;
        final Sequence seq = new Sequence();
        boolean visited, done; long since; int count; Point departure;
        Boarding(JSONObject t) { from = Point.parse(t.optJSONObject("from")); to = Point.parse(t.optJSONObject("to")); }
        /**
         * Legs of 100 m or less are not tracked.
         */
        boolean valid() { return from != null && to != null && distance(from, to) > 100; }

        boolean observe(Fix fix) {
            if (done) return false;
            if (!seq.accept(fix)) { if (!seq.valid) interrupt(); return false; }
            if (!seq.valid) { visited = false; since = 0; count = 0; departure = null; }
            double da = distance(from, fix.p), db = distance(to, fix.p), requested = distance(from, to);
            // visited latches once a fix is within 150 m of from, accuracy included.
            if (da + fix.accuracy <= 150) visited = true;
            // A streak needs a visit, at least 100 m from from beyond accuracy, a speed of 3 m/s
            // or more, and a position at least 80 m closer to to than from is.
            if (!visited || da - fix.accuracy < 100 || seq.speed < 3 || requested - db < 80) {
                since = 0; count = 0; departure = null; return false;
            }
            if (since == 0) { since = fix.at; count = 1; departure = fix.p; } else count++;
            // Confirms after 3 fixes over 15 s that have also moved 80 m from where the streak
            // began.
            if (count >= 3 && fix.at - since >= 15_000 && distance(departure, fix.p) >= 80) { done = true; return true; }
            return false;
        }

        void interrupt() { seq.reset(); visited = false; since = 0; count = 0; departure = null; }
    }

    /**
     * One accepted sample: a point, accuracy in metres, a speed that may be NaN, and a timestamp
     * in milliseconds.
     */
    static final class Fix {
        final Point p; final double accuracy, speed; final long at;
        Fix(Point p, double accuracy, double speed, long at) { this.p = p; this.accuracy = accuracy; this.speed = speed; this.at = at; }
        static Fix parse(JSONObject signal, long now) {
            JSONObject coords = signal.optJSONObject("coords");
            Point p = Point.parse(coords);
            double accuracy = coords == null ? Double.NaN : coords.optDouble("accuracy", Double.NaN);
            double speed = coords == null ? Double.NaN : coords.optDouble("speed", Double.NaN);
            long at = signal.optLong("timestamp", 0);
            // p is tested first, so coords is non-null whenever optString runs. A fix is rejected
            // as null if its accuracy is above 35 m, its accuracy authorization is reduced, or its
            // time is more than 15 s before now or 2 s after it.
            if (p == null || !Double.isFinite(accuracy) || accuracy < 0 || accuracy > 35 ||
                    "reduced".equals(coords.optString("accuracyAuthorization")) || at <= 0 ||
                    now - at > 15_000 || at - now > 2_000) return null;
            return new Fix(p, accuracy, speed, at);
        }
    }

    static final class Point {
        final double lat, lon;
        Point(double lat, double lon) { this.lat = lat; this.lon = lon; }
        static Point parse(JSONObject p) {
            if (p == null) return null;
            // Points outside a fixed latitude/longitude box come back null, which callers treat as
            // missing.
            double lat = p.optDouble("latitude", Double.NaN), lon = p.optDouble("longitude", Double.NaN);
            return Double.isFinite(lat) && Double.isFinite(lon) && lat >= 21.8 && lat <= 26.45 &&
                    lon >= 118.05 && lon <= 122.15 ? new Point(lat, lon) : null;
        }
    }

    /**
     * Haversine great-circle distance in metres on a 6,371 km sphere; min(1, …) keeps rounding
     * error from pushing asin out of its domain.
     */
    static double distance(Point a, Point b) {
        double lat = Math.toRadians(b.lat - a.lat), lon = Math.toRadians(b.lon - a.lon);
        return 6_371_000 * 2 * Math.asin(Math.min(1, Math.sqrt(
                Math.pow(Math.sin(lat/2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) *
                        Math.pow(Math.sin(lon/2), 2))));
    }

    /**
     * Event ids are key|kind, so a given key and kind always produce the same id.
     */
    static JSONObject event(String key, String kind, String title, String body) throws JSONException {
        return new JSONObject().put("id", key + "|" + kind).put("kind", kind).put("title", title).put("body", body);
    }
}
