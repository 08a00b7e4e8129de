/*
 * A marker drawn as a rectangle centred on the point, either matching its bounds or, in fill-width
 * mode, stretching sideways as far as an int allows. Bounds are recomputed on each update.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import geometry.BoundsHolder;

public class RectMarker implements Marker {
    private int width = 0;
    private int height = 0;
    private int strokeWidth;
    private Rect bounds;
    private boolean autoSize = true;
    private boolean fillWidth;

    public RectMarker(Rect b, boolean autoWidth) {
        fillWidth = autoWidth;
        height = b.height();
        if (autoWidth) {
            // Integer.MAX_VALUE halves to 1073741823 on each side, which makes the rectangle span
            // any realistic canvas width.
            width = Integer.MAX_VALUE;
        } else {
            width = b.width();
        }
        computeBounds();
    }

    private void computeBounds() {
        // Halving by integer division drops odd pixels: a height of 5 gives top -2 and bottom 2,
        // so 4 pixels tall.
        bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void updateBounds(BoundsHolder bh) {
        if (autoSize) {
            Rect b = bh.getBounds();
            height = b.height();
            if (fillWidth) {
                width = Integer.MAX_VALUE;
            } else {
                width = b.width();
            }
            computeBounds();
        }
    }

    @Override
    public void setStrokeWidth(int w) {
        strokeWidth = w;
    }

    @Override
    public void draw(Canvas canvas, Paint p, int px, int py) {
        // Empty bounds, meaning a width or height of zero or less, skip drawing. The stroke
        // enlarges every side outward.
        if (!bounds.isEmpty()) {
            canvas.drawRect((bounds.left + px) - strokeWidth, (bounds.top + py) - strokeWidth, bounds.right + px + strokeWidth, bounds.bottom + py + strokeWidth, p);
        }
    }

    @Override
    public int getHeight() {
        // The raw bounds height, ignoring both the stroke and the halving loss.
        return height;
    }
}
