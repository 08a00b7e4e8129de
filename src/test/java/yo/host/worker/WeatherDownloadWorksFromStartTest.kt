/*
 * With the alerts preference on and the device online, loads the host and checks that it has
 * enqueued unique weather works for the home's current weather and forecast. It then waits until
 * the home's current weather shows up in the cache, where it was absent right after scheduling.
 */
package yo.host.worker

import org.junit.Rule
import yo.dev.StandInServerRule
import androidx.work.WorkManager
import app.forecast.TaskFactory
import components.AppComponents
import oc.AppHost
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.dev.goOnline
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** With the alerts on, the host keeps the home's weather works, and the work downloads the weather into the cache. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherDownloadWorksFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theHomeWeatherWorkDownloadsTheWeatherIntoTheCache() {
        val app = RuntimeEnvironment.getApplication()
        // Set before loadHost so that the home's weather works are there to wait for.
        AppComponents.preferences().putBoolean("notification_alerts", true)
        goOnline(app)
        AppHost.loadHost(null)
        val workManager = WorkManager.getInstance(app)
        assertTrue(idleUntil { workManager.getWorkInfosForUniqueWork("weather_download:#home/current").get().isNotEmpty() })
        // The request built by TaskFactory carries the same cacheKey that the downloaded weather
        // is stored under.
        val key = TaskFactory.createRequest("#home", "current").cacheKey
        assertTrue(workManager.getWorkInfosForUniqueWork("weather_download:#home/forecast").get().isNotEmpty())
        // Checked before the wait so that a cache hit at the end is the work's download and not an
        // earlier entry.
        assertNull(TaskFactory.cache.find(key))
        assertTrue(idleUntil { TaskFactory.cache.find(key) != null })
    }
}
