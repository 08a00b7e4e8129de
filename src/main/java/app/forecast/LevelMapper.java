/*
 * Maps a fraction to an integer level. Inputs below 0.05, including negatives, give -1; otherwise
 * the result is 15v + 0.9 truncated, so 0.05 gives 1, 0.5 gives 8 and 1.0 gives 15.
 */
package app.forecast;

public final class LevelMapper {
    public static final LevelMapper INSTANCE = new LevelMapper();

    public final int toLevel(float value) {
        float v = value;
        return v < 0.05 ? -1 : (int) (15 * v + 0.9);
    }

    private LevelMapper() {
    }
}
