package l8

object PathUtils {
    /** "true" or "false", as analytics values are sent. */
    @JvmStatic
    fun fromBoolean(value: Boolean): String = value.toString()

    @JvmStatic
    fun contains(values: Array<String>, value: String): Boolean = values.contains(value)
}
