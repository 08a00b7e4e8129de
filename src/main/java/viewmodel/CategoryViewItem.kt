package viewmodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One row of the landscape organizer: a category with its landscapes and the flags its header
 * draws. layoutType 0 lays the items out as a two-row grid, 1 as a single row.
 */
class CategoryViewItem(@JvmField val id: String, @JvmField var name: String) {
    @JvmField
    var items: List<LandscapeViewItem> = emptyList()
    @JvmField
    var isNew = false
    @JvmField
    var ageMs = 0L
    @JvmField
    var isShowcase = false
    @JvmField
    var isPremium = false
    @JvmField
    var isHighlighted = false
    @JvmField
    var isEditable = false
    @JvmField
    var showLink = false
    @JvmField
    var hasMore = false
    @JvmField
    var isLoading = false
    @JvmField
    var isUpdating = false
    @JvmField
    var isThumbnailEnabled = true
    @JvmField
    var layoutType = 1

    /** Categories are told apart by their id. */
    val key: String
        get() = id

    val categoryId: String
        get() = id

    /** The same id always gives the same stable id, and different ids different ones. */
    fun getStableId(): Long = synchronized(stableIds) { stableIds.getOrPut(id) { stableIds.size.toLong() + 1 } }

    fun toJson(): String = JsonObject(
        mapOf(
            "id" to JsonPrimitive(id),
            "name" to JsonPrimitive(name),
            "isNew" to JsonPrimitive(isNew),
            "isEditable" to JsonPrimitive(isEditable),
            "isPremium" to JsonPrimitive(isPremium),
            "layoutType" to JsonPrimitive(layoutType),
            "items" to JsonArray(items.map { it.toJsonObject() }),
        )
    ).toString()

    override fun toString(): String = "CategoryViewItem(id=$id, items=${items.size})"

    companion object {
        private val stableIds = HashMap<String, Long>()

        /** A text that holds no category object (such as "[]") gives an empty category. */
        @JvmStatic
        fun fromJson(text: String): CategoryViewItem {
            val json = Json.parseToJsonElement(text) as? JsonObject ?: return CategoryViewItem("", "")
            val item = CategoryViewItem(json["id"]!!.jsonPrimitive.content, json["name"]!!.jsonPrimitive.content)
            item.isNew = json["isNew"]?.jsonPrimitive?.boolean ?: false
            item.isEditable = json["isEditable"]?.jsonPrimitive?.boolean ?: false
            item.isPremium = json["isPremium"]?.jsonPrimitive?.boolean ?: false
            item.layoutType = json["layoutType"]?.jsonPrimitive?.int ?: 1
            item.items = json["items"]?.jsonArray?.map { LandscapeViewItem.fromJsonObject(it.jsonObject) } ?: emptyList()
            return item
        }
    }
}
