package screen

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer

/**
 * The wait screen over the stage while the window loads: a view as high as the window, shown
 * until the landscape is there.
 */
class WaitScreenController(val renderer: Renderer) {
    var name: String? = null
    val view = WaitView()
    var isShown = false
        private set

    class WaitView : Container() {
        private var height = 0f

        fun getViewHeight(): Float = height

        fun setViewHeight(value: Float) {
            height = value
        }
    }

    fun show() {
        isShown = true
        view.isVisible = true
    }

    fun hide() {
        isShown = false
        view.isVisible = false
    }

    fun dispose() {
        view.dispose()
    }
}
