/*
 * Limits the base LandscapeActionsView's visibility to the times when the HUD's mode is 0 and the
 * screen state's phase is not 2. Each real change in visibility makes the screen run a relayout.
 */
package landscape.ui

import app.hud.LandscapeHud
import state.ScreenState

class WinScreenPanel(private val winScreen: LandscapeHud) : LandscapeActionsView(winScreen.landscapeHost) {

    companion object {
    }

    private val winState: ScreenState
        get() = winScreen.getScreenState()

    override fun updateVisibility() {
        super.updateVisibility()
        // The base class decides visibility first, and this line can only narrow that result
        // further.
        setVisible(isVisible() && winScreen.getMode() == 0
                && winState.getPhase() != 2)
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value: Boolean) {
        // Setting the same value again returns early, so repeated calls do not trigger extra
        // relayouts of the screen.
        if (super.isVisible() == value) return
        super.setVisible(value)
        getScreen().relayout()
    }
}
