package app.window2

import app.landscape.download.Landscape
import app.landscape.download.LandscapeController
import app.landscape.download.LandscapeNest
import app.window.WindowController
import na.ParallaxSource
import rs.lib.mp.pixi.Container
import yo.lib.mp.gl.landscape.context.AppContext

/** The scene controller of an Android window. */
class AndroidWindowController(window: AndroidWindow) : WindowController(window) {

    /** The controller of the window's landscape nest; the window's options and parallax stay as they are. */
    class NestController(nest: LandscapeNest, context: AppContext) : LandscapeController(nest, context) {
        override fun applyOptions() {
        }

        override fun getParallaxSource(): ParallaxSource? = null
    }

    /** Puts the landscape into a nest on the parent and starts it. */
    fun openLandscape(parent: Container, context: AppContext, landscape: Landscape) {
        val nest = LandscapeNest(context)
        nest.name = "landscapeNest"
        parent.addChild(nest)
        val controller = NestController(nest, context)
        landscapeController = controller
        context.engine.controller = this
        controller.start(landscape)
    }

    override fun doRelease() {
        landscapeController?.stop()
    }
}
