package window

import app.landscape.download.LandscapeNest
import app.landscape.download.OpenLandscapeTask
import app.location.LocationController
import geometry.Platform
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import yo.lib.mp.model.YoModel

/**
 * Selects a location on the location controller and then opens, in the nest, the target landscape
 * where one is set, else the location's own.
 */
class SelectLocationTask(
    private val locationController: LocationController,
    private val nest: LandscapeNest,
    val locationId: String
) : CompositeTask() {
    private var targetId: String? = null

    /** As [OpenLandscapeTask.propagateFlag], for the landscape that this task opens. */
    var propagateFlag = false

    init {
        name = "SelectLocationTask, locationId=$locationId"
    }

    fun setTargetId(value: String?) {
        targetId = value
    }

    override fun doInit() {
        val selectTask = NoOpTask()
        add(selectTask)
        selectTask.start()
        Platform.mainThread().post {
            if (isCancelled || isFinished) return@post
            // The callback runs on the GL thread once the controller shows the location.
            locationController.selectLocation(locationId) {
                if (!isCancelled && !isFinished) {
                    val landscapeId = targetId ?: YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
                    val openTask = OpenLandscapeTask(nest, landscapeId)
                    openTask.propagateFlag = propagateFlag
                    add(openTask)
                    selectTask.done()
                }
            }
        }
    }
}
