/*
 * Casts a kotlinx decoder or encoder to its JSON form and otherwise throws IllegalStateException
 * naming the actual class. Also exposes a Json instance's serializers module under an internal
 * name.
 */
package app.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

/** Throws unless the decoder reads JSON. */
fun Decoder.verifyJsonDecoder(): JsonDecoder =
    this as? JsonDecoder ?: throw IllegalStateException("This serializer can be used only with Json format, not ${this::class}")

/** Throws unless the encoder writes JSON. */
fun Encoder.verifyJsonEncoder(): JsonEncoder =
    this as? JsonEncoder ?: throw IllegalStateException("This serializer can be used only with Json format, not ${this::class}")

/**
 * Internal alias of the public property.
 */
internal val Json._serializersModule: SerializersModule
    get() = serializersModule
