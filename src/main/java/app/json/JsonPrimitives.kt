package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Casts of a parsed element; each throws IllegalArgumentException when the element is of another
 * kind.
 */
object JsonPrimitives {
    fun asJsonObject(element: JsonElement): JsonObject = element.jsonObject

    fun asJsonArray(element: JsonElement): JsonArray = element.jsonArray

    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject
}
