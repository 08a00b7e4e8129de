package yo.host.worker

import org.junit.Assert.assertEquals
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.core.options.AppPreferences
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** J36: the host's start enqueues the regional config work, which stores the config server's root domain. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RuConfigDownloadFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theRegionalConfigStoresItsRootDomain() {
        goOnline(RuntimeEnvironment.getApplication())
        idleUntil { AppPreferences.rootDomain != null }
        assertEquals("weatherapp.example", AppPreferences.rootDomain)
    }
}
