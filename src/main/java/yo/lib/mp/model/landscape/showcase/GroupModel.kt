/*
 * Holds one showcase group: its id, the locally kept flags parsed from a database row, and the
 * server description the caller supplies.
 */
package yo.lib.mp.model.landscape.showcase

import app.db.LandscapeGroup
import app.json.upload.JsonHelper
import bootstrap.Bootstrap

class GroupModel {
    /**
     * Uninitialized until read runs, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverModel: ServerGroupModel
    var groupId = 0L
    var localModel: LocalGroupModel = LocalGroupModel()

    fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
        Bootstrap.assertUiThread()
        localModel = LocalGroupModel.fromJson(JsonHelper.parseElement(entity.localJson))
        groupId = entity.groupId
        this.serverModel = serverModel
    }
}
