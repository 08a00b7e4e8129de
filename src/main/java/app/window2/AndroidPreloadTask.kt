package app.window2

import android.view.ViewGroup
import app.hud.PhoneScreenController
import app.hud.TabletScreenController
import config.AppFlags
import app.location.LocationController
import app.window.WindowPreloadTask
import display.CopyrightBar
import glview.GlSurfaceView
import rs.core.task.Task2
import rs.core.task.TaskEvent
import scene.gl.GlSceneView
import yo.lib.mp.model.YoModel

/**
 * The preload of an Android window: puts the GL surface into the window's container, makes the
 * stage on the GL thread once the surface is ready, and detects the first location by
 * geolocation.
 */
class AndroidPreloadTask(private val win: AndroidWindow) : WindowPreloadTask(win) {
    private val surface = GlSurfaceView(win.context)

    init {
        name = "AndroidPreloadTask"
        win.glView = GlSceneView(win, surface, win.clientItem)
    }

    override fun doStart() {
        super.doStart()
        val container = win.container
        container.addView(surface, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        win.watchContainer(container)
        val renderer = win.glView.renderer
        renderer.onReady {
            win.glThreadController.post { if (!isFinished) initLandscapeStage() }
        }
    }

    /**
     * A successful preload opens its landscape in the window's nest, under the HUD, before the
     * window hears of it.
     */
    override fun doFinish(event: TaskEvent) {
        if (isSuccess && !win.isDisposed) {
            mountHud(win.controller as AndroidWindowController)
        }
        super.doFinish(event)
    }

    /**
     * The HUD over the landscape, on the game view: the tablet's on a tablet-sized screen, else the
     * phone's. The nest is in the HUD before the HUD reaches the stage, since the HUD's panels show
     * the nest's landscape.
     */
    private fun mountHud(controller: AndroidWindowController) {
        val view = WindowAppView(win)
        val hud = if (AppFlags.isTablet()) TabletScreenController(view) else PhoneScreenController(view)
        win.gameView.landscapeHud = hud
        win.glView.hud = hud
        controller.openLandscape(hud.landscapeHost, landscapeContext, landscape)
        hud.landscapeController = controller.landscapeController
        win.gameView.addChild(hud)
    }

    override fun createStage(landscapeId: String): CopyrightBar {
        val stage = win.glView.stage
        val view = CopyrightBar(win, stage.renderer, LocationController(YoModel.locationManager, landscapeId))
        view.name = "gameView"
        stage.addChild(view)
        return view
    }

    override fun createMainLoadTask(): Task2? = createGeoLocationTask()
}
