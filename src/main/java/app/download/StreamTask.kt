package app.download

import java.io.InputStream

/**
 * A request whose answer is read from [stream].
 */
abstract class StreamTask(url: String) : BaseHttpTask(url) {
    var stream: InputStream? = null
}
