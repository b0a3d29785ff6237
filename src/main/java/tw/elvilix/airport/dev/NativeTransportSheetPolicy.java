package tw.elvilix.airport.dev;

/**
 * Picks the stop where the transport sheet settles after a drag. Positions are px from the top of
 * the map area, so a larger number is lower and "expanded" is 0.
 */
final class NativeTransportSheetPolicy {
    private static final String[] NAMES = { "expanded", "half", "peek" };

    private NativeTransportSheetPolicy() {}

    /**
     * A fling of 800 dp/s or more moves to the next stop in its direction from where the sheet was
     * let go. Otherwise the nearest stop wins; when the two nearest lie within 24 dp of an equal
     * distance, the direction the drag began in decides.
     */
    static String resolve(String origin, float start, float delta, float velocityY, float intent,
                          float expanded, float half, float peek, float density) {
        float[] stops = { expanded, half, peek };
        float released = start + delta;
        if (Math.abs(velocityY) >= 800 * density) {
            if (velocityY < 0) {
                for (int index = NAMES.length - 1; index >= 0; index--) if (stops[index] < released) return NAMES[index];
                return NAMES[0];
            }
            for (int index = 0; index < NAMES.length; index++) if (stops[index] > released) return NAMES[index];
            return NAMES[NAMES.length - 1];
        }
        int nearest = 0, second = -1;
        for (int index = 1; index < NAMES.length; index++) {
            if (Math.abs(stops[index] - released) < Math.abs(stops[nearest] - released)) { second = nearest; nearest = index; }
            else if (second < 0 || Math.abs(stops[index] - released) < Math.abs(stops[second] - released)) second = index;
        }
        if (intent != 0 && Math.abs(Math.abs(stops[second] - released) - Math.abs(stops[nearest] - released)) < 24 * density) {
            int upper = Math.min(nearest, second), lower = Math.max(nearest, second);
            return NAMES[intent < 0 ? upper : lower];
        }
        return NAMES[nearest];
    }
}
