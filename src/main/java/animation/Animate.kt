package animation

import animator.Tween
import rs.lib.mp.pixi.DisplayObject

/** Makes the tweens that slide HUD parts sideways. */
object Animate {
    /** A tween of [target]'s x. */
    fun create(target: DisplayObject): Tween = Tween({ target.x }, { target.x = it })
}
