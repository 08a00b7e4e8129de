/*
 * Base task that, when it finishes, records a new landscape in LandscapeInfoCollection if a
 * subclass has set id: it builds a LandscapeInfo for that id with a manifest named landscapeName.
 * The finish hook is installed at construction, and doStart throws if it has been replaced, since
 * a replaced hook would skip this registration.
 */
package yo.lib.mp.model.landscape

import bootstrap.Bootstrap
import geometry.Platform
import rs.core.log
import rs.core.task.ScopedTask
import rs.core.task.Task2
import rs.core.task.TaskEvent

abstract class AcquireNewLandscapeIdTask : ScopedTask(Platform.taskScope()) {
    var landscapeName: String? = null
    var id: String? = null
    private val finishCallback = object: Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val id = this@AcquireNewLandscapeIdTask.id
            if (id != null) {
                updateInfoCollection(id)
            }
        }
    }

    init {
        onFinishCallback = finishCallback
    }

    override fun doStart() {
        if (onFinishCallback != finishCallback) {
            throw IllegalStateException("Do not override the finish callback")
        }
        super.doStart()
    }

    protected fun updateInfoCollection(landscapeId: String) {
        log("added new landscape info for $landscapeId")
        Bootstrap.assertReady()
        val m = LandscapeManifest()
        m.name = landscapeName
        var li = LandscapeInfo(landscapeId)
        li.manifest = m
        // put to info collection
        LandscapeInfoCollection.put(li)
    }
}
