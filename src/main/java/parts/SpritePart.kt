package parts

import app.landscape.download.LandscapeComponent
import ca.TapListener
import rs.core.event.EventSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Rectangle

/**
 * A part that shows one symbol of the landscape: the child named as the part, looked up in the
 * sprite of the parent sprite part, or else in the content of the landscape's view. The part is
 * at [distance] from the viewer and is placed at (x, y) of its parent's sprite when x or y is set.
 * While [interactive] it tells taps on its sprite through [onTap].
 */
open class SpritePart(name: String, distance: Float) : LandscapeComponent(name) {
    init {
        this.distance = distance
    }

    var interactive = false

    val onTap = EventSignal<InteractionEvent>()

    var x = Float.NaN
    var y = Float.NaN

    /** The sprite of the part, found when the part is first attached; null where there is none. */
    var sprite: DisplayObject? = null
        private set

    private var hitRect: Rectangle? = null
    private val tapListener = TapListener()

    fun setHitRect(value: Rectangle) {
        hitRect = value
        sprite?.hitRect = value
    }

    override fun doInit() {
        val parentSprite = (parent as? SpritePart)?.sprite ?: landscapeView?.content
        val found = (parentSprite as? Container)?.getChildByName(name)
        sprite = found
        if (found != null) {
            if (!x.isNaN()) found.x = x
            if (!y.isNaN()) found.y = y
            hitRect?.let { found.hitRect = it }
            found.isInteractive = interactive
        }
        createChildren()
    }

    /** Adds the child parts of this part; its sprite is known by then. */
    protected open fun createChildren() {
    }

    override fun doAttach() {
        val s = sprite ?: return
        if (interactive) tapListener.add(s) { onTap.dispatch(it) }
    }

    override fun doDetach() {
        tapListener.remove()
    }
}
