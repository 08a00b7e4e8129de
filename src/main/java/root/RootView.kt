package root

import app.landscape.download.LandscapeNest
import rs.core.thread.ThreadController
import yo.lib.mp.gl.landscape.context.AppContext

/**
 * The root of the HUD's views: the landscape nest that the HUD lays over, and the landscape's
 * context, the scene model whose moment the time bar shows and moves.
 */
class RootView(private val landscapeView: LandscapeNest) {
    fun getLandscapeView(): LandscapeNest = landscapeView

    fun getSceneModel(): AppContext = landscapeView.context

    fun getThreadController(): ThreadController = landscapeView.context.threadController
}
