/*
 * Loads a Spine skeleton and its atlas for a landscape as an extra step of the app-data landscape
 * task. After the parent's init, the step switches to the landscape's thread and runs a
 * SpineLoadTask on the result path, atlas path and skeleton paths.
 */
package app.landscape.download

import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.ThreadSwitchTask
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

open class SpineAtlasTask(landscape: Landscape, private val atlasPath: String, private val skelPaths: Array<String>, fileName: String, priority: Int) : AppdataLandscapeTask(landscape, fileName, priority) {
    var obj: SpineObject? = null

    override fun doInit() {
        super.doInit()
        add(ThreadSwitchTask(landscape.threadController, object: TaskBuilder {
            override fun build(): Task2 {
                val spineLoadTask = SpineLoadTask(landscape.renderer, landscape.stage, result.path, atlasPath, skelPaths)
                // obj is set only when the load succeeded and was not cancelled, so it stays null
                // on failure and must be checked after the task ends.
                spineLoadTask.onFinishCallbackFun = {
                    val spineLoadTask = it.task as SpineLoadTask
                    if (spineLoadTask.isSuccess && !spineLoadTask.isCancelled) {
                        obj = spineLoadTask.obj
                    }
                }
                return spineLoadTask
            }
        }))
    }

}
