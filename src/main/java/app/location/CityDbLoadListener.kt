/*
 * Forwards a city database load's finish event to the owning task's onCityDbLoadFinish.
 */
package app.location

import rs.core.task.TaskEvent

internal class CityDbLoadListener(private val host: LocationInfoLoadTask) :
    (TaskEvent) -> Unit {
    override fun invoke(value: TaskEvent) {
        host.onCityDbLoadFinish(value)
    }
}
