package app.view

import app.hud.HudModel
import app.hud.LandscapeHud

/** What hosts the HUD: its screen, the window's mode and the HUD's model. */
class HostView(val screen: LandscapeHud) {
    val mode: Int
        get() = screen.mode

    val hudModel: HudModel by lazy { HudModel(screen.threadController) }
}
