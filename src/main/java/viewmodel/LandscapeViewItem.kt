/*
 * Describes one organizer item and carries its plain values between screens. toMap lists those
 * values in a fixed key order, and toJsonObject turns each one into a JSON primitive.
 * fromJsonObject turns the primitives back into strings, booleans or ints, and fromMap rebuilds
 * the item from them, filling in defaults for any missing keys. landscapeInfo, title and hasTitle
 * do not travel; title and hasTitle come back through the name setter.
 */
package viewmodel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * One landscape as the organizer lists it: the category it is shown in, the landscape id, and the
 * flags the item views draw (selection, lock, trial, badges). Its plain values travel between
 * screens as a map or as JSON.
 */
class LandscapeViewItem(@JvmField val categoryId: String, @JvmField val landscapeId: String) {
    @JvmField
    var shortId: String? = null
    var name: String? = null
        set(value) {
            // A blank name counts as no title: "" gives title "" and hasTitle false, and null
            // gives null and false.
            field = value
            title = value
            hasTitle = !value.isNullOrEmpty()
        }
    @JvmField
    var thumbnailUrl: String? = null
    @JvmField
    var coverId: String? = null
    @JvmField
    var downloads = 0
    @JvmField
    var isLocal = true
    @JvmField
    var hasNightView = false
    @JvmField
    var hasWater = false
    @JvmField
    var isNew = false
    @JvmField
    var isLocked = false
    @JvmField
    var isTrial = false
    @JvmField
    var isSelected = false
    @JvmField
    var isWide = false
    @JvmField
    var isSelectable = false
    @JvmField
    var isInfoItem = false
    @JvmField
    var isPlaceholder = false
    @JvmField
    var landscapeInfo: LandscapeInfo? = null

    val id: String
        get() = landscapeId

    /** The name as the item shows it, and whether it has one; both follow [name]. */
    @JvmField
    var title: String? = null

    @JvmField
    var hasTitle = false

    /**
     * A linked map keeps this key order, so toJson writes its keys in the same order.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "categoryId" to categoryId,
        "landscapeId" to landscapeId,
        "shortId" to shortId,
        "name" to name,
        "thumbnailUrl" to thumbnailUrl,
        "coverId" to coverId,
        "downloads" to downloads,
        "isLocal" to isLocal,
        "hasNightView" to hasNightView,
        "hasWater" to hasWater,
        "isNew" to isNew,
        "isLocked" to isLocked,
        "isTrial" to isTrial,
        "isSelected" to isSelected,
        "isWide" to isWide,
        "isSelectable" to isSelectable,
        "isInfoItem" to isInfoItem,
        "isPlaceholder" to isPlaceholder,
    )

    /**
     * Boolean is checked before Number. A null value goes through the String? branch and becomes
     * JSON null.
     */
    fun toJsonObject(): JsonObject = JsonObject(toMap().mapValues { (_, v) ->
        when (v) {
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v as String?)
        }
    })

    fun toJson(): String = toJsonObject().toString()

    override fun toString(): String = "LandscapeViewItem(category=$categoryId, landscapeId=$landscapeId, selected=$isSelected)"

    companion object {
        @JvmStatic
        fun fromMap(map: Map<String, Any?>?): LandscapeViewItem {
            // A null map throws IllegalStateException with this message.
            checkNotNull(map) { "item map missing" }
            // Both ids must be present as strings, or the cast throws.
            val item = LandscapeViewItem(map["categoryId"] as String, map["landscapeId"] as String)
            item.shortId = map["shortId"] as String?
            item.name = map["name"] as String?
            item.thumbnailUrl = map["thumbnailUrl"] as String?
            item.coverId = map["coverId"] as String?
            item.downloads = (map["downloads"] as Number?)?.toInt() ?: 0
            // A missing or null key gives the default, which is true only for isLocal.
            fun flag(key: String, default: Boolean = false) = map[key] as Boolean? ?: default
            item.isLocal = flag("isLocal", true)
            item.hasNightView = flag("hasNightView")
            item.hasWater = flag("hasWater")
            item.isNew = flag("isNew")
            item.isLocked = flag("isLocked")
            item.isTrial = flag("isTrial")
            item.isSelected = flag("isSelected")
            item.isWide = flag("isWide")
            item.isSelectable = flag("isSelectable")
            item.isInfoItem = flag("isInfoItem")
            item.isPlaceholder = flag("isPlaceholder")
            return item
        }

        @JvmStatic
        fun fromJsonObject(json: JsonObject): LandscapeViewItem = fromMap(json.mapValues { (_, v) ->
            val p = v.jsonPrimitive
            // A string keeps its text. Other primitives try boolean, then int, and otherwise
            // become null. So JSON null, 1.5, or a number beyond Int range all give null, and
            // downloads falls back to 0.
            if (p.isString) p.content else p.booleanOrNull ?: p.intOrNull
        })

        @JvmStatic
        fun fromJson(text: String): LandscapeViewItem = fromJsonObject(Json.parseToJsonElement(text).jsonObject)
    }
}
