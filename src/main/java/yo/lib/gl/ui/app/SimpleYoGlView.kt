/*
 * Drives the startup and per-frame upkeep of a GL view. When the surface is created it builds a
 * composite preload task, lets the subclass add work to it and starts it. On success it marks the
 * view as preloaded, builds a button HUD if an atlas task was set, lays it out and then relays
 * stage resizes to the layout. Each frame it stores renderer statistics and, when a monitor
 * TextView is set, posts formatted text to the main thread. Disposal cancels a running preload and
 * removes the resize listener.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView

import rs.lib.mp.gl.ui.UiTheme as AlertButton
import rs.lib.mp.gl.ui.UiTheme as EventBox
import rs.lib.mp.gl.ui.RsButton

import atlas.UiAtlasTask

import dpi.UiAtlasHolder

import files.FileLocation

import geometry.Platform

import layout.FlowLayout

import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.WeatherNotice
import rs.lib.mp.ui.LayoutContainer as FlowContainer

import scheme.UiSchemeController

import yo.lib.gl.BaseGlView

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : BaseGlView(activity) {
    /**
     * Set to true only by a successful preload, and it is what tells doDispose that onResize was
     * registered.
     */
    protected var isGlPreloaded = false
    /**
     * Kept so doDispose can cancel the preload if the view is disposed while it is still running.
     */
    private var glPreloadTask: CompositeTask? = null
    protected var monitorTextView: TextView? = null
    protected var uiAtlasTask: WeatherNotice? = null
    /**
     * Assigned only in doCreateHud, which runs only after a successful preload while uiAtlasTask
     * is non-null; reading it earlier throws.
     */
    private lateinit var buttonContainer: FlowContainer
    /**
     * Receives a character copy of each monitor text in onDrawFrame.
     */
    protected val charArray = CharArray(128)
    protected var lastDrawCount = 0
    protected var lastFps = 0
    protected var lastTotalQuadCount = 0
    /**
     * Added to the stage resize signal only after a successful preload, so each resize lays the
     * HUD out again.
     */
    private val onResize: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            layout()
        }
    }

    /**
     * On TestButton A action
     */
    protected open fun doAAction() {
    }

    /**
     * The gap scales with the UI manager scale, so a scale of 2 gives a 16-unit gap between
     * buttons.
     */
    private fun doCreateButtonContainer(): FlowContainer {
        val uiTheme = stage.getUiManager()
        val props = FlowLayout()
        props.setGap(uiTheme.getScale() * 8)
        val container = FlowContainer(props)
        doFillButtons(container)
        return container
    }

    /**
     * Hook for filling the button container, empty
     */
    private fun doFillButtons(container: FlowContainer) {}

    /**
     * Returns theme to be installed
     *
     * @return the theme for the stage's UI manager
     */
    protected open fun doCreateTheme(): AlertButton {
        return EventBox(stage.getUiManager())
    }

    /**
     * On TestButton B action
     */
    protected open fun doBAction() {
    }

    /**
     * Cancels a running GL preload and stops listening to stage resizes.
     */
    override fun doDispose() {
        // The property is copied to a local so the null check allows a smart cast.
        val glPreloadTask = glPreloadTask
        if (glPreloadTask != null) {
            if (glPreloadTask.isRunning) {
                glPreloadTask.cancel()
            }
        }
        // onResize is added only on preload success, so removal is skipped otherwise.
        if (isGlPreloaded) {
            stage.resizeSignal.remove(onResize)
        }
        super.doDispose()
    }

    /**
     * Formats debug monitor of the simple standard view
     */
    protected open fun doFormatMonitor(): StringBuilder {
        val s = StringBuilder()
        s.setLength(0)
        s.append("FPS: " + lastFps + "  Draw count: " + lastDrawCount).append("\n")
        // Used heap in MiB is total minus free; for example 64 minus 16.5 gives 47.5, and
        // floor(4750)/100 shows 47.5.
        val da = (Runtime.getRuntime().totalMemory() / (1024.0 * 1024)
                ) - (Runtime.getRuntime().freeMemory() / (1024.0 * 1024))
        val na = Runtime.getRuntime().maxMemory() / (1024.0 * 1024)
        s.append("Memory: ").append(Math.floor(da * 100) / 100.0f)
            .append("/").append(Math.floor(na * 100) / 100).append(" MB")
        return s
    }

    /**
     * Called on GL surface creation
     */
    override fun doGlSurfaceCreated() {
        // The task is stored before starting so that disposal can reach it, and the frame callback
        // is registered before any preload work runs.
        val task: CompositeTask = CompositeTask().also { glPreloadTask = it }
        renderer.frameSignal.addCallback {
            onDrawFrame()
        }
        task.name = "glPreload"
        task.setOnFinishCallbackFun { onGlPreloadFinish(it) }
        // The subclass must add its subtasks here, because the task starts right after this call.
        doGlSurfaceCreated(task)
        task.start()
    }

    /**
     * Called on GL surface creation, before the preload task is started
     */
    protected abstract fun doGlSurfaceCreated(task: CompositeTask)

    /**
     * Standard implementation puts the button container to the top right corner of the stage
     */
    protected open fun doLayout() {
        // Without an atlas task no HUD was built and buttonContainer is unset, so layout stops
        // here.
        if (uiAtlasTask == null) return
        val padding = 8 * stage.getUiManager().getScale()
        buttonContainer.validate()
        val containerWidth = buttonContainer.getWidth()
        // Right-aligns the container: with a viewport of 1080, a scale of 2 (padding 16) and a
        // container width of 200, x is 864 and y is 16.
        buttonContainer.setX(stage.getViewportWidth() - containerWidth - padding)
        buttonContainer.setY(padding)
    }

    /**
     * Called on OpenGL loop. Empty by default
     */
    protected open fun doDrawFrame() {
    }

    /**
     * Called when the GL preload has succeeded
     */
    protected open fun doGlPreloadFinish() {
    }

    /**
     * Button clicks reach doAAction and doBAction only through the listeners below, which post
     * them to the main thread.
     */
    protected fun fillABButtons(buttonContainer: FlowContainer) {
        var button = RsButton()
        button.init()
        button.clickSignal.add(onAAction)
        button.setLabel("A")
        buttonContainer.addChild(button)
        button = RsButton()
        button.init()
        button.clickSignal.add(onBAction)
        button.setLabel("B")
        buttonContainer.addChild(button)
    }

    /**
     * Builds the full monitor message, including texture memory
     */
    protected fun fullFormatMonitor(): StringBuilder {
        val s = StringBuilder()
        s.setLength(0)
        s.append("FPS: ").append(lastFps).append("\n").append("Draw count: ")
            .append(lastDrawCount).append("\n").append("Quad count: ")
            .append(lastTotalQuadCount).append("\n")
        val da = (Runtime.getRuntime().totalMemory() / (1024.0 * 1024)
                ) - (Runtime.getRuntime().freeMemory() / (1024.0 * 1024))
        val na = Runtime.getRuntime().maxMemory() / (1024.0 * 1024)
        // The Total line floors texture MiB plus the floored heap MiB, so 30 and 64.7 give
        // floor(30 + 64) = 94.0.
        s.append("Memory: ").append(
            Math.floor(da * 100) / 100.0f
        ).append("/").append(Math.floor(na * 100) / 100).append(" MB").append("\n")
            .append("\n").append("App Texture Manager: ")
            .append((renderer.getTextureMemoryMb()).toString()).append(" MB")
            .append("\n").append("Total: ").append(
                Math.floor(
                    renderer.getTextureMemoryMb().toDouble() + Math.floor(
                        (Runtime.getRuntime().totalMemory() / (1024.0 * 1024))
                    )
                ) * 100 / 100.0f
            )
            .append(" MB")
        return s
    }

    private fun layout() {
        doLayout()
    }

    /**
     * Called for each frame drawn by the renderer
     */
    private fun onDrawFrame() {
        doDrawFrame()
        lastFps = renderer.getFps()
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getTotalQuadCount()
        // Without a monitor view the stats are still recorded, but no text is built or posted.
        if (monitorTextView == null) return
        // The TextView is updated on the main thread, because Android views must only be changed
        // from the UI thread.
        Platform.getMainThread().post {
            val text = doFormatMonitor()
            val len = text.length
            text.getChars(0, len, charArray, 0)
            val message = text.toString()
            // Checked again because the field can change before the posted block runs.
            if (monitorTextView != null) {
                monitorTextView!!.setText(message)
            }
        }
    }

    /**
     * Called on GL preload success or failure
     * @param event [TaskEvent]
     */
    private fun onGlPreloadFinish(event: TaskEvent) {
        val task = event.task
        // On failure nothing is set up: no HUD, no layout and no resize listener.
        if (!task.isSuccess) {
            return
        }
        isGlPreloaded = true
        // The HUD needs the UI atlas, so it is created only when an atlas task was set.
        if (uiAtlasTask != null) {
            stage.getUiManager().setColorScheme(UiSchemeController.instance.getScheme())
            val hud = doCreateHud()
            stage.addChild(hud)
        }
        doGlPreloadFinish()
        layout()
        // Resize listening begins only after the first layout has positioned the HUD.
        stage.resizeSignal.add(onResize)
    }

    private fun doCreateHud(): Container {
        buttonContainer = doCreateButtonContainer()
        return buttonContainer
    }

    /**
     * Click handling is posted to the main thread so that subclass actions do not run within the
     * click dispatch.
     */
    private val onAAction: EventListener<RsButton> = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Platform.getMainThread().post { doAAction() }
        }
    }
    private val onBAction: EventListener<RsButton> = object : EventListener<RsButton> {
        override fun onEvent(value: RsButton) {
            Platform.getMainThread().post { doBAction() }
        }
    }

    protected fun preloadXxhdpiUiAtlasTask(): UiAtlasTask {
        val uiAtlasTask: UiAtlasTask = UiAtlasTask(
            renderer,
            FileLocation("xxhdpi/ui.png"), FileLocation("xxhdpi/ui.bin")
        ).also {
            uiAtlasTask = it
        }
        uiAtlasTask.quality = 4
        // Once the atlas task finishes, its atlas is published to the shared holder and the theme
        // from doCreateTheme is installed.
        uiAtlasTask.setOnFinishCallbackFun { event ->
            UiAtlasHolder.Companion.getInstance().setUiAtlas(uiAtlasTask.getAtlas())
            stage.getUiManager().setTheme(doCreateTheme())
        }
        return uiAtlasTask
    }


}
