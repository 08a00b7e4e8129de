/*
 * Checks that LocaleLoadTask reads a locale's data into LocaleRegistry. A locale with no resource
 * of its own falls back to the provider's default resource, and if that is missing, the task ends
 * unsuccessful with an error. Each `start` is checked right after, so the task finishes within the
 * call.
 */
package localization

import d8.LocaleLoader
import d8.LocaleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class LocaleLoadTaskTest {
    /**
     * Installs a provider that gives English locales their own resource and every other locale
     * null, so they use [resId].
     */
    private fun provide(resId: Int) = LocaleRegistry.setResourceProvider(object : LocaleLoader.ResourceProvider() {
        override fun getDefaultResId(): Int = resId

        override fun getResId(locale: String): Int? = if (locale.startsWith("en")) R.raw.locale_en else null
    })

    @Test
    fun readsTheLocaleDataIntoTheRegistryOrEndsWithAnError() {
        provide(R.raw.locale)
        // "de_de" has no resource of its own, so it reads R.raw.locale.
        val task = LocaleLoadTask("de_de")
        task.start()
        assertTrue(task.isSuccess)
        assertEquals(task.result, LocaleRegistry.get("de_de"))

        // a locale without data of its own reads the default resource, here one that is missing
        provide(0)
        val failed = LocaleLoadTask("fr_fr")
        failed.start()
        assertFalse(failed.isSuccess)
        assertNotNull(failed.error)
        // English has its own data
        val english = LocaleLoadTask("en_gb")
        english.start()
        assertTrue(english.isSuccess)
    }
}
