/*
 * Turns a Boolean into the text "true" or "false".
 */
package app.text

object StringUtil {
    @JvmStatic
    fun fromBoolean(value: Boolean): String = value.toString()
}
