package tween

import anim.PropertyAnimator
import rs.lib.mp.pixi.DisplayObject

/** Makes the animators that slide HUD parts sideways. */
object Tweens {
    /** An animator of [target]'s x, to the value given to setTarget. */
    fun createXAnimator(target: DisplayObject): PropertyAnimator = PropertyAnimator({ target.x }, { target.x = it })
}
