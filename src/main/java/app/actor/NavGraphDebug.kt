/*
 * Draws an optional debug overlay of a hard-coded navigation graph over the landscape.
 * refreshNavGraphDebug reads the showNavGraph flag from the landscape's custom JSON and compares
 * it with the last state it applied. It then either toggles the overlay actors that already exist
 * or, the first time the overlay is shown, builds them from graph. The graph is built lazily by
 * buildGraph as node ids with 2D positions, and the second component of each position is used as
 * world depth (Z). Overlay actors are found again only by their names debug_edge and debug_node,
 * so those names tie the build and toggle steps together.
 */
package app.actor

import app.json.upload.JsonHelper
import app.vector.Route
import fonts.FontRegistry
import rs.lib.mp.pixi.DebugLine
import rs.lib.mp.pixi.DebugShape
import text.TextFieldFactory as TextActorFactory
import text.TextFormat
import app.math.Vector2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphDebug(private val landscape: SeasonalLandscape) {
    /**
     * Last applied visibility. It starts false, so a first call with the flag off returns at once
     * without touching the stage.
     */
    private var navGraphVisible = false

    /**
     * Built on first read, which normally happens while the overlay is first created. Every later
     * read returns the same Route.
     */
    val graph: Route by lazy { buildGraph() }

    fun refreshNavGraphDebug() {
        val show = JsonHelper.getBoolean(landscape.getInfo().customJson, "showNavGraph", false)
        if (navGraphVisible == show) return
        navGraphVisible = show
        val stage = landscape.life.getContainer()
        var hasAny = false
        // Any child with one of the overlay names counts as proof that the overlay exists, so a
        // single leftover actor with that name is enough to stop a rebuild.
        for (ob in stage.children) {
            if (ob.name == "debug_edge" || ob.name == "debug_node") {
                ob.visible = show
                hasAny = true
            }
        }
        // The overlay is built only once; later calls just toggle its visibility.
        if (show && !hasAny) {
            val projector = landscape.projector
            for (i in 0 until graph.edgeCount()) {
                // checkNotNull throws IllegalStateException if edgeAt returns null for an index
                // below edgeCount.
                val edge = checkNotNull(graph.edgeAt(i))
                val from = graph.node(edge.from()).position().toArray()
                val to = graph.node(edge.to()).position().toArray()
                val line = DebugLine()
                line.color = 0xffffff
                line.alpha = 0.15f
                // Both ends are projected at ground height. projectX takes the node's x and depth,
                // and projectY takes height 0 and the depth, so every edge lies on the ground
                // plane.
                line.setStart(Vector2(projector.projectX(from[0], from[1]), projector.projectY(0f, from[1])))
                line.setEnd(Vector2(projector.projectX(to[0], to[1]), projector.projectY(0f, to[1])))
                line.setThickness(1f)
                val lineActor = LandscapeActor(landscape.landscapeView(), line)
                lineActor.name = "debug_edge"
                stage.addChild(lineActor)
            }
            for ((key, value) in graph.nodes()) {
                val position = value.position().toArray()
                val shape = DebugShape()
                shape.color = 0xffffff
                shape.alpha = 0.15f
                shape.setRadius(15f)
                val dot = LandscapeActor(landscape.landscapeView(), shape)
                dot.name = "debug_node"
                // The dot is placed in world coordinates rather than screen ones: x from the node,
                // height 0, and depth from the node's second component, with z-order updating
                // enabled for it.
                dot.isZOrderUpdateEnabled = true
                dot.setWorldX(position[0])
                dot.setWorldY(0f)
                dot.setWorldZ(position[1])
                stage.addChild(dot)
                // The label shows the node id and is added as a child of the dot, so it moves and
                // hides with it. Its offsets are derived from the dot shape's height.
                val textField = TextActorFactory.create(TextFormat(FontRegistry.getDefaultFont(), 25))
                textField.setText(key.toString())
                textField.x = -shape.height() / 2
                textField.y = -shape.height() * 6 / 8
                textField.pivotY = shape.pivotY
                textField.color = 0
                textField.alpha = 0.7f
                textField.refresh()
                dot.addChild(textField)
            }
        }
    }

    /**
     * Nodes are placed in rows of depth derived from the Positions constants. For example, nearY
     * is groundY + 2, horizonNearY is HORIZON_Y + 100, horizonFarY is HORIZON_Y + 250, midY is
     * HORIZON_Y - 80 and backY is SKY_HEIGHT - 200. backY20 and backY30 add 20 and 30 to backY.
     * The ids are not contiguous.
     */
    private fun buildGraph(): Route {
        val r = Route()
        val positions = SeasonalLandscape.Positions
        val groundY = positions.WIDTH
        val nearY = 2f + groundY
        r.addNode(24, Vector2(-1249.9999f, nearY))
        r.addNode(5, Vector2(-220f, groundY + 30f))
        r.addNode(0, Vector2(-31.249998f, nearY))
        r.addNode(23, Vector2(31.249998f, groundY))
        r.addNode(1, Vector2(203.12498f, groundY))
        r.addNode(21, Vector2(640.62494f, nearY))
        r.addNode(22, Vector2(1437.4999f, nearY))
        r.addNode(35, Vector2(-650f, 120f + groundY))
        r.addNode(33, Vector2(-820f, 76f + groundY))
        val backY = positions.SKY_HEIGHT - 200f
        val horizonY = positions.HORIZON_Y
        val horizonNearY = horizonY + 100f
        val horizonFarY = 250f + horizonY
        r.addNode(12, Vector2(-460f, horizonNearY))
        r.addNode(14, Vector2(-510f, horizonFarY))
        r.addNode(15, Vector2(-510f, backY))
        r.addNode(20, Vector2(234.37498f, horizonNearY))
        r.addNode(13, Vector2(265.62497f, horizonFarY))
        r.addNode(11, Vector2(218.74998f, backY))
        r.addNode(42, Vector2(328.12497f, backY))
        r.addNode(10, Vector2(-437.49997f, backY))
        r.addNode(29, Vector2(517.18744f, backY))
        r.addNode(30, Vector2(703.12494f, backY))
        r.addNode(31, Vector2(1249.9999f, 10f + backY))
        val backY20 = 20f + backY
        r.addNode(32, Vector2(2812.4998f, backY20))
        val backY30 = 30f + backY
        r.addNode(37, Vector2(-1312.4999f, backY30))
        r.addNode(43, Vector2(-650f, backY))
        r.addNode(38, Vector2(-1718.7499f, backY30))
        r.addNode(39, Vector2(-2343.7498f, backY30))
        r.addNode(25, Vector2(390.62497f, horizonNearY))
        r.addNode(26, Vector2(499.99997f, horizonNearY))
        r.addNode(27, Vector2(0f, backY20))
        r.addNode(28, Vector2(993.74994f, backY))
        val midY = horizonY - 80f
        r.addNode(9, Vector2(-281.24997f, horizonY))
        r.addNode(34, Vector2(-218.74998f, horizonY))
        r.addNode(2, Vector2(93.74999f, horizonY))
        r.addNode(3, Vector2(180f, horizonY))
        r.addNode(18, Vector2(270f, midY))
        r.addNode(40, Vector2(380f, midY))
        r.addNode(7, Vector2(-270f, groundY + 100f))
        r.addNode(8, Vector2(-470f, horizonY - 180f))
        r.addNode(36, Vector2(-499.99997f, horizonY + 0))
        // Every id passed to connect below is one that was added with addNode above. Renaming or
        // removing a node means updating each connect call that uses it.
        r.connect(0, 23)
        r.connect(23, 1)
        r.connect(1, 21)
        r.connect(21, 22)
        r.connect(0, 2)
        r.connect(2, 3)
        r.connect(3, 1)
        r.connect(24, 5)
        r.connect(5, 0)
        r.connect(5, 7)
        r.connect(5, 8)
        r.connect(7, 9)
        r.connect(8, 36)
        r.connect(12, 43)
        r.connect(9, 36)
        r.connect(36, 43)
        r.connect(9, 34)
        r.connect(34, 2)
        r.connect(3, 18)
        r.connect(18, 40)
        r.connect(8, 35)
        r.connect(35, 33)
        r.connect(9, 12)
        r.connect(12, 14)
        r.connect(14, 15)
        r.connect(15, 10)
        r.connect(10, 11)
        r.connect(15, 11)
        r.connect(11, 42)
        r.connect(42, 29)
        r.connect(29, 30)
        r.connect(30, 31)
        r.connect(31, 32)
        r.connect(15, 43)
        r.connect(43, 37)
        r.connect(37, 38)
        r.connect(38, 39)
        r.connect(11, 13)
        r.connect(42, 20)
        r.connect(13, 20)
        r.connect(20, 3)
        r.connect(20, 25)
        r.connect(25, 26)
        return r
    }

    companion object
}
