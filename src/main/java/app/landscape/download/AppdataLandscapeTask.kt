package app.landscape.download

import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import z9.AppdataPackTask
import java.io.File

open class AppdataLandscapeTask(
    val landscape: Landscape,
    val fileName: String,
    uiLevel: Int,
) : AppdataPackTask(
    fileName,
    uiLevel,
    AppdataServer.SERVER_URL + "/" + buildPath(landscape.info.id),
    "appdata/" + buildPath(landscape.info.id)
) {

    private var fileNames: List<String> = emptyList()
    private var forceReload = false

    /** The folder the pack is unpacked into. */
    val directory get() = result

    /** The files the unpacked pack must hold; a pack that lacks one is got again. */
    fun setFileNames(names: List<String>) {
        fileNames = names
    }

    /** Gets the pack again even when it is already unpacked. */
    fun setForceReload(value: Boolean) {
        forceReload = value
    }

    override fun doInit() {
        val dir = File(result.path)
        if (forceReload || fileNames.any { !File(dir, it).isFile }) dir.deleteRecursively()
        super.doInit()
    }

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
