/*
 * Sums the item widths and gaps into the row's length, then shares out the slack by the align
 * code, along the row and across each item's height.
 */
package layout;

import java.util.List;

import rs.lib.mp.pixi.DisplayObject;

/** Places the items in a row, gap apart; the align code places the row and each item in it. */
public class HorizontalLayout extends Layout {
    @Override
    public float[] arrange(List<DisplayObject> items, float width, float height) {
        // There is one gap fewer than items, and an empty list gives zero rather than minus one
        // gap.
        float contentW = Math.max(0, items.size() - 1) * gap;
        float contentH = 0f;
        for (DisplayObject o : items) {
            contentW += o.getWidth();
            contentH = Math.max(contentH, o.getHeight());
        }
        float innerW = Float.isNaN(width) ? contentW : width - paddingLeft - paddingRight;
        float innerH = Float.isNaN(height) ? contentH : height - paddingTop - paddingBottom;
        // With widths 10, 20 and 30, gap 5, width 100, no padding and align 5, the content is 70
        // wide and the row starts at 15.
        float x = paddingLeft + (innerW - contentW) * alignX();
        for (DisplayObject o : items) {
            place(o, x, paddingTop + (innerH - o.getHeight()) * alignY());
            x += o.getWidth() + gap;
        }
        return new float[]{contentW + paddingLeft + paddingRight, contentH + paddingTop + paddingBottom};
    }
}
