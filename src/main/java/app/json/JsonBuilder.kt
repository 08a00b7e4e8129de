package app.json

import app.json.internal.SerializersModule

/**
 * Settings of a Json being built from [from]; only the serializers module can be changed.
 */
class JsonBuilder(private val from: Json) {
    var serializersModule: SerializersModule = from.serializersModule

    fun build(): Json = from
}
