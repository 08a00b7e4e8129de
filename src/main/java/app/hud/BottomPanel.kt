package app.hud

import app.timebar.TimeBar
import widget.UiContainer

/** The bottom of the HUD: the time line. */
class BottomPanel : UiContainer() {
    private val timeBar = TimeBar()

    init {
        addChild(timeBar)
    }

    fun getTimeBar(): TimeBar = timeBar
}
