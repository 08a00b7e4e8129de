package app.json.upload

/**
 * Downloads the JSON answer of [uri].
 */
class JsonDownloadTask(uri: String) : ApiCallTask(uri) {
    val uri: String
        get() = url
}
