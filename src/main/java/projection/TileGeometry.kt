/*
 * Converts geographic bounds to a screen rectangle. The north-west corner is projected to the left
 * and top edges, and the south-east corner to the right and bottom edges.
 */
package projection

import android.graphics.RectF
import map.GeoBounds
import map.GeoPoint
import map.MapProjection

object TileGeometry {
    /** The screen rectangle that [bounds] covers under [projection]. */
    fun screenRect(projection: MapProjection, bounds: GeoBounds): RectF {
        val nw = projection.toScreenLocation(GeoPoint(bounds.north, bounds.west))
        val se = projection.toScreenLocation(GeoPoint(bounds.south, bounds.east))
        return RectF(nw.x.toFloat(), nw.y.toFloat(), se.x.toFloat(), se.y.toFloat())
    }
}
