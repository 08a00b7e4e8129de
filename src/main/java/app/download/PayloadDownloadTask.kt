package app.download

/**
 * Download task that keeps its string result in [payload].
 */
abstract class PayloadDownloadTask(url: String) : BaseHttpTask(url) {

    /**
     * Null until a result is stored.
     */
    var payload: String? = null
}
