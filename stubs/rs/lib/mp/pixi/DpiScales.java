// Stand-in for the renderer (not the real engine): the texture scales of the dpi ids.
package rs.lib.mp.pixi;

public final class DpiScales {
    public static final DpiScales INSTANCE = new DpiScales();
    private static final float[] SCALES = {0.75f, 1f, 1.5f, 2f, 3f};

    private DpiScales() {
    }

    /** The scale of a dpi id 0 to 4; NaN for any other id. */
    public float getScale(int dpiId) {
        return dpiId >= 0 && dpiId < SCALES.length ? SCALES[dpiId] : Float.NaN;
    }
}
