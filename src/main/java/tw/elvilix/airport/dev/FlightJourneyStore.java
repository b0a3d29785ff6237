/*
 * Keeps each account's tracked flights, event feed, favourite airports and settings as one JSON
 * document in private preferences. It also turns live schedule payloads into change events, alarms
 * and notifications. Most entry points are synchronized on the class: they load the active scope's
 * document, change it, save it with a blocking commit, then reschedule alarms and the background
 * job. Network refreshes collect the airports to fetch under the lock and fetch outside it. ingest
 * then re-checks the scope, so a payload fetched for one account is never written into another.
 * Event and alarm identities are built from the journey key, so every method relies on key()
 * staying stable.
 */
package tw.elvilix.airport.dev;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers over shared preferences. The only shared state is the preference file
 * and the class monitor taken by the synchronized methods.
 */
final class FlightJourneyStore {
    /**
     * The notification channel id is also the builder's channel in notify, so changing it creates
     * a new channel and leaves the old one on the device.
     */
    static final String PREF = "flight-journeys", CHANNEL = "flight_boarding_chime_v1", ORIGIN = "https://www.flight-service.example";
    /**
     * The only airport codes accepted anywhere in this class. Any command or payload naming
     * another code is rejected or ignored.
     */
    static final Set<String> AIRPORTS = new HashSet<>(Arrays.asList("RCTP", "RCSS", "RCKH", "RCMQ"));

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    /**
     * The active scope is "guest" or a SHA-256 hex of a login, and it selects which "data-" entry
     * load and save use.
     */
    static String scope(Context context) { return prefs(context).getString("active", "guest"); }
    /**
     * Returns 64 lowercase hex characters, two for each of the 32 digest bytes, using the root
     * locale so the digits do not change with the device language.
     */
    static String digest(String value) throws Exception { byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder b = new StringBuilder(); for (byte x : hash) b.append(String.format(Locale.ROOT, "%02x", x)); return b.toString(); }
    /**
     * When nothing is stored for the scope, it starts from empty lists, notifications and
     * background refresh off, and network use on.
     */
    static JSONObject load(Context context) throws Exception { return new JSONObject(prefs(context).getString("data-" + scope(context), "{\"tracks\":[],\"events\":[],\"favorites\":[],\"recent\":[],\"notifications\":false,\"background\":false,\"network\":true}")); }
    /**
     * commit() blocks and reports failure, so a full disk surfaces as an IOException instead of a
     * silent loss of the document.
     */
    static void save(Context context, JSONObject data) throws Exception { if (!prefs(context).edit().putString("data-" + scope(context), data.toString()).commit()) throw new IOException("無法儲存，請確認裝置空間"); }
    /**
     * Notifications count as allowed only if the runtime permission is granted (needed only from
     * Android 13), app notifications are on, and the channel is not blocked. A channel that does
     * not exist yet counts as allowed because channel() creates it before posting.
     */
    static boolean permitted(Context context) { NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL); return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) && NotificationManagerCompat.from(context).areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE); }
    /**
     * Creating a channel that already exists only refreshes its name and description. Android
     * keeps the user's sound and importance choices, so calling this before every post is
     * harmless.
     */
    static void channel(Context context) { NotificationManager manager = context.getSystemService(NotificationManager.class); NotificationChannel channel = new NotificationChannel(CHANNEL, "航班與地圖提醒", NotificationManager.IMPORTANCE_DEFAULT); channel.setDescription("使用登機廣播提示音，提醒航班與地圖更新"); channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/boarding_chime"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); manager.createNotificationChannel(channel); }
    /**
     * Returns epoch milliseconds, or 0 for anything that is not an ISO offset date-time. Callers
     * treat 0 as "no usable time".
     */
    static long stamp(String value) { try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); } catch (Exception ignored) { return 0L; } }
    /**
     * org.json renders a JSON null as the text "null", so that is mapped to empty before
     * truncating. For example, "Terminal 2" with size 4 gives "Term".
     */
    static String text(JSONObject item, String field, int size) { String value = item.optString(field, ""); if (value.equals("null")) return ""; return value.substring(0, Math.min(value.length(), size)); }
    /**
     * Either spelling of the cargo flag counts, but only a real Boolean true. The string "true" is
     * not enough.
     */
    static boolean cargoFlight(JSONObject item) { return item != null && (Boolean.TRUE.equals(item.opt("is_cargo")) || Boolean.TRUE.equals(item.opt("IsCargo"))); }
    /**
     * Maps a cargo flight to one short status label. The first matching rule wins, so the order of
     * the checks sets the priority.
     */
    static String cargoStatus(JSONObject item) {
        String remark = item.optString("remark", "").trim();
        // Cancellation outranks everything, including a remark that also says delayed or landed.
        if (item.optBoolean("cancelled") || remark.matches("(?is).*(取消|停飛|cancel).*")) return "取消";
        // A completed flight whose remark still shows boarding or check-in wording is reported as
        // departed or arrived, not as boarding.
        if (item.optBoolean("completed") && remark.matches("(?is).*(登機|登机|報到|值機|值机|行李|boarding|final\\s*call|check[\\s_-]*in|baggage|gate).*"))
            return item.optString("kind").equals("arrival") ? "已抵達" : "已起飛";
        // Diversion is checked before delay, so "diverted, delayed" is labelled a diversion.
        if (remark.matches("(?is).*(轉降|改降|divert).*")) return "轉降";
        if (remark.matches("(?is).*(延誤|延遲|delay).*")) return "延誤";
        // Completion from the flag or from done-wording in the remark. On an uncompleted flight,
        // boarding wording falls to the next rule.
        if (item.optBoolean("completed") || remark.matches("(?is).*(已飛|已起飛|已抵達|已到達|已降落|落地|arrived|landed|departed|flew).*"))
            return item.optString("kind").equals("arrival") ? "已抵達" : "已起飛";
        // Boarding or check-in wording is not shown as a status for cargo, because its progress
        // cannot be confirmed.
        if (remark.matches("(?is).*(登機|登机|報到|值機|值机|行李|boarding|final\\s*call|check[\\s_-]*in|baggage|gate).*")) return "狀態待確認";
        if (remark.matches("(?is).*(準時|準點|on[\\s_-]*time|正常).*")) return "準時";
        if (remark.matches("(?is).*(時間變更|time\\s*chang|reschedul).*")) return "時間變更";
        // The label depends on kind: arrivals get an expected-arrival label, and everything else
        // gets an expected-departure label.
        if (remark.matches("(?is).*(estimat|expect).*")) return item.optString("kind").equals("arrival") ? "預計抵達" : "預計出發";
        if (remark.matches("(?is).*schedul.*")) return "依班表";
        // Strip Latin words and leftover punctuation, keep the remark only if Chinese text remains
        String translated = remark.replaceAll("[A-Za-z]+(?:[ \\t]+[A-Za-z]+)*", "").replaceAll("[（(]\\s*[)）]", "").replaceAll("\\s+", " ")
                .replaceAll("^[\\s./|·:：-]+|[\\s./|·:：-]+$", "").trim();
        // Example: "班機 Swap (Ops)" loses "Swap" and "Ops", then the empty brackets and spare
        // spaces, leaving "班機". A fully Latin remark such as "Unknown" ends empty and gets the
        // pending label instead.
        return translated.matches("(?s).*[\u4e00-\u9fff].*") ? translated : "狀態待確認";
    }
    /**
     * Prefers the operating code, then the marketing code, then the display text, each cut to 24
     * characters. It may still return an empty string.
     */
    static String code(JSONObject item) { String code = text(item, "operating_code", 24); if (code.isEmpty()) code = text(item, "code", 24); return code.isEmpty() ? text(item, "flight_display", 24) : code; }
    /**
     * Accepts any of three array names used by schedule payloads. A payload with none of them
     * yields an empty list, so ingest then marks every track unconfirmed.
     */
    static JSONArray rows(JSONObject payload) { JSONArray rows = payload.optJSONArray("services"); if (rows == null) rows = payload.optJSONArray("flights"); if (rows == null) rows = payload.optJSONArray("rows"); return rows == null ? new JSONArray() : rows; }

    /**
     * Builds the bounded, whitelisted copy of a schedule row that is stored in a track. Every
     * whitelisted text field is present, empty when missing.
     */
    static JSONObject compact(JSONObject item, String airport) throws Exception {
        JSONObject result = new JSONObject();
        // Each listed field is copied as text capped at 200 characters, so nested objects or
        // numbers become strings and unlisted fields are dropped.
        for (String field : Arrays.asList("date", "service_date", "service_date_status", "kind", "scheduled", "scheduled_clock", "estimated", "actual", "remark", "gate", "terminal", "other", "other_name", "airline", "operating_airline", "operator_iata", "operator_icao", "operator_status", "airline_code", "source_service_id", "service_id", "id", "baggage_claim", "baggage_claim_location", "baggage_floor", "check_in_counter", "route_type", "updated_at", "source", "airline_en", "model", "source_model", "aircraft_model", "destination_scheduled_arrival", "destination_time_zone", "destination_arrival_source", "destination_arrival_source_updated_at", "destination_arrival_fetched_at")) result.put(field, text(item, field, 200));
        // Verification flags are stored only when the source sent a real Boolean, so their absence
        // stays distinguishable from false.
        if (item.opt("service_date_verified") instanceof Boolean verified) result.put("service_date_verified", verified);
        if (item.opt("destination_arrival_verified") instanceof Boolean verified) result.put("destination_arrival_verified", verified);
        if (item.opt("cargo_terminal") instanceof String) result.put("cargo_terminal", text(item, "cargo_terminal", 200));
        // The airport comes from the caller, not the row, and the code is normalised with the same
        // fallback order as code().
        result.put("airport", airport); result.put("code", code(item));
        for (String field : Arrays.asList("completed", "cancelled")) result.put(field, item.optBoolean(field, false));
        Object upperCargo = item.opt("is_cargo");
        Object fidsCargo = item.opt("IsCargo");
        // A true in either cargo field wins. Otherwise an explicit false is kept, and if neither
        // field is Boolean, is_cargo is left out.
        if (Boolean.TRUE.equals(upperCargo) || Boolean.TRUE.equals(fidsCargo)) result.put("is_cargo", true);
        else if (upperCargo instanceof Boolean value) result.put("is_cargo", value);
        else if (fidsCargo instanceof Boolean value) result.put("is_cargo", value);
        // The normalised code always comes first, followed by at most 20 source aliases, each
        // stringified and cut to 24 characters.
        JSONArray aliases = new JSONArray(); aliases.put(code(item)); JSONArray raw = item.optJSONArray("aliases"); if (raw != null) for (int i = 0; i < Math.min(raw.length(), 20); i++) aliases.put(String.valueOf(raw.get(i)).substring(0, Math.min(String.valueOf(raw.get(i)).length(), 24))); result.put("aliases", aliases);
        // Only city, airport name and IATA are kept from the route place. transportChoice later
        // reads its iata.
        JSONObject place = item.optJSONObject("route_place"); if (place != null) { JSONObject value = new JSONObject(); for (String field : Arrays.asList("city", "airport_name", "iata")) value.put(field, text(place, field, 160)); result.put("route_place", value); }
        return result;
    }
    /**
     * Characters 11 to 15 of an ISO date-time are the hour and minute in the value's own offset,
     * with no zone conversion. Shorter values fall back to the separate clock field.
     */
    static String clock(JSONObject item) { String value = item.optString("scheduled", ""); return value.length() >= 16 ? value.substring(11, 16) : item.optString("scheduled_clock", ""); }
    /**
     * Shows the scheduled time converted to Taipei time, or the raw clock when the value cannot be
     * parsed.
     */
    static String displayClock(JSONObject item) { try { return OffsetDateTime.parse(item.optString("scheduled")).atZoneSameInstant(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)); } catch (Exception ignored) { return clock(item); } }
    /**
     * Journey key. It must stay stable, because alarms, events, PendingIntents and duplicate
     * checks all look tracks up by it.
     */
    static String key(JSONObject item) { return item.optString("airport") + "|" + item.optString("date") + "|" + item.optString("kind") + "|" + item.optString("code") + "|" + clock(item); }
    static String date(JSONObject item) { return FlightJourneyIdentity.day(item); }
    /**
     * Linear search by key. Returns null when nothing matches.
     */
    static JSONObject track(JSONObject data, String journeyKey) throws Exception { JSONArray tracks = data.getJSONArray("tracks"); for (int i = 0; i < tracks.length(); i++) if (tracks.getJSONObject(i).optString("key").equals(journeyKey)) return tracks.getJSONObject(i); return null; }
    /**
     * Does nothing if the user turned notifications off or the system blocks them. The hash of the
     * event id is both the notification id and the PendingIntent request code, so each event
     * replaces only its own notification. A SecurityException from a permission revoked after the
     * check is swallowed.
     */
    static void notify(Context context, JSONObject data, String id, String title, String body, String journeyKey, String airport) { if (!data.optBoolean("notifications") || !permitted(context)) return; channel(context); Intent intent = new Intent(context, MainActivity.class).putExtra("journeyKey", journeyKey).putExtra("journeyScope", scope(context)).putExtra("mapAirport", airport).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); PendingIntent pending = PendingIntent.getActivity(context, id.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); try { NotificationManagerCompat.from(context).notify(id.hashCode(), new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_stat_flight).setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(pending).setAutoCancel(true).build()); } catch (SecurityException ignored) {} }
    /**
     * Derives the cargo flag from the tracked flight. Events without a matching track, such as map
     * updates with an empty key, are never marked as cargo.
     */
    static void event(Context context, JSONObject data, String id, String title, String body, String journeyKey, String airport, boolean push) throws Exception { JSONObject track = track(data, journeyKey); event(context, data, id, title, body, journeyKey, airport, push, track != null && cargoFlight(track.optJSONObject("flight"))); }
    /**
     * Appends to the in-memory document only, so the caller must save it. An id already present
     * makes the call a no-op, including the push. The feed keeps the newest 200 entries by
     * dropping from the front.
     */
    static void event(Context context, JSONObject data, String id, String title, String body, String journeyKey, String airport, boolean push, boolean cargo) throws Exception { JSONArray events = data.getJSONArray("events"); for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).optString("id").equals(id)) return; JSONObject event = new JSONObject().put("id", id).put("title", title).put("body", body).put("key", journeyKey).put("airport", airport).put("at", System.currentTimeMillis()).put("read", false); if (cargo) event.put("is_cargo", true); events.put(event); while (events.length() > 200) events.remove(0); if (push) notify(context, data, id, title, body, journeyKey, airport); }
    /**
     * Change signature compared between refreshes. Cargo flights use the derived status instead of
     * gate and raw remark, so remark rewording that maps to the same label raises no event. The
     * prefixes also keep the two kinds from comparing equal.
     */
    static String fingerprint(JSONObject item) { String base = item.optString("scheduled") + "|" + item.optBoolean("cancelled") + "|" + item.optBoolean("completed") + "|" + item.optString("estimated") + "|" + item.optString("actual"); return cargoFlight(item) ? "cargo-v2|" + base + "|" + cargoStatus(item) : "flight-v2|" + base + "|" + item.optString("gate") + "|" + item.optString("remark"); }

    static JSONObject state(Context context) throws Exception { return state(context, false); }
    /**
     * Adds runtime fields to the stored document. The non-short-circuit | makes both transport
     * consumeOpen calls run, so each clears its own flag when consuming. The pending target is
     * returned and removed only when consume is set.
     */
    static synchronized JSONObject state(Context context, boolean consume) throws Exception { JSONObject data = load(context); data.put("permission", permitted(context)); boolean guest = scope(context).equals("guest"); data.put("accountScoped", !guest); JSONArray guestTracks = new JSONObject(prefs(context).getString("data-guest", "{}")).optJSONArray("tracks"); data.put("guestTrackCount", guest || guestTracks == null ? 0 : guestTracks.length()); data.put("pending", consume ? prefs(context).getString("pending", "") : ""); data.put("pendingTransport", TransportTransferReminder.consumeOpen(context, consume) | TransportGuidanceNotices.consumeOpen(context, consume)); if (consume) prefs(context).edit().remove("pending").apply(); return data; }
    // Account scope is the SHA-256 of the normalised login, or "guest" when empty
    static synchronized JSONObject setScope(Context context, String email) throws Exception { String next = email.isEmpty() ? "guest" : digest(email.trim().toLowerCase(Locale.ROOT)); if (!next.equals(scope(context))) { JSONObject data = load(context); TransportGuidanceRuntime.stop(context); TransportTransferReminder.cancel(context); TransportGuidanceNotices.cancel(context); cancelAlarms(context, data); context.getSystemService(NotificationManager.class).cancelAll(); if (!prefs(context).edit().putString("active", next).remove("pending").commit()) throw new IOException("無法切換行程帳戶，請確認裝置空間"); schedule(context, load(context)); } return state(context); }
    /**
     * Each guest track must carry an airport from the accepted set, matching airport, date and
     * kind in its identity, and a stored key equal to the recomputed key. Any failure aborts the
     * whole merge before anything is written. Duplicates are counted and skipped. Dropping the
     * baseline makes the first fresh refresh only record a new baseline.
     */
    static JSONObject mergeGuest(Context context) throws Exception { if (scope(context).equals("guest")) throw new IOException("請先登入會員再合併行程"); JSONObject active = load(context), guest = new JSONObject(prefs(context).getString("data-guest", "{}")); JSONArray source = guest.optJSONArray("tracks"), target = active.getJSONArray("tracks"); if (source == null || source.length() == 0) return state(context); int added = 0, duplicate = 0; for (int i = 0; i < source.length(); i++) { JSONObject wrapper = source.getJSONObject(i), item = wrapper.getJSONObject("flight"), anchor = wrapper.optJSONObject("identity"); if (anchor == null) anchor = item; String expected = key(anchor); if (!AIRPORTS.contains(item.optString("airport")) || !anchor.optString("airport").equals(item.optString("airport")) || !date(anchor).equals(date(item)) || !anchor.optString("kind").equals(item.optString("kind")) || !expected.equals(wrapper.optString("key"))) throw new IOException("訪客行程資料不完整，尚未合併"); if (track(active, expected) != null || FlightJourneyIdentity.tracked(active, item) != null) { duplicate++; continue; } if (target.length() >= 100) throw new IOException("合併後超過100班上限，請先移除不需要的行程"); JSONObject copy = new JSONObject(wrapper.toString()); copy.put("fresh", false); copy.remove("baseline"); target.put(copy); added++; }
        // Guest events not tied to a journey stay with the guest data
        JSONArray events = guest.optJSONArray("events"), kept = new JSONArray(); if (events != null) for (int i = 0; i < events.length(); i++) if (events.getJSONObject(i).optString("key").isEmpty()) kept.put(events.getJSONObject(i));
        // The untouched guest document is kept as a backup. The emptied guest data and the merged
        // account data go out in one commit, so either all three entries change or none do.
        String backup = guest.toString(); guest.put("tracks", new JSONArray()).put("events", kept); if (!prefs(context).edit().putString("guest-merge-backup-v1", backup).putString("data-guest", guest.toString()).putString("data-" + scope(context), active.toString()).commit()) throw new IOException("無法儲存合併結果，請確認裝置空間"); schedule(context, active); return state(context).put("mergeAdded", added).put("mergeDuplicates", duplicate); }
    /**
     * Command dispatcher that runs under the class lock. For "add", the requested day must equal
     * the Taipei-local date of the scheduled time, unless the source is tdx with a verified
     * service date of the accepted status. New tracks start as "self" with a 60-minute lead.
     */
    static synchronized JSONObject mutate(Context context, String command, JSONObject payload) throws Exception { if (command.equals("merge-guest")) return mergeGuest(context); JSONObject data = load(context); JSONArray tracks = data.getJSONArray("tracks"); String selected = null, id = payload.optString("key", ""); if (command.equals("add")) { JSONObject source = payload.getJSONObject("flight"), item = source; String airport = item.optString("airport"); if (!AIRPORTS.contains(airport)) throw new IOException("機場資料不正確"); item = compact(item, airport); String requestedDate = date(source); if (!requestedDate.matches("\\d{4}-\\d{2}-\\d{2}") || !Arrays.asList("departure", "arrival").contains(item.optString("kind")) || code(item).isEmpty() || stamp(item.optString("scheduled")) == 0) throw new IOException("此航班尚未提供可確認的日期與時刻，暫不能追蹤"); if (!LocalDate.parse(requestedDate).toString().equals(Instant.ofEpochMilli(stamp(item.optString("scheduled"))).atZone(ZoneId.of("Asia/Taipei")).toLocalDate().toString()) && (!source.optString("source").equals("tdx") || !Boolean.TRUE.equals(source.opt("service_date_verified")) || !source.optString("service_date_status").equals("source_FlightDate"))) throw new IOException("服務日期與表定時刻不一致"); item.put("date", requestedDate); selected = key(item); JSONObject existing = track(data, selected); if (existing == null) existing = FlightJourneyIdentity.tracked(data, item); if (existing == null) { if (tracks.length() >= 100) throw new IOException("最多追蹤100班航班"); tracks.put(new JSONObject().put("key", selected).put("identity", FlightJourneyIdentity.anchor(item)).put("flight", item).put("role", "self").put("lead", 60).put("created", System.currentTimeMillis()).put("fetched_at", payload.optString("fetched_at", "")).put("fresh", false)); } else selected = existing.getString("key"); }
        else if (command.equals("edit")) { JSONObject target = track(data, id); if (target == null) throw new IOException("航班已移除"); if (payload.has("role")) { if (Boolean.TRUE.equals(target.getJSONObject("flight").opt("is_cargo")) || Boolean.TRUE.equals(target.getJSONObject("flight").opt("IsCargo"))) throw new IOException("貨運航班不適用搭乘或接送用途"); String role = payload.getString("role"); if (!Arrays.asList("self", "pickup").contains(role)) throw new IOException("用途不正確"); target.put("role", role); } if (payload.has("lead")) { int lead = payload.getInt("lead"); if (!Arrays.asList(0, 30, 60, 120, 180).contains(lead)) throw new IOException("提醒時間不正確"); if (target.optInt("lead", 60) != lead) target.put("reminderSent", false); target.put("lead", lead); } }
        else if (command.equals("transport")) { JSONObject target = track(data, id); if (target == null) throw new IOException("航班已移除，無法安排交通"); JSONObject choice = payload.optJSONObject("choice"); if (choice == null) target.remove("transport"); else target.put("transport", transportChoice(choice, target.getJSONObject("flight"))); }
        else if (command.equals("remove")) { cancelAlarms(context, data); for (int i = tracks.length() - 1; i >= 0; i--) if (tracks.getJSONObject(i).optString("key").equals(id)) tracks.remove(i); }
        else if (command.equals("settings")) { for (String key : Arrays.asList("notifications", "background", "network")) if (payload.has(key)) data.put(key, payload.getBoolean(key)); }
        else if (command.equals("read")) { JSONArray events = data.getJSONArray("events"); for (int i = 0; i < events.length(); i++) events.getJSONObject(i).put("read", true); }
        else if (command.equals("favorite") || command.equals("reorder") || command.equals("recent")) { String airport = payload.optString("airport"); if (!AIRPORTS.contains(airport)) throw new IOException("機場資料不正確"); JSONArray ids = data.getJSONArray(command.equals("recent") ? "recent" : "favorites"); int at = -1; for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(airport)) at = i; if (command.equals("reorder")) { int next = at + payload.optInt("delta", 0); if (at >= 0 && next >= 0 && next < ids.length()) { Object move = ids.get(next); ids.put(next, airport); ids.put(at, move); } } else if (command.equals("recent")) { if (at >= 0) ids.remove(at); JSONArray updated = new JSONArray().put(airport); for (int i = 0; i < ids.length() && i < 3; i++) updated.put(ids.get(i)); data.put("recent", updated); } else if (at >= 0) ids.remove(at); else ids.put(airport); }
        else if (!command.equals("noop")) throw new IOException("不支援的操作");
        // Every accepted command, including "noop", saves before rescheduling, so alarms and the
        // job always follow the stored state.
        save(context, data); schedule(context, data); JSONObject result = state(context); if (selected != null) result.put("selectedKey", selected); return result; }

    /**
     * The chosen airport must be the flight's own airport or the counterpart of its route IATA in
     * the small domestic map, so either end of a domestic flight qualifies. Parking places are
     * checked only for driving, and "*" fits any terminal. For other modes the place is cleared.
     */
    static JSONObject transportChoice(JSONObject payload, JSONObject flight) throws Exception { if (Boolean.TRUE.equals(flight.opt("is_cargo")) || Boolean.TRUE.equals(flight.opt("IsCargo"))) throw new IOException("貨運航班不提供旅客交通安排"); String airport = payload.optString("airport"), terminal = payload.optString("terminal"), role = payload.optString("mode"), method = payload.optString("entry"), space = payload.optString("place"); Map<String, String> domestic = new HashMap<>(); domestic.put("TPE", "RCTP"); domestic.put("TSA", "RCSS"); domestic.put("KHH", "RCKH"); domestic.put("RMQ", "RCMQ"); JSONObject route = flight.optJSONObject("route_place"); String routeIata = route == null ? "" : route.optString("iata"); if (routeIata.isEmpty()) routeIata = flight.optString("other"); if (!AIRPORTS.contains(airport) || !airport.equals(flight.optString("airport")) && !airport.equals(domestic.get(routeIata.toUpperCase(Locale.ROOT)))) throw new IOException("請選擇此航班的台灣機場"); if (!Arrays.asList("to", "from", "pickup", "dropoff").contains(role)) throw new IOException("交通情境不正確"); List<String> terminals = Arrays.asList("RCTP", "RCSS").contains(airport) ? Arrays.asList("T1", "T2") : Arrays.asList("INT", "DOM"); if (!terminal.isEmpty() && !terminals.contains(terminal)) throw new IOException("航廈資料不正確"); if (!Arrays.asList("rail", "bus", "drive", "taxi").contains(method) || airport.equals("RCMQ") && method.equals("rail")) throw new IOException("交通方式不正確"); if (method.equals("drive")) { Map<String, String> spaces = new HashMap<>(); if (airport.equals("RCTP")) { spaces.put("P1", "T1"); spaces.put("P2", "T1"); spaces.put("P4", "T2"); } else if (airport.equals("RCSS")) { spaces.put("P1", "*"); spaces.put("P2", "*"); spaces.put("P3", "*"); } else if (airport.equals("RCKH")) { spaces.put("DOM-front", "DOM"); spaces.put("INT-front", "INT"); spaces.put("INT-right", "INT"); } else { spaces.put("INT-B1", "INT"); spaces.put("DOM-north", "DOM"); } if (!spaces.containsKey(space) || !terminal.isEmpty() && !spaces.get(space).equals("*") && !spaces.get(space).equals(terminal)) throw new IOException("請選擇適用航廈的停車場"); } else space = ""; return new JSONObject().put("airport", airport).put("terminal", terminal).put("mode", role).put("entry", method).put("place", space).put("updated", System.currentTimeMillis()); }

    /**
     * Payloads for another scope, an unknown airport, a false service-date flag, disabled network,
     * or age outside the window are dropped. For example, a live payload seven minutes old (normal
     * source) still updates flights but is not fresh, so it raises no change event. A change event
     * fires only if the schedule moved or an earlier baseline of the same kind differs.
     */
    static synchronized void ingest(Context context, String expectedScope, JSONObject payload) throws Exception { if (!scope(context).equals(expectedScope)) return; String airport = payload.optString("airport"); if (!AIRPORTS.contains(airport) || !payload.optBoolean("service_date_verified", true)) return; JSONObject data = load(context); if (!data.optBoolean("network", true)) return; long fetched = stamp(payload.optString("fetched_at")), age = System.currentTimeMillis() - fetched; boolean datePrefixedFallback = payload.optString("normalization_status").equals("dated-tdx-FIDS"); boolean fresh = payload.optString("status").equals("live") && age >= -60000 && age < (datePrefixedFallback ? 600000 : 300000); if (age < -60000 || age >= (datePrefixedFallback ? 1800000 : 600000) || payload.optString("status").equals("unavailable")) return; JSONArray source = rows(payload), tracks = data.getJSONArray("tracks"); for (int i = 0; i < tracks.length(); i++) { JSONObject tracked = tracks.getJSONObject(i), old = tracked.getJSONObject("flight"); if (!old.optString("airport").equals(airport)) continue; if (stamp(tracked.optString("fetched_at")) > fetched) continue; int match = FlightJourneyIdentity.match(old, source, airport); if (match < 0 || stamp(source.getJSONObject(match).optString("scheduled")) == 0) { tracked.put("fresh", false).put("refresh_status", "unconfirmed"); continue; } JSONObject freshItem = compact(source.getJSONObject(match), airport); freshItem.put("date", date(source.getJSONObject(match))); boolean scheduleChanged = stamp(old.optString("scheduled")) != stamp(freshItem.optString("scheduled")); if (!tracked.has("identity")) tracked.put("identity", FlightJourneyIdentity.anchor(old)); String previous = tracked.optString("baseline", ""), next = fingerprint(freshItem); boolean freshCargo = cargoFlight(freshItem); if (freshCargo) { JSONArray allEvents = data.getJSONArray("events"); for (int eventIndex = 0; eventIndex < allEvents.length(); eventIndex++) { JSONObject event = allEvents.getJSONObject(eventIndex); if (tracked.getString("key").equals(event.optString("key"))) event.put("is_cargo", true); } } if (fresh) { if ((scheduleChanged || !previous.isEmpty() && previous.startsWith(freshCargo ? "cargo-v2|" : "flight-v2|")) && !previous.equals(next) && tracked.optBoolean("changes", true)) { String status = freshItem.optString("code") + " 航班資訊更新", detail = freshCargo ? cargoStatus(freshItem) : (freshItem.optBoolean("cancelled") ? "航班取消" : freshItem.optBoolean("completed") ? (freshItem.optString("kind").equals("arrival") ? "已抵達" : "已起飛") : (freshItem.optString("remark").isEmpty() ? "班表異動" : freshItem.optString("remark"))) + (freshItem.optString("gate").isEmpty() ? "" : " · 登機門 " + freshItem.optString("gate")); if (scheduleChanged) detail = "表定時間改為 " + displayClock(freshItem) + " · " + detail; event(context, data, tracked.getString("key") + "|change|" + fetched, status, detail, tracked.getString("key"), airport, true, freshCargo); } tracked.put("baseline", next); } tracked.put("flight", freshItem).put("fetched_at", payload.optString("fetched_at")).put("fresh", fresh); tracked.remove("refresh_status"); } save(context, data); scheduleAlarms(context, data); }

    /**
     * The data URI is unique per scope and key. PendingIntents compare intents by action and data,
     * so two journeys stay separate even if their hash request codes collide.
     */
    static PendingIntent alarmIntent(Context context, String scope, String journeyKey) { return PendingIntent.getBroadcast(context, (scope + journeyKey).hashCode(), new Intent(context, JourneyAlarmReceiver.class).setAction("journey-reminder").setData(Uri.parse("airport-journey://reminder/" + Uri.encode(scope + journeyKey))).putExtra("scope", scope).putExtra("key", journeyKey), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    /**
     * Cancels using the scope active at call time, so setScope must call this before switching
     * scopes.
     */
    static void cancelAlarms(Context context, JSONObject data) throws Exception { JSONArray tracks = data.getJSONArray("tracks"); AlarmManager manager = context.getSystemService(AlarmManager.class); for (int i = 0; i < tracks.length(); i++) manager.cancel(alarmIntent(context, scope(context), tracks.getJSONObject(i).getString("key"))); }
    /**
     * Example: a flight scheduled at 10:00 with a 120-minute lead gets a wake-up alarm at 08:00. A
     * 0 lead, a cancelled or completed flight, a reminder already sent, an unparsable time or a
     * trigger time already past schedules nothing.
     */
    static void scheduleAlarms(Context context, JSONObject data) throws Exception { cancelAlarms(context, data); if (!data.optBoolean("notifications") || !permitted(context)) return; JSONArray tracks = data.getJSONArray("tracks"); long now = System.currentTimeMillis(); for (int i = 0; i < tracks.length(); i++) { JSONObject tracked = tracks.getJSONObject(i), flight = tracked.getJSONObject("flight"); int lead = tracked.optInt("lead", 60); long when = stamp(flight.optString("scheduled")) - lead * 60000L; if (lead <= 0 || flight.optBoolean("cancelled") || flight.optBoolean("completed") || tracked.optBoolean("reminderSent") || when <= now) continue; context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmIntent(context, scope(context), tracked.getString("key"))); } }

    /**
     * The periodic job is replaced on every call and runs only if background refresh and network
     * are on and some flight is neither completed nor cancelled with its time within the last 48
     * hours or later.
     */
    static void schedule(Context context, JSONObject data) throws Exception { if (!data.optBoolean("notifications") || !permitted(context)) { TransportTransferReminder.cancel(context); TransportGuidanceNotices.cancel(context); } channel(context); scheduleAlarms(context, data); JobScheduler scheduler = context.getSystemService(JobScheduler.class); scheduler.cancel(441001); long now = System.currentTimeMillis(); JSONArray tracks = data.getJSONArray("tracks"); boolean active = false; for (int i = 0; i < tracks.length(); i++) { JSONObject flight = tracks.getJSONObject(i).getJSONObject("flight"); if (!flight.optBoolean("completed") && !flight.optBoolean("cancelled") && FlightJourneyIdentity.time(flight) >= now - 48 * 3600000L) active = true; } if (data.optBoolean("background") && data.optBoolean("network", true) && active) scheduler.schedule(new JobInfo.Builder(441001, new ComponentName(context, JourneyRefreshService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60000L).setPersisted(true).build()); }

    /**
     * Alarm entry point. It checks the scope against the one captured in the alarm. The event id
     * includes the lead, so a reminder re-armed by a lead change is not swallowed by duplicate
     * suppression. reminderSent is set before saving, which stops rescheduling of this alarm.
     */
    static synchronized void remind(Context context, String expectedScope, String journeyKey) throws Exception { if (!scope(context).equals(expectedScope)) return; JSONObject data = load(context), tracked = track(data, journeyKey); if (tracked == null || !data.optBoolean("notifications") || tracked.optInt("lead") == 0 || tracked.optBoolean("reminderSent")) return; JSONObject flight = tracked.getJSONObject("flight"); long until = stamp(flight.optString("scheduled")) - System.currentTimeMillis(); if (!flight.optBoolean("cancelled") && !flight.optBoolean("completed") && until >= 0) { tracked.put("reminderSent", true); event(context, data, journeyKey + "|reminder|" + tracked.optInt("lead"), flight.optString("code") + (cargoFlight(flight) ? " 貨運航班提醒" : " 行程提醒"), "表定 " + displayClock(flight) + " · " + ((cargoFlight(flight) || Boolean.TRUE.equals(flight.opt("IsCargo"))) ? "追蹤貨運航班" : (tracked.optString("role").equals("pickup") ? "接送親友" : "搭乘航班")) + "；請確認最新班表", journeyKey, flight.optString("airport"), true); save(context, data); } }
    /**
     * Accepts only intents tagged with the current scope. An empty key means "open the map" and
     * needs an accepted airport. The extras are stripped so the same intent is not accepted twice.
     */
    static synchronized boolean acceptIntent(Context context, Intent intent) { if (intent == null || !scope(context).equals(intent.getStringExtra("journeyScope"))) return false; String airport = intent.getStringExtra("mapAirport"); String key = intent.getStringExtra("journeyKey"); if (key == null || key.isEmpty() && !AIRPORTS.contains(airport)) return false; prefs(context).edit().putString("pending", key.isEmpty() ? "map:" + airport : key).apply(); intent.removeExtra("journeyKey"); intent.removeExtra("journeyScope"); intent.removeExtra("mapAirport"); return true; }

    /**
     * Redirects are not followed. Only status 200 is read, gzip bodies are unwrapped, and reading
     * aborts once the body would pass 24 MiB. The connection is closed on every path.
     */
    static JSONObject fetch(String path) throws Exception { HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); try { connection.setConnectTimeout(10000); connection.setReadTimeout(45000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "gzip"); if (connection.getResponseCode() != 200) throw new IOException("來源暫不可用"); InputStream raw = connection.getInputStream(); if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) raw = new GZIPInputStream(raw); ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream input = raw) { byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) { if (out.size() + read > 24 * 1024 * 1024) throw new IOException("來源過大"); out.write(chunk, 0, read); } } return new JSONObject(out.toString("UTF-8")); } finally { connection.disconnect(); } }

    /**
     * Snapshots the scope and airport list under the class lock, then fetches without holding it.
     * Stops early when asked or when the account changes. Each airport's failure is ignored so the
     * others still refresh.
     */
    static void refresh(Context context, BooleanSupplier shouldStop) throws Exception { String snapshotScope; Set<String> airports = new HashSet<>(); synchronized (FlightJourneyStore.class) { snapshotScope = scope(context); JSONObject data = load(context); if (!data.optBoolean("network", true)) return; JSONArray tracks = data.getJSONArray("tracks"); long now = System.currentTimeMillis(); for (int i = 0; i < tracks.length(); i++) { JSONObject flight = tracks.getJSONObject(i).getJSONObject("flight"); if (FlightJourneyIdentity.refreshable(flight, now)) airports.add(flight.optString("airport")); } } for (String airport : airports) { if (shouldStop.getAsBoolean() || !scope(context).equals(snapshotScope)) break; try { ingest(context, snapshotScope, fetch("/api/schedule?airport=" + airport)); } catch (Exception ignored) {} } }
    /**
     * Reads at most four map entries. The id includes the version, so each new version notifies
     * once. Map events absent from this batch are marked read and resolved, and their notification
     * is cancelled using the same id hash that notify used.
     */
    static synchronized void mapUpdates(Context context, JSONArray maps) throws Exception { JSONObject data = load(context); Set<String> active = new HashSet<>(); for (int i = 0; i < Math.min(maps.length(), 4); i++) { JSONObject map = maps.getJSONObject(i); String airport = map.optString("airport"), version = map.optString("version"); if (AIRPORTS.contains(airport) && version.matches("v[0-9]+-[a-f0-9]{16,64}") && map.optBoolean("updateAvailable")) { String id = "map|" + airport + "|" + version; active.add(id); event(context, data, id, "機場地圖可更新", map.optString("name", airport) + "有新的地圖內容，點擊前往更新。", "", airport, true); } } JSONArray events = data.getJSONArray("events"); for (int i = 0; i < events.length(); i++) { JSONObject item = events.getJSONObject(i); if (item.optString("id").startsWith("map|") && !active.contains(item.optString("id"))){item.put("read", true).put("resolved", true); context.getSystemService(NotificationManager.class).cancel(item.getString("id").hashCode());}} save(context, data); }
}
