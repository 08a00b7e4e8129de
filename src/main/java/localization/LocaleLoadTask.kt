package localization

import app.localization.Localizer
import d8.LocaleLoader
import d8.LocaleRegistry
import geometry.ContextHolder
import rs.core.RsError
import rs.core.task.Task2
import java.util.Locale

/**
 * Reads the data of a locale (null: the device's locale) from the raw resource LocaleRegistry's
 * provider names, and keeps it in LocaleRegistry for Localizer.
 */
class LocaleLoadTask(private val locale: String?) : Task2() {
    /** The data read, once the task has finished without error. */
    var result: Map<String, String>? = null
        private set

    override fun doStart() {
        val target = locale ?: Locale.getDefault().let { Localizer.formatLocale(it.language, it.country) }
        val resId = LocaleRegistry.findResId(target)
        if (resId == null) {
            errorFinish(RsError("locale", "No locale resource provider, locale=$target"))
            return
        }
        val table = try {
            ContextHolder.context.resources.openRawResource(resId).use { LocaleLoader.read(it) }
        } catch (e: Exception) {
            errorFinish(RsError("locale", e, "Locale data not read, locale=$target"))
            return
        }
        LocaleRegistry.put(target, table)
        result = table
        done()
    }
}
