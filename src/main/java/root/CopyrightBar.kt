package root

import app.hud.LandscapeHud
import app.window.LandscapeWindow
import rs.lib.mp.pixi.Container

/**
 * The root of the HUD over a landscape window: the window, the host of its landscape, and the
 * stage it is on once attached.
 */
open class CopyrightBar(val window: LandscapeWindow, val host: LandscapeHud.LandscapeHost) : Container() {
    val isAttached: Boolean
        get() = stage != null
}
