package app.json.internal

import java.io.OutputStream

/**
 * Writes JSON text to a stream that the caller owns; release sends what is buffered.
 */
class StreamWriter(stream: OutputStream) {
    val writer = stream.bufferedWriter()

    fun release() = writer.flush()
}
