package rs.lib.mp.ui

import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MotionEvent
import widget.UiContainer

/**
 * A widget drawn over a skin (an [AlphaSkin] where none is given) that follows the pointer:
 * [isHit] holds from a press on it until the pointer is released or leaves, and a highlighted
 * widget shows its skin pressed.
 */
open class UiObject(skin: DisplayObject?) : UiContainer(skin ?: AlphaSkin()) {
    open var logTag: String = "UiObject"

    /** Whether the widget behaves as a button (takes presses). */
    var buttonMode = false

    var isHit = false
        private set

    init {
        onMotion.add { e: MotionEvent -> trackHit(e) }
    }

    open fun setHighlight(value: Boolean) {
        (skin as? AlphaSkin)?.setPressed(value)
    }

    private fun trackHit(e: MotionEvent) {
        when {
            e.isDown -> isHit = true
            e.isUp || e.isCanceled || e.isRollOut -> isHit = false
        }
    }
}
