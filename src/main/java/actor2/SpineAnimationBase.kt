/*
 * Abstract base that sets a named animation on a track and exposes a change event queue.
 */
package actor2

import rs.core.event.EventQueue
import rs.lib.mp.pixi.DisplayObject

abstract class SpineAnimationBase(private val body: DisplayObject) {
    val changeSignal = EventQueue()

    abstract fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean, reset: Boolean = false)
}
