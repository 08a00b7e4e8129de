/*
 * Runs two downloads in a row inside one composite task: first the authorize request, then, added
 * from its callback, the capabilities request carrying the bearer token. result is set as soon as
 * the token is parsed, with no capabilities yet. It gains the capabilities when the second
 * download parses.
 */
package yo.lib.mp.model.radar

import app.json.upload.JsonDownloadTask
import geometry.Platform
import rs.core.RsError
import rs.core.task.CompositeTask

/**
 * Signs in to the radar server, then asks it, with the token, what radar images it has.
 */
class CapabilitiesLoadTask(private val baseUrl: String, private val user: String, private val password: String) : CompositeTask() {
    var result: CapabilitiesLoadTaskResult? = null
        private set

    override fun doInit() {
        val task = JsonDownloadTask(RadarServer.buildAuthUrl(baseUrl, user, password))
        task.setOnFinishCallbackFun { onAuthFinish(task) }
        add(task)
    }

    private fun onAuthFinish(task: JsonDownloadTask) {
        // A failed sign-in adds no second download. Only a successful answer that carries no token
        // is reported here as an error.
        if (!task.isSuccess) return
        val auth = task.json?.let { AuthenticationData.parseJson(it) }
        if (auth == null) {
            errorFinish(RsError("error", "Radar authorization failed"))
            return
        }
        auth.timestamp = Platform.currentTimeMillis()
        val header = "Bearer ${auth.accessToken}"
        auth.authHeaderValue = header
        // This is set before the second download starts, so the token stays in result even if the
        // capabilities step fails.
        result = CapabilitiesLoadTaskResult(auth, null)
        val capabilitiesTask = JsonDownloadTask(RadarServer.buildCapabilitiesUrl(baseUrl))
        capabilitiesTask.setHeaders(mapOf(RadarServer.authorizationHeader to header))
        capabilitiesTask.setOnFinishCallbackFun { onCapabilitiesFinish(capabilitiesTask) }
        add(capabilitiesTask)
    }

    private fun onCapabilitiesFinish(task: JsonDownloadTask) {
        if (!task.isSuccess) return
        val capabilities = task.json?.let { Capabilities.parseJson(it) }
        if (capabilities == null) {
            errorFinish(RsError("error", "Radar capabilities load failed"))
            return
        }
        capabilities.timestamp = Platform.currentTimeMillis()
        result?.capabilities = capabilities
    }
}
