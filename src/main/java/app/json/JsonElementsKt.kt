package app.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Throws IllegalArgumentException when the element is not an object. */
fun JsonElement.toJsonObject(): JsonObject = jsonObject
