/*
 * Exposes a Json instance's serializers module through a public extension property.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

public val Json.serializersModule: SerializersModule
    get() = _serializersModule
