// Stand-in for the renderer (not the real engine): helpers on the display tree.
package rs.lib.mp.pixi;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /** Puts child in parent, or takes it out, as on says; nothing happens where it already is so. */
    public static void toggleChild(Container parent, DisplayObject child, boolean on) {
        boolean in = child.getParent() == parent;
        if (on && !in) parent.addChild(child);
        else if (!on && in) parent.removeChild(child);
    }

    /** Like toggleChild, putting the child at index. */
    public static void insertChild(Container parent, DisplayObject child, boolean on, int index) {
        boolean in = child.getParent() == parent;
        if (on && !in) parent.addChildAt(child, index);
        else if (!on && in) parent.removeChild(child);
    }

    public static float measureWidth(DisplayObject o) {
        return o.getWidth();
    }

    public static float measureHeight(DisplayObject o) {
        return o.getHeight();
    }

    /** Writes the object's width and height into size. */
    public static void measureSize(DisplayObject o, app.math.Vector2 size) {
        size.set(o.getWidth(), o.getHeight());
    }
}
