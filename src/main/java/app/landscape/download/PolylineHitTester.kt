/*
 * Tests whether a point lies above a polyline, meaning its y exceeds the line's y at the same x,
 * by scanning consecutive vertex pairs.
 */
package app.landscape.download

import app.math.Vector2

class PolylineHitTester(private val points: Array<Vector2>) {

    fun isAboveCurve(target: Vector2): Boolean {
        val size = points.size
        var left: Vector2? = null
        var j = 0
        while (j < size) {
            val vector2 = points[j]
            if (left != null && target.coords[0] >= left.coords[0] && target.coords[0] <= vector2.coords[0]) {
                var yt1 = left.coords[1]
                // This is linear interpolation between the pair's ends. Between (0,0) and (10,20),
                // x=5 gives yt1=10, so a target y of 11 returns true.
                yt1 = yt1 + (target.coords[0] - left.coords[0]) * (vector2.coords[1] - left.coords[1]) / (vector2.coords[0] - left.coords[0])
                if (target.coords[1] > yt1) {
                    return true
                }
            }
            j++
            left = vector2
        }
        // Reached when no segment covers the target's x or the point is on or below every covering
        // segment.
        return false
    }
}
