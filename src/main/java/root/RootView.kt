package root

import app.landscape.download.LandscapeNest
import app.window.LandscapeWindow
import rs.core.thread.ThreadController
import yo.lib.mp.gl.landscape.context.AppContext

/**
 * The root of the HUD's views: the landscape nest that the HUD lays over, and the landscape's
 * context, the scene model whose moment the time bar shows and moves; the window's navigator. The
 * weather source mode is 1 where the user controls the weather (its panel is interactive).
 */
class RootView(private val landscapeView: LandscapeNest, private val window: LandscapeWindow? = null) {
    fun getLandscapeView(): LandscapeNest = landscapeView

    fun getSceneModel(): AppContext = landscapeView.context

    fun getThreadController(): ThreadController = landscapeView.context.threadController

    private val weatherSourceMode = 1

    fun getNavigator(): LandscapeWindow.Navigator = checkNotNull(window).navigator

    fun getWeatherSourceMode(): Int = weatherSourceMode
}
