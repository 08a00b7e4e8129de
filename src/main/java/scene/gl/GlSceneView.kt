/*
 * Binds a scene view to a GL surface view: touch events from the surface go to the scene's motion
 * handling, and the surface's renderer serves as the scene renderer. On dispose, the controller is
 * released only if the renderer has started; then the touch listener is detached and the surface
 * is disposed.
 */
package scene.gl

import app.hud.LandscapeHud
import app.window.WindowPreloadTask
import app.window2.AndroidWindow
import glview.GlSurfaceView
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.MotionEvent as RsMotionEvent
import scene.SceneView

class GlSceneView(awin: AndroidWindow, private val glSurfaceView: GlSurfaceView, clientItem: String) : SceneView(awin, clientItem) {

    init {
        glSurfaceView.onTouch.add(::onTouch)
    }

    private fun onTouch(e: RsMotionEvent?) {
        // A null event makes the cast throw.
        dispatchMotionEvent(e as RsMotionEvent)
    }

    fun getGlSurfaceView() = glSurfaceView
    override fun onPreload(preloadTask: WindowPreloadTask) {
    }

    override fun onDispose() {
        if (getAndroidRenderer().isStarted()) {
            getController().release()
        }
        glSurfaceView.onTouch.remove(::onTouch)
        glSurfaceView.dispose()
    }

    override fun getRenderer() = glSurfaceView.renderer

    fun getAndroidRenderer(): AndroidPixiRenderer = getRenderer() as AndroidPixiRenderer

    fun getRootStage(): LandscapeHud = this.getHud()

    /** The Android view that shows the scene and takes its keys. */
    val mainView: android.view.View
        get() = glSurfaceView

    /** The screen that a window shows over its scene (the TV's). */
    lateinit var mainScreen: screen.TvScreen
}
