/*
 * Decides whether two flight records in JSON describe the same journey. Small readers pull trimmed
 * fields, normalise flight codes and derive route, service day, direction and time. match()
 * filters candidates by airport, day, kind, route and a shared code, then narrows the survivors by
 * id fields, route and scheduled time, returning an index only when exactly one remains. tracked()
 * applies match to a monitor's tracks, and refreshable() tests whether a flight lies in a four-day
 * time window.
 */
package tw.elvilix.airport.dev;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FlightJourneyIdentity {
  static String value(JSONObject value, String name) {
    String text = value.optString(name, "").trim();
    // A missing field and the literal text "null" both become empty, so a JSON null never turns
    // into the code "NULL".
    return "null".equals(text) ? "" : text;
  }

  /**
   * Strips all whitespace, upper-cases, and drops leading zeros after a two- or three-letter
   * prefix while keeping one digit: "br 0087" becomes "BR87" and "CI000" becomes "CI0".
   */
  static String code(String input) {
    return input.replaceAll("\\s+", "")
        .toUpperCase(Locale.ROOT)
        .replaceFirst("^([A-Z]{2,3})0+(?=\\d)", "$1");
  }

  /**
   * Collects each non-empty normalised code from the three fields and the aliases array; the set
   * folds duplicates such as a display code equal to the operating code.
   */
  static Set<String> codes(JSONObject flight) {
    Set<String> codes = new HashSet<String>();
    for (String field : Arrays.asList("operating_code", "code", "flight_display")) {
      String code = code(value(flight, field));
      if (!code.isEmpty()) codes.add(code);
    }
    JSONArray aliases = flight.optJSONArray("aliases");
    if (aliases != null)
      for (int index = 0; index < aliases.length(); index++) {
        String code = code(aliases.optString(index, ""));
        if (!code.isEmpty()) codes.add(code);
      }
    return codes;
  }

  static String route(JSONObject flight) {
    JSONObject place = flight.optJSONObject("route_place");
    String code = place == null ? "" : value(place, "iata");
    // Falls back to the plain "other" field when the nested place is missing or has no iata.
    if (code.isEmpty()) code = value(flight, "other");
    return code.toUpperCase(Locale.ROOT);
  }

  static String day(JSONObject flight) {
    String day = value(flight, "date");
    if (day.isEmpty()) day = value(flight, "service_date");
    if (day.isEmpty()) {
      String scheduled = value(flight, "scheduled");
      // Uses the first ten characters of the scheduled text only when it has that many; shorter
      // text leaves the day empty.
      if (scheduled.length() >= 10) day = scheduled.substring(0, 10);
    }
    return day;
  }

  static String kind(JSONObject flight) {
    String kind = value(flight, "kind");
    return kind.isEmpty() ? value(flight, "direction") : kind;
  }

  static long time(JSONObject flight) {
    // A positive estimated stamp wins; otherwise the scheduled stamp is returned as is.
    long estimated = FlightJourneyStore.stamp(value(flight, "estimated"));
    return estimated > 0 ? estimated : FlightJourneyStore.stamp(value(flight, "scheduled"));
  }

  static JSONObject anchor(JSONObject flight) throws Exception {
    JSONObject value = new JSONObject();
    // Copies only these six fields, each as trimmed text with missing ones stored as empty
    // strings.
    for (String field : Arrays.asList("airport", "date", "kind", "code",
        "scheduled", "scheduled_clock"))
      value.put(field, value(flight, field));
    return value;
  }

  static int match(JSONObject flight, JSONArray candidates, String airport) throws Exception {
    Set<String> codes = codes(flight);
    String route = route(flight);
    List<Integer> base = new ArrayList<Integer>();
    for (int index = 0; index < candidates.length(); index++) {
      JSONObject candidate = candidates.getJSONObject(index);
      String candidateAirport = value(candidate, "airport");
      // A candidate without an airport is accepted for any airport.
      if (!candidateAirport.isEmpty() && !candidateAirport.equals(airport)) continue;
      // Day and kind must be equal, so an empty value only matches another empty value.
      if (!day(candidate).equals(day(flight)) || !kind(candidate).equals(kind(flight))) continue;
      String candidateRoute = route(candidate);
      // A route excludes a candidate only when both sides have one and they differ.
      if (!route.isEmpty() && !candidateRoute.isEmpty() && !route.equals(candidateRoute)) continue;
      Set<String> candidateCodes = codes(candidate);
      // retainAll changes the candidate's own new set, leaving the flight's codes intact; at least
      // one shared code is required.
      candidateCodes.retainAll(codes);
      if (!candidateCodes.isEmpty()) base.add(index);
    }
    // The first id field the flight has that matches some base candidate decides: one match
    // returns it, several return -1; a field matching none falls through.
    for (String field : Arrays.asList("source_service_id", "id", "service_id")) {
      String value = value(flight, field);
      if (value.isEmpty()) continue;
      List<Integer> found = new ArrayList<Integer>();
      for (int index : base)
        if (value(candidates.getJSONObject(index), field).equals(value)) found.add(index);
      if (!found.isEmpty()) return found.size() == 1 ? found.get(0) : -1;
    }
    List<Integer> found = new ArrayList<Integer>();
    // Base candidates already carry an equal or empty route, so this picks the equal ones, e.g.
    // one with HND and one without a route returns the HND one.
    if (!route.isEmpty()) {
      for (int index : base)
        if (route(candidates.getJSONObject(index)).equals(route)) found.add(index);
    }
    if (!found.isEmpty()) return found.size() == 1 ? found.get(0) : -1;
    // Last resort: a positive scheduled stamp equal to exactly one candidate's; found is empty
    // here because a non-empty route result returned above.
    long target = FlightJourneyStore.stamp(value(flight, "scheduled"));
    for (int index : base) {
      long candidateTime = FlightJourneyStore.stamp(
          value(candidates.getJSONObject(index), "scheduled"));
      if (target > 0 && target == candidateTime) found.add(index);
    }
    return found.size() == 1 ? found.get(0) : -1;
  }

  static JSONObject tracked(JSONObject monitor, JSONObject flight) throws Exception {
    JSONArray tracks = monitor.getJSONArray("tracks");
    JSONArray flights = new JSONArray();
    for (int index = 0; index < tracks.length(); index++)
      flights.put(tracks.getJSONObject(index).getJSONObject("flight"));
    // flights keeps the order of tracks, so the matched index selects the track directly; -1
    // becomes null.
    int index = match(flight, flights, value(flight, "airport"));
    return index < 0 ? null : tracks.getJSONObject(index);
  }

  static boolean refreshable(JSONObject flight, long now) {
    if (flight.optBoolean("cancelled")) return false;
    // A completed flight stays refreshable only when it is a departure.
    if (flight.optBoolean("completed") && !kind(flight).equals("departure")) return false;
    long time = time(flight);
    long scheduled = FlightJourneyStore.stamp(value(flight, "scheduled"));
    long day = 86_400_000L;
    // With now on day 10, a flight scheduled for day 11 and estimated on day 9 passes; one
    // scheduled for day 13 fails.
    return time >= now - 2 * day && scheduled > 0 && scheduled <= now + 2 * day;
  }
}
