/*
 * Stacks the item heights and gaps into the column's length, with the widest item as its width,
 * then shares out the slack by the align code.
 */
package layout;

import java.util.List;

import rs.lib.mp.pixi.DisplayObject;

/** Places the items in a column, gap apart; the align code places the column and each item in it. */
public class VerticalLayout extends Layout {
    @Override
    public float[] arrange(List<DisplayObject> items, float width, float height) {
        float contentW = 0f;
        float contentH = Math.max(0, items.size() - 1) * gap;
        for (DisplayObject o : items) {
            contentW = Math.max(contentW, o.getWidth());
            contentH += o.getHeight();
        }
        float innerW = Float.isNaN(width) ? contentW : width - paddingLeft - paddingRight;
        // A self-sizing container (NaN) leaves no slack along the column, but across it narrower
        // items still align within the widest.
        float innerH = Float.isNaN(height) ? contentH : height - paddingTop - paddingBottom;
        float y = paddingTop + (innerH - contentH) * alignY();
        for (DisplayObject o : items) {
            place(o, paddingLeft + (innerW - o.getWidth()) * alignX(), y);
            y += o.getHeight() + gap;
        }
        // The size returned is the content's plus padding, whatever the container's own size.
        return new float[]{contentW + paddingLeft + paddingRight, contentH + paddingTop + paddingBottom};
    }
}
