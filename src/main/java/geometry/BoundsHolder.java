package geometry;

import android.graphics.Rect;

/**
 * Anything that can report the rectangle it occupies.
 */
public interface BoundsHolder {
   Rect getBounds();
}
