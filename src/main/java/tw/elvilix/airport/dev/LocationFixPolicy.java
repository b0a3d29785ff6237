/*
 * Decides whether an incoming location fix replaces the last accepted one, using only timestamps
 * and accuracies.
 */
package tw.elvilix.airport.dev;

/** Decides whether an incoming location fix may replace the last accepted one. */
public final class LocationFixPolicy {
    private LocationFixPolicy() {}

    public static boolean accept(long lastFixMillis, double lastAccuracy, long incomingFixMillis,
                                 double incomingAccuracy, long nowMillis) {
        // An incoming fix must be dated, at most 2 s ahead of now and 15 s behind it, with a
        // finite non-negative accuracy.
        if (incomingFixMillis <= 0 || incomingFixMillis > nowMillis + 2_000 ||
                nowMillis - incomingFixMillis > 15_000 ||
                !Double.isFinite(incomingAccuracy) || incomingAccuracy < 0) return false;
        // Without a recent last fix (none, one dated after now, or one over 15 s old), any valid
        // incoming fix wins.
        if (lastFixMillis <= 0 || nowMillis < lastFixMillis ||
                nowMillis - lastFixMillis > 15_000) return true;
        if (incomingFixMillis <= lastFixMillis) return false;
        // Otherwise a newer fix wins if its accuracy is 40 m or better, or at most 1.5 times the
        // last accuracy; e.g. after a 50 m fix, up to 75 m is accepted.
        return !Double.isFinite(lastAccuracy) || lastAccuracy < 0 ||
                incomingAccuracy <= 40 || incomingAccuracy <= lastAccuracy * 1.5;
    }
}
