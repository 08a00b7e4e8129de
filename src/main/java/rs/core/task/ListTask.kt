package rs.core.task

import geometry.Platform

/**
 * Fills a list off the task's thread, in doRun(); [getList] hands it out.
 */
abstract class ListTask : ScopedTask(Platform.getThreadController()) {
    abstract fun getList(): MutableList<out Any?>
}
