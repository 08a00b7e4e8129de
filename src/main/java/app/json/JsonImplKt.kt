package app.json

import app.json.internal.SerializersModule

/** A Json with the settings of [from] and the serializers of [module]. */
fun JsonImpl(from: Json, module: SerializersModule): Json =
    kotlinx.serialization.json.Json(from) { serializersModule = module }
