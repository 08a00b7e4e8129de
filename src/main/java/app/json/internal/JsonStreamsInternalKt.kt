/*
 * Connects the stream wrappers to a Json instance. Decoding reads straight from the reader's input
 * stream, while encoding builds the whole string first and writes it to the buffered writer, which
 * StreamWriter.release flushes.
 */
package app.json.internal

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

@OptIn(ExperimentalSerializationApi::class)
fun <T> decodeByReader(json: Json, deserializer: DeserializationStrategy<T>, reader: StreamReader): T =
    json.decodeFromStream(deserializer, reader.stream)

fun <T> encodeByWriter(json: Json, writer: StreamWriter, serializer: SerializationStrategy<T>, value: T) =
    writer.writer.write(json.encodeToString(serializer, value))
