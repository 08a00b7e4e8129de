package app.download

/**
 * A request whose answer is kept as bytes in [responseBytes] and handed to [responseHandler].
 */
abstract class BinaryTaskBase(url: String) : BaseHttpTask(url) {
    var responseBytes: ByteArray? = null
    var responseHandler: ResponseHandler? = null

    fun interface ResponseHandler {
        fun process(bytes: ByteArray)
    }
}
