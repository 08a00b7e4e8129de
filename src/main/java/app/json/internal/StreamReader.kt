package app.json.internal

import java.io.InputStream

/**
 * Reads the JSON text of a stream that the caller owns, and closes.
 */
class StreamReader(val stream: InputStream) {
    /** The stream stays open: its owner closes it. */
    fun release() {}
}
