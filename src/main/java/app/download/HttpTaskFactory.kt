package app.download

/**
 * Factory for HTTP download tasks.
 */
object HttpTaskFactory {

    /**
     * Create a task whose string result is kept in [PayloadDownloadTask.payload].
     */
    fun createPayloadTask(url: String): PayloadDownloadTask {
        // Callers only see the abstract type, so the concrete class can change without touching
        // them.
        return PayloadTextTask(url)
    }

    /**
     * Create a task to download URL as binary data.
     * The response handler receives the byte array.
     */
    fun createBinaryDownload(url: String): BinaryTaskBase {
        return BinaryDownloadTask(url)
    }

    /**
     * Create a task to download URL into [destinationPath].
     */
    fun createFileDownload(url: String, destinationPath: String): FileTaskBase {
        // destinationPath is treated as a directory, and the file name comes from the URL's last
        // path segment.
        return FileDownloadTask(url, destinationPath)
    }

    /**
     * Create a [StreamTask] for URL.
     */
    fun createStreamTask(url: String): StreamTask {
        return StreamRequestTask(url)
    }

    /**
     * Create a request task carrying [text] as its body.
     */
    fun createTextBodyTask(url: String, text: String): TextBodyRequest {
        return TextBodyTask(url, text)
    }
}
