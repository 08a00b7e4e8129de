package app.hud

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Rectangle

/**
 * The tablet HUD's panel layer: the header (top bar and time line) over the content. Its
 * transition state 1 moves it up by the header's height, out of sight, and 0 shows it.
 */
class HudRoot : Container() {
    private var clipChildren = false
    private var headerHeight = 0f
    private var contentWidth = 0f
    private var contentHeight = 0f
    private val transition = Transition()

    fun setClipChildren(value: Boolean) {
        clipChildren = value
        applyClip()
    }

    fun getTransition(): Transition = transition

    fun setHeaderHeight(value: Float) {
        headerHeight = value
        transition.apply()
    }

    fun setContentSize(width: Float, height: Float) {
        contentWidth = width
        contentHeight = height
        applyClip()
    }

    private fun applyClip() {
        setClipRect(if (clipChildren) Rectangle(0f, 0f, contentWidth, contentHeight) else null)
    }

    inner class Transition {
        private var state = 0

        fun getState(): Int = state

        fun setState(value: Int) {
            state = value
            apply()
        }

        internal fun apply() {
            setY(if (state == 1) -headerHeight else 0f)
        }
    }
}

