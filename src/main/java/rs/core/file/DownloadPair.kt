package rs.core.file

/**
 * A file to download: its url and the folder that it goes into.
 */
data class DownloadPair(val url: String, val dir: FileHandle)
