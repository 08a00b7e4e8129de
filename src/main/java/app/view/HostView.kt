package app.view

import app.hud.HudModel
import app.hud.LandscapeHud
import view.AppView

/**
 * What hosts the HUD, as its panels and round buttons see it: the screen, the window's mode (0 the
 * main screen, 2 and 3 hosts that show the landscape alone), where the buttons lead, the window's
 * game view (which holds the window's location), the stage and the HUD's model.
 */
class HostView(val screen: LandscapeHud) {
    val mode: Int
        get() = screen.mode

    val navigator: AppView.Navigator
        get() = screen.view.navigation()

    val context: display.CopyrightBar
        get() = screen.view.landscapeWindow().gameView

    val stage: rs.lib.mp.pixi.Stage
        get() = screen.requireStage()

    val hudModel: HudModel by lazy { HudModel(screen.threadController) }
}
