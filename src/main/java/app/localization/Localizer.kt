package app.localization

import config.OptionsRegistry
import d8.LocaleRegistry
import localization.LocaleLoadTask
import rs.core.event.EventQueue
import rs.core.task.Task2
import java.util.Locale

/**
 * Texts are looked up by their English form, in the data of the current locale; a text the locale
 * lacks stays English. Locales are written "en_us", languages "en".
 */
object Localizer {
    private val RTL_LANGUAGES = setOf("ar", "fa", "he", "ur", "yi")

    /** Null until a locale is set; the device's locale is used meanwhile. */
    private var currentLocale: String? = null

    /** Fired when the locale in use has changed. */
    @JvmField
    val onLocaleChange = EventQueue()

    val changeEvent: EventQueue
        get() = onLocaleChange

    /** Loads the data of the locale in use while it is not loaded; null once it is. */
    @get:JvmName("getLocaleTask")
    val locale: Task2?
        get() = if (LocaleRegistry.get(getLocale()) == null) LocaleLoadTask(currentLocale) else null

    @JvmStatic
    fun find(key: String): String? = LocaleRegistry.get(getLocale())?.get(key)

    @JvmStatic
    fun getOrNull(key: String): String? = find(key)

    @JvmStatic
    fun localizeOrNull(key: String): String? = find(key)

    @JvmStatic
    fun get(key: String): String = find(key) ?: key

    @JvmStatic
    fun translate(key: String): String = get(key)

    @JvmStatic
    fun localize(key: String): String = get(key)

    /** Localizes the template, then puts the arguments in place of {0}, {1}... */
    @JvmStatic
    fun format(template: String, vararg args: Any?): String {
        var text = get(template)
        for (i in args.indices) {
            text = text.replace("{$i}", args[i].toString())
        }
        return text
    }

    @JvmStatic
    fun localizeWith(template: String, vararg args: Any?): String = format(template, *args)

    /** "3 d". */
    @JvmStatic
    fun formatDays(days: Int): String = format("{0} d", days)

    /** "3 days". */
    @JvmStatic
    fun formatDaysLong(days: Int): String = if (days == 1) get("1 day") else format("{0} days", days)

    @JvmStatic
    fun settingsTitle(): String = get("Settings")

    @JvmStatic
    fun getLocale(): String = currentLocale ?: Locale.getDefault().let { formatLocale(it.language, it.country) }

    @JvmStatic
    fun locale(): String = getLocale()

    @JvmStatic
    fun currentLocale(): String = getLocale()

    @JvmStatic
    fun current(): String? = getLocale()

    @JvmStatic
    fun setLocale(locale: String) {
        currentLocale = locale
    }

    @JvmStatic
    fun setCurrentLocale(locale: String) = setLocale(locale)

    /** Tells the listeners that texts are now in the given locale. */
    @JvmStatic
    fun notifyLocaleChanged(locale: String) {
        onLocaleChange.dispatch()
    }

    @JvmStatic
    fun applyLocale(locale: String) = notifyLocaleChanged(locale)

    @JvmStatic
    fun getLanguage(): String = toLanguage(getLocale())

    @get:JvmName("language")
    val language: String
        get() = getLanguage()

    @JvmStatic
    fun currentLanguage(): String = getLanguage()

    val isRtl: Boolean
        get() = RTL_LANGUAGES.contains(getLanguage())

    /** Layouts run right to left. */
    val flipped: Boolean
        get() = isRtl

    @JvmStatic
    fun isRussian(): Boolean = getLanguage() == "ru"

    @JvmStatic
    fun isChina(): Boolean = getLanguage() == "zh"

    /** "en", "US" gives "en_us"; without a country, just the language. */
    @JvmStatic
    fun formatLocale(language: String, country: String): String =
        (if (country.isEmpty()) language else language + "_" + country).lowercase(Locale.ROOT)

    /** The language of a locale: "en_us" and "en-US" give "en". */
    @JvmStatic
    fun toLanguage(locale: String): String = normalizeLanguage(locale.split('_', '-')[0])

    @JvmStatic
    fun toLanguageCode(locale: String): String = toLanguage(locale)

    @JvmStatic
    fun languageCode(locale: String): String = toLanguage(locale)

    @JvmStatic
    fun languageOf(locale: String): String = toLanguage(locale)

    /** Lower case, with the old codes Java still reports replaced: "iw" is "he", "in" is "id". */
    @JvmStatic
    fun normalizeLanguage(language: String): String =
        when (val code = language.lowercase(Locale.ROOT)) {
            "iw" -> "he"
            "in" -> "id"
            "ji" -> "yi"
            else -> code
        }

    /** English, and each language with locale data of its own. */
    @JvmStatic
    fun supportedLanguages(): List<String> = listOf("en") + OptionsRegistry.localeResources.keys.map { it.toString() }
}
