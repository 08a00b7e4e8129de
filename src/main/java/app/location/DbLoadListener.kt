/*
 * Forwards a location database load's finish event to the owning task's onDbLoadFinish.
 */
package app.location

import rs.core.task.TaskEvent

internal class DbLoadListener(private val host: LocationInfoLoadTask) :
    (TaskEvent) -> Unit {
    override fun invoke(value: TaskEvent) {
        host.onDbLoadFinish(value)
    }
}
