package text

object StringUtils {
    /** Replaces every occurrence; mask and marker are the unused default-argument slots. */
    @JvmStatic
    fun replace(text: String, old: String, new: String, ignoreCase: Boolean, mask: Int, marker: Any?): String =
        text.replace(old, new, ignoreCase)
}
