package app.download

import android.net.Uri

object Base64 {
    /** Null when the text is not Base64. */
    fun decode(input: String): ByteArray? = try {
        android.util.Base64.decode(input, android.util.Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * The name under which a file download stores the file of [url]: the url's last path
     * segment, as FileDownloadTask names it.
     */
    fun toFileName(url: String): String = checkNotNull(Uri.parse(url).lastPathSegment)
}
