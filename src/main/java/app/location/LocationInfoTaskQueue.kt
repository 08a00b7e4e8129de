/*
 * Starts one location-info load task per request, marked unresolved and skipping the database, and
 * holds each in a list until its finish callback removes it.
 */
package app.location

class LocationInfoTaskQueue: LocationInfoFetcher() {
    private val tasks = ArrayList<LocationInfoLoadTask>()

    override fun requestLocationInfo(locationId: String, clientItem: String) {
        val spec = LocationSpec(locationId)
        spec.resolved = false
        spec.name = clientItem + "_w"
        val task = LocationInfoLoadTask(spec)
        task.name = "SimpleLocationInfoDownloader"
        task.skipDb = true
        task.onFinishCallbackFun = { tasks.remove(task) }
        tasks.add(task)
        task.start()
    }
}
