package ui

import app.landscape.download.Landscape
import app.landscape.download.LandscapeController
import app.landscape.download.LandscapeNest
import app.landscape.download.OpenLandscapeTask
import app.window.WindowController
import app.window2.AndroidWindowController
import rs.core.event.EventSignal
import rs.core.task.Task2
import scene.SceneLoader
import window.SelectLocationTask

/**
 * A landscape nest shown on a surface of its own (the live wallpaper's): [host] holds the nest with
 * its landscape controller, [controller] runs the tasks that change what it shows and tells when it
 * is to be drawn again, [model] is its state.
 */
class LandscapeView(nest: LandscapeNest) {
    val host = Host(nest)
    val controller = Controller(nest)
    val model = Model()

    /** The location whose landscape the view shows. */
    private var locationId: String? = null

    fun setLocationId(value: String) {
        locationId = value
    }

    class Host(nest: LandscapeNest) {
        val landscapeController: LandscapeController = AndroidWindowController.NestController(nest, nest.context)
        private var started = false

        init {
            // As a window hands its renderer its controller: the view has no window, only the nest's landscape controller.
            nest.context.engine.controller = object : WindowController(null) {}.also { it.landscapeController = landscapeController }
        }

        val landscape: Landscape
            get() = landscapeController.nest.landscape

        /** Starts the landscape controller on the nest's landscape; later calls do nothing. */
        fun start() {
            if (started) return
            started = true
            landscapeController.start(landscape)
        }
    }

    class Controller(private val nest: LandscapeNest) {
        /** Dispatched with true when the view comes into sight, false when it leaves it. */
        val onVisibilityChange = EventSignal<Boolean>()

        /** Dispatched when what the view shows has changed, so that it is drawn again. */
        val onInvalidate = EventSignal<Any?>()
        val loader = SceneLoader()
        private var listening = false

        fun startListening() {
            if (listening) return
            listening = true
            nest.invalidator.addListener { onInvalidate.dispatch(null) }
            nest.onLandscapeChange.add { _: Any? -> onInvalidate.dispatch(null) }
        }

        /** Starts a task that opens a landscape; propagate tells whether the user opened it. */
        fun startTask(task: Task2, propagate: Boolean) {
            if (task is OpenLandscapeTask) task.propagateFlag = propagate
            if (task is SelectLocationTask) task.propagateFlag = propagate
            task.onFinishSignal.add { _: Any? -> onInvalidate.dispatch(null) }
            task.start()
        }
    }

    class Model {
        /** The view shows a landscape that plays. */
        var isAnimated = false
    }
}
