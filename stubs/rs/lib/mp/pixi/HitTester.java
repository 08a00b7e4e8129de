// Stand-in for the renderer (not the real engine): finds the object under a stage point.
package rs.lib.mp.pixi;

import java.util.List;

public class HitTester {
    private final Stage stage;

    public HitTester(Stage stage) {
        this.stage = stage;
    }

    /** The topmost visible interactive object under the stage point (x, y), or null. */
    public DisplayObject hitTest(float x, float y) {
        return find(stage, x, y);
    }

    private static DisplayObject find(DisplayObject o, float x, float y) {
        if (!o.isVisible()) return null;
        if (o instanceof Container && ((Container) o).isInteractiveChildren()) {
            List<DisplayObject> children = ((Container) o).getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                DisplayObject hit = find(children.get(i), x, y);
                if (hit != null) return hit;
            }
        }
        if (!o.isInteractive()) return null;
        float[] p = o.globalToLocal(new float[]{x, y}, new float[2]);
        return o.hitTest(p[0], p[1]) ? o : null;
    }

    /** Whether hit lies in root's subtree, so that root may take the touch. */
    public static boolean canPick(DisplayObject root, DisplayObject hit) {
        for (DisplayObject o = hit; o != null; o = o.getParent()) {
            if (o == root) return true;
        }
        return false;
    }
}
