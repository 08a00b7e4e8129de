package app.timebar

import widget.Panel
import widget.UiContainer

/** The HUD's time line, at the bottom of the HUD: a swipe along it moves the landscape's moment. */
class TimeBar : Panel() {
    private val model = Model()

    /** The bar as it stands in a full layout and in a short one: the one bar in both. */
    fun getFullPanel(): UiContainer = this

    fun getShortPanel(): UiContainer = this

    fun getModel(): Model = model

    /** Whether the time line is locked (it then shows its full panel). */
    class Model {
        var locked = false

        fun isLocked(): Boolean = locked
    }
}
