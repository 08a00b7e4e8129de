package app.hud

import app.timebar.TimeBar
import rs.lib.mp.gl.ui.AlphaSkin
import widget.Panel

/** The bottom of the HUD (and of its info flow): the time line. */
class BottomPanel : Panel() {
    private val timeBar = TimeBar()

    init {
        addChild(timeBar)
    }

    fun getTimeBar(): TimeBar = timeBar

    /** The theme's panel style: its background alpha on a skin under the time line. */
    fun setPanelStyle(style: Map<String, Any>?) {
        val skin = AlphaSkin()
        (style?.get("backgroundAlpha") as? Number)?.let { skin.setBackgroundAlpha(it.toFloat()) }
        setSkin(skin)
    }
}
