/*
 * Checks that Route keeps nodes under the ids it is given, keeps edges in the order of connect,
 * and finds the node nearest to a point, with -1 for an empty route. Connecting to an unknown id
 * throws IllegalArgumentException.
 */
package app.vector

import app.math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Test

class RouteTest {
    @Test
    fun graphKeepsNodesAndEdgesByIdAndFindsTheNearestNode() {
        val r = Route()
        r.addNode(24, Vector2(-100f, 0f))
        r.addNode(5, Vector2(0f, 30f))
        r.addNode(7, Vector2(50f, 0f))
        r.connect(24, 5)
        r.connect(5, 7)
        assertEquals(2, r.edgeCount())
        assertEquals(7, r.edgeAt(1).to())
        // From (10, 20), node 5 is √200 ≈ 14.1 away, node 7 is √2000 ≈ 44.7 and node 24 is about
        // 111.8, so node 5 is nearest.
        assertEquals(5, Route.findNearestNodeId(r, Vector2(10f, 20f)))
        assertEquals(-1, Route.findNearestNodeId(Route(), Vector2()))
    }

    @Test(expected = IllegalArgumentException::class)
    fun connectingAnUnknownIdFails() {
        Route().apply { addNode(1, Vector2()) }.connect(1, 2)
    }
}
