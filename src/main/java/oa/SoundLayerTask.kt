package oa

import audio.SoundLoop
import audio.SoundPool2
import rs.core.file.FileHandle
import rs.core.task.CompositeTask
import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask

/**
 * Loads the loops of a sound layer from the folder [dir] into [pool], on the pool's thread. A loop that fails to load does
 * not fail the task: it is left out of [sounds].
 */
open class SoundLayerTask(val pool: SoundPool2, val dir: FileHandle, private val loops: Array<SoundLoop>) :
    CompositeTask() {

    init {
        // A pool's sounds make their load tasks on the pool's thread.
        add(ThreadSwitchTask(pool.dispatcher, object : TaskBuilder {
            override fun build() = CompositeTask().also { for (loop in loops) it.add(loop.loadTask, true) }
        }))
    }

    /** The loops that loaded. */
    fun sounds(): List<SoundLoop> = loops.filter { it.loadTask.isFinished && it.loadTask.isSuccess }
}
