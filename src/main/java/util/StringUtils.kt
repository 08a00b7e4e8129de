package util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

object StringUtils {
    /** Reads a JSON array text into its elements. */
    @JvmStatic
    fun encode(text: String): JsonArray = Json.parseToJsonElement(text).jsonArray
}
