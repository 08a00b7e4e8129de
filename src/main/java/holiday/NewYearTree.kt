package holiday

import app.landscape.download.LandscapeComponent
import rs.lib.mp.pixi.ColorRect
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import java.time.Instant
import java.time.ZoneOffset

/**
 * The New Year tree of the street, at (positionX, positionY) at a distance, shown from the 20th
 * of December to the 10th of January of the moment shown. Its art is a plain green shape.
 */
class NewYearTree(distance: Float, name: String, val parentName: String?) : LandscapeComponent(name) {
    var positionX = 0f
    var positionY = 0f

    /** Other names of positionY, and the tree's depth in the scene (as House's z). */
    var y: Float
        get() = positionY
        set(value) {
            positionY = value
        }
    var z = Float.NaN
    private val tree = ColorRect()

    init {
        this.distance = distance
        tree.color = 0x1f7a3a
        tree.setSize(40f, 80f)
        tree.pivotX = 20f
        tree.pivotY = 80f
    }

    private fun isSeason(): Boolean {
        val moment = landscapeContext?.momentController?.moment ?: return false
        val ms = moment.getTimeMs() + (moment.getTimeZone() * 3600000).toLong()
        val date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC)
        return (date.monthValue == 12 && date.dayOfMonth >= 20) || (date.monthValue == 1 && date.dayOfMonth <= 10)
    }

    override fun doAttach() {
        tree.x = positionX * vectorScale
        tree.y = positionY * vectorScale
        update()
    }

    override fun onContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.dayChanged || delta.timeChanged) update()
    }

    private fun update() {
        val show = isSeason()
        if (show == (tree.parent != null)) return
        if (show) container.addChild(tree) else container.removeChild(tree)
    }
}
