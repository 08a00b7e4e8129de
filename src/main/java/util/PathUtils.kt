package util

/**
 * Names and numbers as they appear in resource paths, name hashes of display objects, and the
 * text of nested toString dumps.
 */
object PathUtils {
    private val SIDE = Regex("left|right")

    /** Indents every following line of a nested dump by one tab. */
    @JvmStatic
    fun format(text: String): String = text.replace("\n", "\n\t")

    /** Two digits at least, as in "bike_bell-01". */
    @JvmStatic
    fun format(number: Int): String = formatNumber(number)

    @JvmStatic
    fun formatNumber(number: Int): String = if (number in 0..9) "0$number" else number.toString()

    @JvmStatic
    fun formatHash(hash: Int): String = Integer.toHexString(hash)

    /** The hash a display object keeps of its name. */
    @JvmStatic
    fun nameHash(name: String): Int = name.hashCode()

    @JvmStatic
    fun hashName(name: String): Int = nameHash(name)

    @JvmStatic
    fun hash(name: String): Int = nameHash(name)

    @JvmStatic
    fun toStringValue(value: Boolean): String = value.toString()

    /** "hand_carry_left" becomes "hand_carry_right" and the other way round. */
    @JvmStatic
    fun swapSides(name: String): String =
        SIDE.replace(name) { if (it.value == "left") "right" else "left" }
}
