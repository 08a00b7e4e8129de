/*
 * A marker drawn as a flat oval. Its size is half the larger side of its bounds and is refreshed
 * on each bounds update, the same way as in CircleMarker.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import geometry.BoundsHolder;

public class OvalMarker implements Marker {
    private int strokeWidth;
    private int size;
    private boolean autoSize = true;

    public OvalMarker(Rect bounds) {
        this(halfSizeOf(bounds));
    }

    public OvalMarker(BoundsHolder bh) {
        this(bh.getBounds());
    }

    public OvalMarker(int radius) {
        size = radius;
    }

    public static int halfSizeOf(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void updateBounds(BoundsHolder bh) {
        if (autoSize) {
            size = halfSizeOf(bh.getBounds());
        }
    }

    @Override
    public void setStrokeWidth(int w) {
        strokeWidth = w;
    }

    @Override
    public void draw(Canvas canvas, Paint p, int px, int py) {
        if (size > 0) {
            // The oval is twice as wide as it is tall.
            float r = size + strokeWidth;
            // With a size of 10 and a stroke of 2, r is 12, so the oval is 24 wide and 12 tall
            // around the point.
            RectF rf = new RectF(px - r, py - r / 2.0f, px + r, py + r / 2.0f);
            canvas.drawOval(rf, p);
        }
    }

    @Override
    public int getHeight() {
        // Returns the size field, which is neither the drawn height nor the stroked extent; in the
        // example above it is 10.
        return size;
    }
}
