/*
 * Holds eight fixed mountain heights, from 1000 up to 10000, used to build the mountain sprites.
 */
package app.street;

public abstract class MountainHeights {
    private static final float[] HEIGHTS = {
            1000.0f, 1000.0f, 1000.0f, 1000.0f,
            1500.0f,
            4000.0f,
            7000.0f,
            10000.0f
    };

    public static final float[] getHeights() {
        return HEIGHTS;
    }
}
