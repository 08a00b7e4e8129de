/*
 * Goes online and waits for the regional config work started with the application to store the
 * root domain. It then loads the host and goes through two homes in turn: it loads each home's
 * location info, makes it the home, applies the change and schedules the config download again.
 * Each round checks the stored home country code and which config file the server was asked for
 * next: one file for "ru" and the plain one for "fr".
 */
package yo.host.worker

import app.location.LocationInfoLoadTask
import app.location.LocationSpec
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.file.runToEnd
import yo.core.options.AppPreferences
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** The host's start enqueues the regional config work, which stores the config server's root domain; the home's country, kept as the home moves, picks the file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RuConfigDownloadFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theRegionalConfigStoresItsRootDomain() {
        goOnline(RuntimeEnvironment.getApplication())
        // This wait's result is not asserted; the equality on the next line fails if the domain
        // never arrives.
        idleUntil { AppPreferences.rootDomain != null }
        assertEquals("weatherapp.example", AppPreferences.rootDomain)

        AppHost.loadHost(null)
        assertTrue(idleUntil(60000) { AppHost.isLoadTaskFinished })
        for ((id, country, file) in listOf(Triple("gn:1000004", "ru", "ru_config_ru_home.json"), Triple("gn:1000002", "fr", "ru_config.json"))) {
            // The location info is loaded into the cache before it becomes the home. After
            // apply(), lastHomeCountryCode must hold that location's country.
            assertTrue(LocationInfoLoadTask(LocationSpec(id)).runToEnd().isSuccess)
            YoModel.locationManager.setHomeId(id)
            YoModel.locationManager.apply()
            assertEquals(country, AppPreferences.lastHomeCountryCode)
            // The count taken before scheduling lets the wait notice a new request even when an
            // earlier round already asked for the same file.
            val asked = standIn.server.configFilesAsked().size
            RuConfigDownloadWorker.scheduleDownload()
            assertTrue(idleUntil { standIn.server.configFilesAsked().size > asked })
            assertEquals(file, standIn.server.configFilesAsked().last())
        }
    }
}
