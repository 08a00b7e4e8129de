/*
 * Decodes and encodes JSON directly against Java byte streams through reader and writer adapters.
 * Each adapter is released in a finally block, even when serialization throws.
 */
package app.json

import app.json.internal.StreamReader
import app.json.internal.StreamWriter
import app.json.internal.decodeByReader
import app.json.internal.encodeByWriter
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

public fun <T> Json.decodeFromStream(deserializer: DeserializationStrategy<T>, stream: InputStream): T {
    val input = StreamReader(stream)
    return try {
        // The decoded value is returned from the try, and release runs before the caller receives
        // it.
        decodeByReader(this, deserializer, input)
    } finally {
        input.release()
    }
}

public fun <T> Json.encodeToStream(serializer: SerializationStrategy<T>, value: T, stream: OutputStream) {
    val output = StreamWriter(stream)
    try {
        encodeByWriter(this, output, serializer, value)
    } finally {
        output.release()
    }
}
