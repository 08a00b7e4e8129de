package layout;

import java.util.List;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Places the visible children of a layout container inside its padding and says how much room
 * they take. The base layout leaves the children where they are. The align code is laid out like
 * a numeric keypad: 7 8 9 along the top, 4 5 6 through the middle, 1 2 3 along the bottom, so 7
 * is top-left, 5 the centre and 2 bottom-centre.
 */
public class Layout {
    protected float gap;
    protected int align = 7;
    protected float paddingLeft;
    protected float paddingTop;
    protected float paddingRight;
    protected float paddingBottom;

    public float getGap() { return gap; }
    public void setGap(float value) { gap = value; }

    public int getAlign() { return align; }
    public void setAlign(int value) { align = value; }

    /** The mode of a bar: its align code. */
    public void setMode(int value) { setAlign(value); }

    public void setPadding(float value) {
        setPadding(value, value, value, value);
    }

    public void setPadding(float left, float top, float right, float bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** 0 for the left column of the align code, 0.5 for the middle, 1 for the right. */
    protected float alignX() {
        return ((align - 1) % 3) / 2f;
    }

    /** 0 for the top row, 0.5 for the middle, 1 for the bottom. */
    protected float alignY() {
        return align >= 7 ? 0f : align >= 4 ? 0.5f : 1f;
    }

    /**
     * Places the items inside a container of the given size (NaN where the container sizes
     * itself) and returns the width and height that they take with the padding.
     */
    public float[] arrange(List<DisplayObject> items, float width, float height) {
        float right = 0f;
        float bottom = 0f;
        for (DisplayObject o : items) {
            right = Math.max(right, left(o) + o.getWidth());
            bottom = Math.max(bottom, top(o) + o.getHeight());
        }
        return new float[]{right + paddingRight, bottom + paddingBottom};
    }

    /** Puts the item's visible top-left corner at (x, y), whatever its pivot. */
    protected static void place(DisplayObject o, float x, float y) {
        o.setX(x + o.getPivotX() * o.getScaleX());
        o.setY(y + o.getPivotY() * o.getScaleY());
    }

    protected static float left(DisplayObject o) {
        return o.getX() - o.getPivotX() * o.getScaleX();
    }

    protected static float top(DisplayObject o) {
        return o.getY() - o.getPivotY() * o.getScaleY();
    }
}
