/*
 * A marker drawn as a circle, whose radius is half the larger side of its bounds and is refreshed
 * on each bounds update.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import geometry.BoundsHolder;

public class CircleMarker implements Marker {
    private int strokeWidth;
    private int radius;
    private boolean autoSize = true;

    public CircleMarker(Rect bounds) {
        // A 40 by 20 rectangle gives a radius of 20, using integer division.
        this(halfSizeOf(bounds));
    }

    public CircleMarker(BoundsHolder bh) {
        this(bh.getBounds());
    }

    public CircleMarker(int r) {
        radius = r;
    }

    public static int halfSizeOf(Rect bounds) {
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void updateBounds(BoundsHolder bh) {
        if (autoSize) {
            radius = halfSizeOf(bh.getBounds());
        }
    }

    @Override
    public void setStrokeWidth(int w) {
        strokeWidth = w;
    }

    @Override
    public void draw(Canvas canvas, Paint p, int px, int py) {
        if (radius > 0) {
            // The stroke width widens the radius, so radius 20 with stroke 3 draws at 23. A radius
            // of zero draws nothing.
            canvas.drawCircle(px, py, radius + strokeWidth, p);
        }
    }

    @Override
    public int getHeight() {
        // Reports the diameter without the stroke.
        return radius * 2;
    }
}
