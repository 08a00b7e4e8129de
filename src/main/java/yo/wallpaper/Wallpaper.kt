package yo.wallpaper

import android.content.Context
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.forecast.WeatherModel
import app.landscape.download.LandscapeNest
import app.location.LocationController
import app.sound.AudioSoundManager
import audio.SoundManager
import glview.GlSurfaceView
import oi.EventDispatcher
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import time.Ticker
import ui.LandscapeView
import yo.lib.mp.gl.landscape.context.AppContext
import yo.lib.mp.gl.landscape.context.ContextModel
import yo.lib.mp.gl.landscape.context.MomentModel
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper. The system starts this service and draws the wallpaper through its engines
 * (the home screen's and each preview's): each one shows the home location's landscape with its
 * weather, on the renderer stand-in's surface.
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : Engine() {
        val view = WallpaperGlView(this@Wallpaper)
        val glThread: ThreadController
            get() = view.renderer.threadController
        val soundManager = AudioSoundManager(this@Wallpaper, "sound")
        val glModel = GlModel()
        private val landscapeContext = WallpaperContext(view, glModel, soundManager)
        val landscapeView = LandscapeView(LandscapeNest(landscapeContext))
        val controller = WallpaperController(this)
        private var preloadTask: WallpaperPreloadTask? = null

        /** Not in sight: until the system shows the wallpaper, and again once it hides it. */
        var isPaused = true
            private set
        var isDestroyed = false
            private set

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            val task = WallpaperPreloadTask(this)
            preloadTask = task
            task.start()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            val created = !view.renderer.isContextCreated
            view.layout(0, 0, width, height)
            if (created && view.renderer.isContextCreated) preloadTask?.onGlSurfaceCreated()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            isPaused = !visible
            if (visible) controller.onResume() else controller.onPause()
            landscapeView.controller.onVisibilityChange.dispatch(visible)
        }

        override fun onDestroy() {
            isDestroyed = true
            preloadTask?.cancel()
            controller.dispose()
            view.dispose()
            soundManager.release()
            super.onDestroy()
        }

        /** Puts the landscape view's nest on the stage. */
        fun setupScene() {
            view.stage.addChild(landscapeView.host.landscapeController.nest)
            view.stage.content.landscapeContainer = landscapeView
        }

        /** Lets the geolocation monitor look for the device's location while the wallpaper runs. */
        fun requestBackgroundLocation() {
            YoModel.locationManager.geoLocationMonitor.startMonitoring()
        }

        /** Called once the host is ready: the engine keeps no callbacks of its own for the host's load. */
        fun unregisterCallbacks() {
        }

        fun getLandscapeContext(): WallpaperContext = landscapeContext

        /** Shows the preloaded landscape and hands the engine over to the controller. */
        fun startLandscape() {
            val landscape = checkNotNull(preloadTask?.landscape)
            landscapeView.host.landscapeController.nest.setLandscape(landscape)
            landscapeView.host.start()
            landscapeView.model.isAnimated = true
            controller.createRenderHelper()
            controller.onGlAfterPreload()
            landscapeView.controller.loader.setReady(true)
        }
    }

    /** What the wallpaper shows: its location with the location's weather, and its landscape's context model. */
    class GlModel {
        val contextModel = ContextModel()
        val locationController = LocationController(YoModel.locationManager, "wallpaper")
        val locationModel = LocationModel(contextModel)
        private val controller = Controller()

        init {
            contextModel.location = locationController
        }

        val momentModel: MomentModel
            get() = contextModel.momentModel

        fun getController(): Controller = controller

        inner class Controller {
            /** Selects the location (the home where none is given); the callback runs on the GL thread once it shows. */
            fun selectSingleHome(locationId: String?, callback: () -> Unit) {
                locationController.selectLocation(locationId ?: "#home", callback)
            }
        }
    }

    /** The context of the wallpaper's landscapes: on its model and sounds, at its location. */
    class WallpaperContext(view: WallpaperGlView, model: GlModel, soundManager: SoundManager) :
        AppContext(view.renderer, model.contextModel, soundManager) {
        val location: LocationController = model.locationController

        init {
            EventDispatcher.dispatch(this)
        }
    }

    /** The current weather of the wallpaper's location. */
    class LocationModel(private val contextModel: ContextModel) {
        val weather = WeatherModel()

        /** Hands the weather to the landscape's context model. */
        fun update() {
            contextModel.setWeather(weather)
        }

        /** Tells the weather's listeners. */
        fun apply() {
            weather.notifyChange()
        }
    }

    /** The engine's surface: drawn continuously, or a frame at a time where each is asked for. */
    class WallpaperGlView(context: Context) : GlSurfaceView(context) {
        private var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

        val stage = WallpaperStage(renderer.stage)

        fun setRenderMode(mode: Int) {
            renderMode = mode
            if (renderer.isContextCreated) renderer.ticker.isRunning = mode == GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }

        fun requestRender() {
            if (renderer.isContextCreated && !renderer.ticker.isRunning) renderer.ticker.tick(Ticker.FRAME_MS)
        }

        /** The landscape is loaded: the first frame is drawn. */
        fun onPreloadFinished() {
            requestRender()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            setRenderMode(renderMode)
        }
    }

    /** The renderer's stage, with what the wallpaper shows on it. */
    class WallpaperStage(val stage: Stage) {
        val content = Content()

        fun addChild(child: DisplayObject) {
            stage.addChild(child)
        }
    }

    /** The stage's content: the landscape view, once the scene is set up. */
    class Content {
        var landscapeContainer: LandscapeView? = null
    }
}
