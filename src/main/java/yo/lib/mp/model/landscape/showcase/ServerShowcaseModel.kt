/*
 * Parses a server showcase response into its version stamp, a total group count and the list of
 * groups, and can index those groups by id.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

class ServerShowcaseModel {
    var versionTimestamp: String? = null
    /**
     * Set only by fromJson; calling groupMap on an instance built any other way throws
     * UninitializedPropertyAccessException.
     */
    lateinit var groups: List<ServerGroupModel>
    var totalGroupCount = 0;

    /**
     * Returns a new map on each call. When ids repeat, the later group wins: groups with ids 5, 7,
     * 5 give two entries, and 5 maps to the third group.
     */
    fun groupMap(): MutableMap<Long, ServerGroupModel> {
        val map = HashMap<Long, ServerGroupModel>()
        for (i in groups.indices) {
            val group = groups[i]
            map[group.id] = group
        }
        return map
    }


    companion object {
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val versionTimestamp = JsonHelper.getString(json, "versionTimestamp")
            // Read from its own key, separate from the groups array, so it need not equal
            // groups.size.
            val totalGroupCount = JsonHelper.getIntOrDefault(json, "totalGroupCount", 0)
            val groups = ArrayList<ServerGroupModel>()
            val groupsJson = JsonHelper.getJsonArray(json, "groups")
            if (groupsJson != null) {
                for (jsonValue in groupsJson) {
                    val group = ServerGroupModel.fromJson(jsonValue)
                    groups.add(group)
                }
            }
            val model = ServerShowcaseModel()
            model.versionTimestamp = versionTimestamp
            model.totalGroupCount = totalGroupCount
            model.groups = groups
            return model
        }
    }
}
