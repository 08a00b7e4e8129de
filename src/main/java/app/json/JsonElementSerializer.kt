package app.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * The library's serializer of any JSON element.
 */
object JsonElementSerializer : KSerializer<JsonElement> by JsonElement.serializer()
