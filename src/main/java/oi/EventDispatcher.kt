package oi

import app.landscape.LandscapeProvider
import yo.lib.mp.gl.landscape.context.AppContext

/** Prepares a window's landscape context before any landscape is made from it. */
object EventDispatcher {
    fun dispatch(context: AppContext) {
        LandscapeProvider.registerAll(context.landscapeBuilderRegistry)
        context.fenneRenFactory = { url -> fenneren.FenneRen(url) }
    }
}
