// Stand-in for the renderer (not the real engine): a display tree node with children.
package rs.lib.mp.pixi;

import java.util.ArrayList;

/**
 * Keeps its children in drawing order. Adding a child that has another parent moves it here; a
 * child on a stage is told when it joins or leaves one, and so are its descendants.
 */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    private boolean interactiveChildren = true;

    /** Whether the children take touches; while false the hit test passes over them. */
    public boolean isInteractiveChildren() {
        return interactiveChildren;
    }

    public void setInteractiveChildren(boolean value) {
        interactiveChildren = value;
    }

    public ArrayList<DisplayObject> getChildren() {
        return children;
    }

    public DisplayObject addChild(DisplayObject child) {
        return addChildAt(child, child.parent == this ? children.size() - 1 : children.size());
    }

    public DisplayObject addChildAt(DisplayObject child, int index) {
        if (child == this) throw new IllegalArgumentException("a container cannot hold itself");
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        propagateStage(child, getStage());
        return child;
    }

    public DisplayObject removeChild(DisplayObject child) {
        if (!children.remove(child)) return child;
        child.parent = null;
        propagateStage(child, null);
        return child;
    }

    public void removeChildren() {
        while (!children.isEmpty()) removeChild(children.get(children.size() - 1));
    }

    public boolean contains(DisplayObject child) {
        return children.contains(child);
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
        }
        return null;
    }

    /** Runs before the children are disposed. */
    protected void doBeforeChildrenDispose() {
    }

    @Override
    public void dispose() {
        if (isDisposed()) return;
        doBeforeChildrenDispose();
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
        super.dispose();
    }

    /** The extent of the visible children, in this container's unscaled space. */
    @Override
    protected float getLocalWidth() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (DisplayObject c : children) {
            if (!c.isVisible()) continue;
            float left = c.getX() - c.getPivotX() * c.getScaleX();
            min = Math.min(min, left);
            max = Math.max(max, left + c.getWidth());
        }
        return max < min ? 0f : max - min;
    }

    @Override
    protected float getLocalHeight() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (DisplayObject c : children) {
            if (!c.isVisible()) continue;
            float top = c.getY() - c.getPivotY() * c.getScaleY();
            min = Math.min(min, top);
            max = Math.max(max, top + c.getHeight());
        }
        return max < min ? 0f : max - min;
    }

    /** The whole tree is on the stage before any of it hears so, parents first. */
    static void propagateStage(DisplayObject o, Stage stage) {
        ArrayList<DisplayObject> tree = new ArrayList<>();
        collect(o, stage, tree);
        for (DisplayObject d : tree) d.leaveStage();
        if (stage == null) return;
        for (DisplayObject d : tree) d.stage = stage;
        for (DisplayObject d : tree) {
            // A parent's start may have taken the object off the stage again.
            if (d.stage == stage) d.enterStage();
        }
    }

    private static void collect(DisplayObject o, Stage stage, ArrayList<DisplayObject> tree) {
        if (o.stage != stage) tree.add(o);
        if (o instanceof Container) {
            for (DisplayObject c : ((Container) o).children) collect(c, stage, tree);
        }
    }

    /** Disposes every child, leaving this container alive. */
    public void disposeChildren() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }

    /** The first descendant of that name, depth first, or null. */
    public DisplayObject getChildByNameOrNullRecursive(String name) {
        for (DisplayObject c : children) {
            if (name.equals(c.getName())) return c;
            if (c instanceof Container) {
                DisplayObject found = ((Container) c).getChildByNameOrNullRecursive(name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
