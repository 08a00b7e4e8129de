/*
 * Shapes drawn at a point, sized from a bounds holder, with an adjustable stroke.
 */
package app.marker;

import android.graphics.Canvas;
import android.graphics.Paint;

import geometry.BoundsHolder;

public interface Marker {

    void updateBounds(BoundsHolder bounds);

    void setStrokeWidth(int newWidth);

    void draw(Canvas canvas, Paint paint, int px, int py);

    int getHeight();
}
