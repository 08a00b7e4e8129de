package utils

import java.util.UUID

object PathUtils {
    /** A value never handed out before, e.g. to keep a request out of a server cache. */
    @JvmStatic
    fun uniqueId(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun formatFlag(value: Boolean): String = value.toString()
}
