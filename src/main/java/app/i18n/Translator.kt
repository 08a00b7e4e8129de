/*
 * Forwards a key to the localizer and returns its translated text.
 */
package app.i18n

import app.localization.Localizer

object Translator {
    @JvmStatic
    fun translate(key: String): String = Localizer.translate(key)
}
