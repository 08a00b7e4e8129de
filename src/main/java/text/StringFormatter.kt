package text

import java.util.Locale

object StringFormatter {
    /** printf-style: "%s" and "%d" take the arguments in order. */
    @JvmStatic
    fun format(message: String, vararg args: Any?): String = String.format(Locale.ROOT, message, *args)
}
