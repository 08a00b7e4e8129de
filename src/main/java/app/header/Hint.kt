package app.header

import rs.core.event.EventListener
import rs.lib.mp.gl.ui.RsButton
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import timer.RsTimer

/**
 * A short text over the landscape, on its overlay: under the anchor when there is one, else at
 * the top middle. It goes away by itself after [SHOW_MS].
 */
class Hint(private val overlay: Container, private val anchor: DisplayObject?) {
    private val label = RsButton()
    private val timer = RsTimer(SHOW_MS, 1)

    init {
        label.setName("RsButtonTransparent")
        label.setInteractive(false)
        label.init()
        timer.onTick.add(EventListener<RsTimer> { hide() })
    }

    fun setText(value: String) {
        label.setText(value)
    }

    fun show() {
        overlay.addChild(label)
        label.validate()
        if (anchor != null) {
            label.setX(anchor.getX())
            label.setY(anchor.getY() + anchor.getHeight())
        } else {
            val stage = overlay.requireStage()
            label.setX((stage.getViewportWidth() - label.getWidth()) / 2)
            label.setY(label.getHeight())
        }
        timer.start()
    }

    fun hide() {
        timer.stop()
        if (label.getParent() != null) overlay.removeChild(label)
    }

    companion object {
        private const val SHOW_MS = 5000L
    }
}
