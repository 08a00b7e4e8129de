/*
 * Base for edit pages whose setup and teardown run on the GL thread. doStart and doFinish post
 * glStart and glFinish, which set isGlRunning before calling the subclass hooks. layout checks
 * that it runs on the GL thread before calling doLayout.
 */
package yo.lib.mp.window.edit

import app.hud.LandscapeHud
import app.landscape.download.Landscape
import app.landscape.download.LandscapeNest
import rs.lib.mp.pixi.ColorRect as Quad

abstract class GlPage(val title: String) : Page() {
    var isGlRunning = false

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    // GL work of the page runs on the GL thread
    override fun doFinish() {
        glThreadController.post {
            glFinish()
        }
    }

    override fun doStart() {
        glThreadController.post {
            glStart()
        }
    }

    val glass: Quad
        get() = screen.glass

    protected val landscape: Landscape
        get() = screen.landscape

    protected val landscapeNest: LandscapeNest
        get() = screen.getLandscapeNest()

    /**
     * screen is looked up through the host window's stage controller on every access, and glass,
     * landscape and landscapeNest are read from it the same way.
     */
    val screen: LandscapeHud
        get() = host.win.getStageController().getScreen()

    fun layout() {
        glThreadController.checkThread()
        doLayout()
    }

    fun onAfterScreenLayout() {
        glThreadController.checkThread()
        layout()
    }

    protected open fun doGlFinish() {}

    protected open fun doGlStart() {}

    protected open fun doLayout() {}
}
