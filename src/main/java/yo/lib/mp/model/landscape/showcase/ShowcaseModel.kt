package yo.lib.mp.model.landscape.showcase

import app.db.LandscapeGroup
import app.db.Landscape_showcase
import app.json.upload.JsonHelper
import app.time.TimeUtils

/**
 * The landscape showcase: the server's groups of landscapes, with what this device keeps for
 * each group (new, notified). Loaded once it was read from the database or downloaded.
 */
class ShowcaseModel {
    var id = 1L
    var timestamp = 0L
    var groupCount = 0
    var versionCheckTimestamp = 0L
    var serverJsonString: String? = null
        private set
    var serverModel = ServerShowcaseModel().apply { groups = emptyList() }
        private set
    var groups: List<GroupModel> = emptyList()
        private set
    var isLoaded = false
        private set

    /** The server's version has not been checked for a day. */
    val isVersionCheckTimedOut: Boolean
        get() = TimeUtils.now() - versionCheckTimestamp > VERSION_CHECK_INTERVAL_MS

    /** Restores the model from its database rows. */
    fun read(entity: Landscape_showcase, groupEntities: List<LandscapeGroup>) {
        val json = entity.server_json
        serverModel = ServerShowcaseModel.fromJson(JsonHelper.parseElement(checkNotNull(json)))
        serverJsonString = json
        id = entity.id
        timestamp = TimeUtils.parseTimestamp(entity.timestamp)
        versionCheckTimestamp = entity.version_check_timestamp
        groups = serverModel.groups.map { server ->
            val group = GroupModel()
            val row = groupEntities.firstOrNull { it.groupId == server.id }
            if (row != null) group.read(server, row) else {
                group.serverModel = server
                group.groupId = server.id
            }
            group
        }
        groupCount = groups.size
        isLoaded = true
    }

    /**
     * Takes a downloaded showcase. Groups already known keep what this device stored for them;
     * groups seen for the first time are new, once a showcase was loaded before.
     */
    fun updateWithServerJson(json: String, serverShowcase: ServerShowcaseModel) {
        val wasLoaded = isLoaded
        val old = groups.associateBy { it.groupId }
        groups = serverShowcase.groups.map { server ->
            val group = GroupModel()
            group.serverModel = server
            group.groupId = server.id
            val known = old[server.id]
            if (known != null) {
                group.localModel = known.localModel
            } else if (wasLoaded) {
                group.localModel.isNew = true
                group.localModel.isNotified = false
                group.localModel.timestamp = TimeUtils.now()
            }
            group
        }
        serverModel = serverShowcase
        serverJsonString = json
        groupCount = groups.size
        timestamp = TimeUtils.now()
        isLoaded = true
    }

    companion object {
        const val VERSION_CHECK_INTERVAL_MS = 24 * 3600 * 1000L
    }
}
