/*
 * Loads the host with the alerts preference on, waits until it has scheduled the home's
 * current-weather work, and cancels every work tagged weather_download before going online. It
 * then enqueues the geolocation download and waits for the unique work to finish. The test checks
 * three things: the work succeeded, the location manager's last geolocation has an id whose cached
 * info is named Berlin, and the home's current weather is in the weather cache.
 */
package yo.host.worker

import org.junit.Rule
import yo.dev.StandInServerRule
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.forecast.TaskFactory
import app.location.LocationInfoCache
import components.AppComponents
import oc.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/** A background geolocation's work (no caller in the tree) resolves it into location info and caches the home's weather. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class DownloadGeoLocationInfoFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun theWorkResolvesTheGeolocationAndCachesTheWeather() {
        val app = RuntimeEnvironment.getApplication()
        // Set before loadHost so that the host schedules the home's weather works, which the wait
        // below depends on.
        AppComponents.preferences().putBoolean("notification_alerts", true)
        AppHost.loadHost(null)
        val workManager = WorkManager.getInstance(app)
        // Waiting for the unique current-weather work to exist shows that the host's start has
        // run. Cancelling by tag any earlier could miss works that are not yet enqueued.
        assertTrue(idleUntil { workManager.getWorkInfosForUniqueWork("weather_download:#home/current").get().isNotEmpty() })
        workManager.cancelAllWorkByTag("weather_download")
        goOnline(app)
        DownloadGeoLocationInfoWorker.enqueue(52.52, 13.405, 34.0, 20f, "geo")
        val infos = { workManager.getWorkInfosForUniqueWork("download-geo-location-info").get() }
        // The wait's result is asserted, so a timeout fails here and not on the state check. The
        // single() call after it also requires that exactly one work ran under the unique name.
        assertTrue(idleUntil { infos().any { it.state.isFinished } })
        assertEquals(WorkInfo.State.SUCCEEDED, infos().single().state)
        val geo = AppHost.model.locationManager.lastGeoLocation
        // The work must have set locationId on the last geolocation. Looking that id up in
        // LocationInfoCache gives the name the server answered with.
        assertEquals("Berlin", LocationInfoCache.findInfo(geo.locationId!!)!!.getName())
        assertNotNull(TaskFactory.cache.find(TaskFactory.createRequest("#home", "current").cacheKey))
    }
}
