/*
 * Builds landscape server URLs, local cache paths and file download tasks for remote landscapes.
 * The host names are getters over AppComponents.getDomain(), so they are resolved on each access.
 * A full landscape id is reduced to a short id by ShortIdParser, and that short id keys both the
 * remote file URL (LANDSCAPE_BASE_URL/shortId/fileName) and the cache directory
 * (cachePath/shortId). A download task built here therefore fetches from the URL that matches the
 * directory it saves into. defaultParams must be assigned before addBaseParams is used.
 */
package yo.lib.mp.model.landscape

import http.RequestParams
import app.AppComponents
import rs.core.file.AppDirectories
import app.download.FileDownloadTask
import rs.core.file.FileHandle
import rs.core.file.ShortIdParser

object LandscapeServer {
    private const val THUMB_FILE_NAME = "thumb.jpg"

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var defaultParams: RequestParams

    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
        get() = "$URL/api/randomize_landscape"
    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"

    val LANDSCAPE_DOMAIN: String
        get() = "landscape." + AppComponents.getDomain()

    /**
     * Plain http, whereas URL uses https; isLandscapeUrl accepts both schemes.
     */
    const val SCHEME = "http://"

    val URL: String
        get() = "https://" + LANDSCAPE_DOMAIN

    val LANDSCAPE_BASE_URL: String
        get() = "$URL/l"

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): FileHandle {
        val shortId = parseShortId(landscapeId)
        return FileHandle(resolveCachePath(shortId))
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String {
        // Splits at the first "/" and differs from parseShortId: "abc/def/g" gives "def/g", and an
        // id with no slash throws.
        val separatorPosition = landscapeId.indexOf("/")
        if (separatorPosition == -1) throw IllegalStateException("/ not found in $landscapeId")
        return landscapeId.substring(separatorPosition + 1)
    }

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean {
        if (url == null) return false
        // Needs a landscape URL that contains "#commento" anywhere, not only as the fragment.
        return isLandscapeUrl(url) && url.contains("#commento")
    }

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean {
        // Also accepts a fixed photo host over either scheme, independent of the domain.
        return if (url == null) false else url.startsWith(SCHEME + LANDSCAPE_DOMAIN) || url.startsWith("https://" + LANDSCAPE_DOMAIN)
                || url.startsWith("http://photos.skyview.example")
                || url.startsWith("https://photos.skyview.example")
    }

    @JvmStatic
    fun parseShortId(fullId: String): String {
        val result = ShortIdParser.parse(fullId)
        // Throws IllegalStateException when the parser returns null.
        return checkNotNull(result)
    }

    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        // E.g. root "/r" and short id "abc" give "/r/landscape/abc".
        return "$cachePath/$shortId"
    }

    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        return LANDSCAPE_BASE_URL + "/" + shortId + "/" + fileName
    }

    @JvmStatic
    fun resolveFenneRenId(shortId: String): String {
        // Uses a fixed http host, not one derived from the domain.
        return "http://photos.skyview.example/l/$shortId"
    }

    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String {
        return "$LANDSCAPE_BASE_URL/$shortId/$THUMB_FILE_NAME"
    }

    fun addBaseParams(inputUrl: String): String {
        var url = inputUrl
        // Appends every param, using "?" for the first only if the URL has none yet, e.g. "u" with
        // a=1, b=2 gives "u?a=1&b=2"; keys and values are not URL-encoded, and any non-String key
        // or value throws ClassCastException.
        for (key in defaultParams.keys()) {
            val keyText = key as String
            val valueText = defaultParams.get(keyText) as String
            val separator = if (url.contains("?")) "&" else "?"
            url += separator + keyText + "=" + valueText
        }
        return url
    }

    fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadTask {
        val url = createFileDownloadUri(landscapeId, fileName)
        // Saves into the same cache directory that resolveCachePath gives for this id's short id.
        return FileDownloadTask(url, getLandscapeDirForRemoteLandscape(landscapeId))
    }

    fun createFileDownloadUri(landscapeId: String, fileName: String): String {
        val shortId = parseShortId(landscapeId)
        return resolvePhotoFileUrl(shortId, fileName)

    }

    /**
     * Create uri to download a native landscape cover
     */
    @Suppress("unused")
    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        return "https://appdata." + AppComponents.getDomain() + "/landscape/cover/" + shortId + ".jpg"
    }

    @JvmStatic
    val cachePath: String
        get() {
            // Recomputed on each access from the current root path.
            return AppDirectories.getRootPath() + "/" + LOCAL_LANDSCAPE_ROOT_PATH
        }

}
