package app.download

/**
 * Request task that carries a text body.
 */
abstract class TextBodyRequest(
    url: String,
    val text: String,
) : BaseHttpTask(url) {

    /**
     * Only this class can change it, so every subclass starts with JSON unless it sets it itself.
     */
    var contentType: String = "application/json"
        private set
    var encoding: String? = null
}
