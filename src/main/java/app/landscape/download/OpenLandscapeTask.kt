/*
 * Opens a landscape by id: doInit makes a load task through LandscapeFactory and adds it as a
 * child with a finish callback. When the child finishes, a missing task is reported and a
 * cancelled one is dropped. Any other outcome puts its landscape into the nest, sets the context's
 * open flag and tells the engine's landscape controller. Ids containing '#' are rejected at
 * construction.
 */
package app.landscape.download

import app.reporting.Crashlytics as ErrorReporter
import rs.core.task.CompositeTask
import rs.core.task.Task2

class OpenLandscapeTask(private val landscapeNest: LandscapeNest, landscapeId: String) :
    CompositeTask() {
    @JvmField
    var propagateFlag = false
    val landscapeId: String
    private var loadTask: LandscapeTask? = null
    private val finishListener = Task2.FinishCallback { e ->
        var landscapeLoadTask = loadTask

        if (landscapeLoadTask == null) {
            ErrorReporter.setString("landscapeId", landscapeId)
            ErrorReporter.logException(IllegalStateException("landscapeLoadTask is null"))
            return@FinishCallback
        }
        // Only cancellation stops the hand-off. A finished task that did not succeed still has its
        // landscape set, but it leaves openFlag false.
        if (landscapeLoadTask!!.isCancelled) {
            loadTask = null
            return@FinishCallback
        }
        var context = landscapeNest.context
        // openFlag is true only when propagateFlag is set and the load succeeded.
        context.openFlag = propagateFlag && landscapeLoadTask!!.isSuccess
        val landscape = landscapeLoadTask!!.landscape

        landscapeNest.setLandscape(landscape)
        loadTask = null
        context.engine.getController().getLandscapeController().onLandscapeChanged()
    }

    init {
        // The id is recorded for error reporting before the exception, so the report carries the
        // rejected id.
        if (landscapeId.contains("#")) {
            ErrorReporter.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        this.landscapeId = landscapeId
        name = "OpenLandscapeTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        loadTask = LandscapeFactory.create(this.landscapeNest.context, landscapeId)
        val loadTask = loadTask
        loadTask!!.onFinishCallback = finishListener
        add(loadTask)
    }
}
