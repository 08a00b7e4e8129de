package strings

object StringUtils {
    /** Drops the first and last blank lines and the indent the lines share. */
    @JvmStatic
    fun normalize(text: String): String = text.trimIndent()

    @JvmStatic
    fun format(text: String): String = normalize(text)
}
