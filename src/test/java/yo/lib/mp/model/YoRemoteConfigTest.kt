/*
 * Loads the remote config defaults from the XML resource, then builds YoRemoteConfig over a source
 * that counts its fetches and always answers two values. Before start the defaults answer. start
 * fetches and fires onChange once. A second config built afterwards already reads the fetched
 * value, while keys that were not fetched still come from the defaults.
 */
package yo.lib.mp.model

import android.os.Looper
import app.preferences.XmlResourceLocator
import geometry.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.mp.R

@RunWith(RobolectricTestRunner::class)
class YoRemoteConfigTest {
    @Test
    fun fetchedValuesOverrideTheDefaultsAndLastAcrossLaunches() {
        RemoteConfigLoadTask(XmlResourceLocator(ContextHolder.context, R.xml.remote_config_defaults)).start()
        var fetches = 0
        val source = object : YoRemoteConfig.Source {
            override fun fetch(callback: (Map<String, String>?) -> Unit) {
                fetches++
                callback(mapOf("year_sku" to "yearly_new", "interstitial_timeout_sec" to "30"))
            }
        }
        val config = YoRemoteConfig(source)
        assertEquals("unlimited_yearly", config.getString("year_sku"))
        assertFalse(config.getBoolean("can_unlock_for_ru"))
        var changes = 0
        config.onChange.add { _: Any? -> changes++ }

        config.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, changes)
        // The fetched string "30" is read back as a Long.
        assertEquals(30L, config.getLongParameter("interstitial_timeout_sec"))

        val next = YoRemoteConfig(source)
        next.start()
        // The fetch count is still 1 after the second config starts. The second config therefore
        // took the values kept from the first fetch, not a new one from the source.
        assertEquals(1, fetches)
        assertEquals("yearly_new", next.getString("year_sku"))
        assertEquals("unlimited_monthly", next.getString("month_sku"))
    }
}
