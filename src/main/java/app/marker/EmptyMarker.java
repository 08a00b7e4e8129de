package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

import geometry.BoundsHolder;

/**
 * A do-nothing marker: it ignores bounds and stroke, draws nothing and reports a height of 0.
 */
public class EmptyMarker implements Marker {
    @Override
    public void updateBounds(BoundsHolder bh) {
    }

    @Override
    public void setStrokeWidth(int w) {
    }

    @Override
    public void draw(Canvas canvas, Paint p, int px, int py) {
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
