package screen

import app.hud.LandscapeHud
import rs.lib.mp.pixi.Container

/**
 * The TV's screen over the landscape: the HUD (when the window has one), the weather notice, the
 * side inset with the control panel, and the player view, whose display state is 0 when collapsed
 * and 1 when open.
 */
class TvScreen(val hud: LandscapeHud?) : Container() {
    val weatherNotice: WeatherNotice? = WeatherNotice()
    val sideInset = SideInset()
    val playerView = PlayerView()

    init {
        name = "tvScreen"
        addChild(checkNotNull(weatherNotice))
        addChild(sideInset)
    }

    /** Shows the weather; hidden, it stays a node of the tree but shows nothing. */
    class WeatherNotice : Container() {
        init {
            name = "weatherNotice"
        }

        fun hide() {
            alpha = 0f
        }

        fun show() {
            alpha = 1f
        }
    }

    class SideInset : Container() {
        private val controlPanel = Container()

        init {
            name = "sideInset"
            controlPanel.name = "controlPanel"
            controlPanel.isVisible = false
            addChild(controlPanel)
        }

        fun controlPanel(): Container = controlPanel
    }

    class PlayerView {
        private val state = DisplayState()

        fun displayState(): DisplayState = state
    }

    /** In mode 1 the player scrolls; value is how far it is open, from 0 to 1. */
    class DisplayState {
        var mode = 0
        var value = 0f
            private set

        fun animateTo(target: Int) {
            value = target.toFloat()
        }
    }
}
