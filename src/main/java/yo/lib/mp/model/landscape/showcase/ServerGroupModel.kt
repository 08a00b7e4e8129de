/*
 * Parses one group description from server JSON, including its landscapes, into a plain mutable
 * model.
 */
package yo.lib.mp.model.landscape.showcase

import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonElement

class ServerGroupModel {
    var id = 0L
    var isPremium = false
    @JvmField
    var name = ""
    @JvmField
    var landscapes: List<ShowcaseLandscapeModel> = emptyList();

    companion object {
        fun fromJson(json: JsonElement): ServerGroupModel {
            // A missing id becomes -1, unlike the field's default of 0.
            val id = JsonHelper.getLongOrDefault(json, "id", -1L)
            val isPremium = JsonHelper.getBoolean(json, "isPremium", false)
            val name = JsonHelper.getStringOrDefault(json, "name", "")
            // An absent landscapes array gives an empty list; otherwise each element is parsed by
            // ShowcaseLandscapeModel.fromJson and kept in array order.
            val landscapesJson = JsonHelper.getJsonArray(json, "landscapes")
            val landscapes = ArrayList<ShowcaseLandscapeModel>()
            if (landscapesJson != null) {
                for (jsonValue in landscapesJson) {
                    val landscape = ShowcaseLandscapeModel.fromJson(jsonValue)
                    landscapes.add(landscape)
                }
            }
            val model = ServerGroupModel()
            model.id = id
            model.isPremium = isPremium
            model.name = name
            model.landscapes = landscapes
            return model
        }


    }

}
