/*
 * Static helpers for Java callers. get and format pass their arguments straight to Localizer, and
 * appName reads the label the package manager holds for the app.
 */
package i18n

import app.localization.Localizer
import geometry.ContextHolder

object Translations {
    @JvmStatic
    fun get(key: String): String = Localizer.get(key)

    @JvmStatic
    fun format(template: String, vararg args: Any?): String = Localizer.format(template, *args)

    /** The app's name, as the launcher shows it. */
    @JvmStatic
    fun appName(): String {
        val context = ContextHolder.context
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }
}
