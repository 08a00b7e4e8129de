/*
 * Tracks background saves of the weather cache, options and locations by adding each started save
 * task to one watcher composite. A Delta records which kinds started in the current batch. When
 * the watcher finishes, onSaveFinish gets that Delta and the record is reset. start() must run
 * before any save is observed, and whenVacant defers a callback until all tracked saves are done.
 */
package yo.lib.mp.model

import app.forecast.TaskFactory
import geometry.Platform
import rs.core.event.EventQueue
import rs.core.event.EventSignal
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

class YoModelSaveWatcher {
    /**
     * Null between batches; requestDelta creates it on the first save start of a batch.
     */
    var delta: Delta? = null
        private set
    val onSaveFinish = EventSignal<Delta>()
    /**
     * Fires once for each options save task that finishes.
     */
    val onOptionsSaveFinish = EventQueue()
    private val watcherTask: CompositeTask

    init {
        val task = CompositeTask()
        task.isWatcher = true
        task.onFinishSignal.listen {
            // Throws if the watcher finishes while no delta exists; each add is preceded by
            // requestDelta, which creates one.
            val delta = delta ?: throw IllegalStateException("Required value was null.")
            onSaveFinish.dispatch(delta)
            this.delta = null
        }
        watcherTask = task
    }

    private fun requestDelta(): Delta {
        // Returns the current delta, creating and storing one if none exists.
        return delta ?: Delta().also { delta = it }
    }

    fun start() {
        // Each hook marks its kind in the delta before adding the task, so the finish handler sees
        // every started kind.
        TaskFactory.getInstance().onStart.listen { e ->
            requestDelta().weatherCache = true
            watcherTask.add(e.task)
        }
        val model = YoModel
        model.options.onSaveStarted.listen { e: TaskEvent ->
            requestDelta().options = true
            watcherTask.add(e.task)
            e.task.onFinishSignal.addOnce { onOptionsSaveFinish.dispatch() }
        }
        model.locationManager.settings.taskQueue.onStartSignal.listen { e: TaskEvent ->
            requestDelta().locations = true
            watcherTask.add(e.task)
        }
    }

    fun whenVacant(onFinish: () -> Unit) {
        // The check itself is posted, so it sees the state after already-queued work. The callback
        // is also posted rather than run inline, and addOnce makes it fire for only one finish.
        Platform.getScheduler().post {
            log("YoModelSaveWatcher.isFinished()=" + watcherTask.isFinished)
            if (watcherTask.isFinished) {
                Platform.getScheduler().post(onFinish)
            } else {
                watcherTask.onFinishSignal.addOnce {
                    log("YoModelSaveWatcher.onFinishSignal()")
                    Platform.getScheduler().post(onFinish)
                }
            }
        }
    }

    /**
     * Which save kinds ran in one batch; toString with options and weatherCache set gives
     * "options, weatherCache", and an empty string when none are set.
     */
    class Delta {
        @JvmField
        var options: Boolean = false
        @JvmField
        var locations: Boolean = false

        @JvmField
        var weatherCache: Boolean = false
        override fun toString(): String {
            val items = ArrayList<String>()
            if (options) {
                items.add("options")
            }
            if (locations) {
                items.add("locations")
            }
            if (weatherCache) {
                items.add("weatherCache")
            }
            return items.joinToString(", ")
        }
    }
}
