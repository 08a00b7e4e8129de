package layout;

import java.util.List;

import rs.lib.mp.pixi.DisplayObject;

/**
 * Places the items in rows, left to right and gap apart, starting a new row where the next item
 * would pass the container's width; a container that sizes itself has one row.
 */
public class FlowLayout extends Layout {
    @Override
    public float[] arrange(List<DisplayObject> items, float width, float height) {
        float limit = Float.isNaN(width) ? Float.POSITIVE_INFINITY : width - paddingRight;
        float x = paddingLeft;
        float y = paddingTop;
        float rowH = 0f;
        float right = paddingLeft;
        for (DisplayObject o : items) {
            if (x > paddingLeft && x + o.getWidth() > limit) {
                x = paddingLeft;
                y += rowH + gap;
                rowH = 0f;
            }
            place(o, x, y);
            right = Math.max(right, x + o.getWidth());
            rowH = Math.max(rowH, o.getHeight());
            x += o.getWidth() + gap;
        }
        return new float[]{right + paddingRight, y + rowH + paddingBottom};
    }
}
