/*
 * Exercises Localizer's global state. A locale's strings are registered with LocaleRegistry and
 * selected with setLocale. Lookups fall back to the key itself when the current locale has no
 * entry or no loaded data. Because the locale is shared, restore sets it back to en_us after each
 * test.
 */
package app.localization

import d8.LocaleLoader
import d8.LocaleRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalizerTest {
    @After
    fun restore() = Localizer.setLocale("en_us")

    @Test
    fun looksUpTheCurrentLocaleAndFallsBackToTheKey() {
        val data = """{"Error": "Ошибка", "Open {0}": "Открыть {0}"}"""
        LocaleRegistry.put("ru_ru", LocaleLoader.read(data.byteInputStream()))
        Localizer.setLocale("ru_ru")

        assertEquals("Ошибка", Localizer.get("Error"))
        // The pattern is translated first, then {0} is replaced by the first argument.
        assertEquals("Открыть Карта", Localizer.format("Open {0}", "Карта"))
        // a text the locale lacks stays as written, and find tells it is missing
        assertEquals("Retry", Localizer.translate("Retry"))
        assertNull(Localizer.find("Retry"))
        assertTrue(Localizer.isRussian())

        // a locale with no data loaded shows the keys
        Localizer.setLocale("de_de")
        assertEquals("Error", Localizer.localize("Error"))
    }

    @Test
    fun languagesOfLocales() {
        assertEquals("en_us", Localizer.formatLocale("en", "US"))
        assertEquals("en", Localizer.toLanguage("en-US"))
        // The old iw code normalises to he, and the iw_il locale below counts as right-to-left.
        assertEquals("he", Localizer.normalizeLanguage("iw"))
        Localizer.setLocale("iw_il")
        assertTrue(Localizer.isRtl)
        Localizer.setLocale("fr_fr")
        assertFalse(Localizer.isRtl)
    }

    @Test
    fun notifiesLocaleChange() {
        var calls = 0
        val listener: (Any?) -> Unit = { calls++ }
        Localizer.onLocaleChange.add(listener)
        Localizer.notifyLocaleChanged("ru_ru")
        Localizer.onLocaleChange.remove(listener)
        // applyLocale runs after the listener has been removed, so calls stays at 1 whether or not
        // applyLocale also notifies.
        Localizer.applyLocale("ru_ru")
        assertEquals(1, calls)
    }
}
