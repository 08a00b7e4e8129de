// Stand-in for the renderer (not the real engine): helpers over display objects.
package rs.lib.mp.pixi;

public final class PixiUtils {
    private PixiUtils() {
    }

    /** Puts the text into the field, wrapped at maxWidth. */
    public static void layoutText(text.TextField field, String text, float maxWidth) {
        field.setMaxWidth(maxWidth);
        field.setText(text == null ? "" : text);
    }

    /** The height of the object as drawn: its height times its vertical scale. */
    public static float getBoundsHeight(DisplayObject o) {
        return o.getHeight() * o.getScaleY();
    }
}
