package app.view

import app.hud.LandscapeHud
import view.AppView

/** The window that hosts the HUD, as the HUD's round buttons see it. */
interface HostView {
    /** The window's mode: 0 the main screen, 2 and 3 hosts that show the landscape alone. */
    val mode: Int

    /** Where the buttons lead. */
    val navigator: AppView.Navigator

    /** The HUD the buttons stand on. */
    val screen: LandscapeHud

    /** The window's game view, which holds the window's location. */
    val context: display.CopyrightBar

    val stage: rs.lib.mp.pixi.Stage
}
