/*
 * Records which parts of one location changed during a load and which landscape items are new or
 * updated, and dumps them as readable text for logs.
 */
package app.location

import app.location.ServerLocationInfo.LandscapeItem

class LocationDelta(val locationId: String) {
    var includeAll: Boolean = false
    var server: Boolean = false
    var landscape: Boolean = false
    var stationInfo: Boolean = false
    val landscapeItems: MutableList<LandscapeItem> = ArrayList()

    /**
     * Example: id "x" with server set and one item A at version 3 with path p gives "id=x, server,
     * landscapeItems...\nA/version=3/p\n".
     */
    override fun toString(): String {
        var text = "id=$locationId"
        if (includeAll) {
            text += ", all"
        }
        if (server) {
            text += ", server"
        }
        if (landscape) {
            text += ", landscape"
        }
        if (stationInfo) {
            text += ", stationInfo"
        }
        if (landscapeItems.size != 0) {
            text += ", landscapeItems...\n"
            for (item in landscapeItems) {
                val name = item.name
                val version = item.version
                val link = item.path
                text += "$name/version=$version/$link\n"
            }
        }
        return text
    }
}
