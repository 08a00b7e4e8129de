package app.landscape.download

import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import z9.AppdataPackTask

open class AppdataLandscapeTask(
    val landscape: Landscape,
    fileName: String,
    uiLevel: Int,
) : AppdataPackTask(
    fileName,
    uiLevel,
    AppdataServer.SERVER_URL + "/" + buildPath(landscape.info.id),
    "appdata/" + buildPath(landscape.info.id)
) {

    private fun startOnLandscape() {
        landscape.registerTask(this)
    }

    override fun doStart() {
        super.doStart()
        // Registration with the landscape is posted to the landscape's own thread after the base
        // start.
        landscape.threadController.addTask(::startOnLandscape)
    }

    companion object AppdataPaths {
        private fun buildPath(landscapeId: String): String {
            val shortId = NativeLandscapeIds.findShortId(landscapeId)
            return "landscape/" + shortId
        }
    }
}
