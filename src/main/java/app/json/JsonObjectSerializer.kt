/*
 * Serializes JsonObject values as a map from String keys to JSON elements. Both directions first
 * run the JSON encoder or decoder check, then delegate to a map serializer built from
 * String.serializer() and JsonElementSerializer. Decoding wraps the resulting map into a
 * JsonObject. The nested descriptor forwards every property to that map serializer's descriptor
 * and differs only in its serial name.
 */
package app.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

public object JsonObjectSerializer : KSerializer<JsonObject> {

    override val descriptor: SerialDescriptor = JsonObjectDescriptor

    override fun deserialize(decoder: Decoder): JsonObject {
        decoder.verifyJsonDecoder()
        // A new map serializer is built on each call; the decoded Map is wrapped as-is, so keys
        // keep the order the map deserializer produced.
        return JsonObject(MapSerializer(String.serializer(), JsonElementSerializer).deserialize(decoder))
    }

    override fun serialize(encoder: Encoder, value: JsonObject) {
        encoder.verifyJsonEncoder()
        MapSerializer(String.serializer(), JsonElementSerializer).serialize(encoder, value)
    }

    @OptIn(kotlinx.serialization.SealedSerializationApi::class)
    private object JsonObjectDescriptor : SerialDescriptor {
        /**
         * A distinct serial name separates this descriptor from a plain map descriptor, while
         * kind, elements and annotations stay those of the map.
         */
        override val serialName: String = "kotlinx.serialization.json.JsonObject"

        /**
         * Every override below reads from this descriptor, so the element layout matches
         * Map<String, JsonElement>.
         */
        private val delegate = MapSerializer(String.serializer(), JsonElementSerializer).descriptor

        override val isNullable: Boolean
            get() = delegate.isNullable

        override fun getElementIndex(name: String): Int {
            return delegate.getElementIndex(name)
        }

        override val kind: SerialKind
            get() = delegate.kind

        override val elementsCount: Int
            get() = delegate.elementsCount

        override fun getElementName(index: Int): String {
            return delegate.getElementName(index)
        }

        override fun getElementAnnotations(index: Int): List<Annotation> {
            return delegate.getElementAnnotations(index)
        }

        override val annotations: List<Annotation>
            get() = delegate.annotations

        override fun getElementDescriptor(index: Int): SerialDescriptor {
            return delegate.getElementDescriptor(index)
        }

        override val isInline: Boolean
            get() = delegate.isInline

        override fun isElementOptional(index: Int): Boolean {
            return delegate.isElementOptional(index)
        }
    }
}
