package panel

import app.window.LandscapeWindow
import state.StateValue
import widget.UiContainer

/**
 * The forecast panel of the HUD over a window's view: its [settings] state is kept in step with
 * the window's, and a free license limits the days it shows (-1: no limit).
 */
class CommentListLoader(val windowView: LandscapeWindow.WindowView) : UiContainer() {
    var isScrollable = false
    val settings = StateValue()
    var verticalOffset = 0
    var limitedDays = -1
        private set

    fun setLimitedDays(value: Int) {
        if (limitedDays == value) return
        limitedDays = value
        invalidate()
    }
}
