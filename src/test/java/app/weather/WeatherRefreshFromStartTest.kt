package app.weather

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.time.TimeUtils
import yo.activity.MainActivity
import yo.host.YoWindowApplication
import java.time.Duration

/** The shown location's weather is downloaded again while the app is open, once its record grows stale. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class WeatherRefreshFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @After
    fun tearDown() {
        TimeUtils.setFakeNow(0)
    }

    @Test
    fun aStaleWeatherRecordIsDownloadedAgainWhileTheWindowIsOpen() {
        // The window shows a photo landscape: it has no village life to play through the half hour.
        oc.AppHost.loadHost(null)
        waitFor(60000) { oc.AppHost.isLoadTaskFinished }
        val locations = yo.lib.mp.model.YoModel.locationManager
        app.location.LocationInfoCache.getOrThrow(locations.resolveId(locations.selectedId)!!)
            .setLandscapeId(java.io.File("stubs/server/data/landscape/101").absolutePath)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val current = activity.mainFragment()!!.windowController.gameView.location().weather.current
        waitFor(15000) { current.weather.have }
        val first = current.lastUpdateTime
        assertTrue(first > 0)

        // Half an hour later (the record's expiry age) the updater's timer downloads the weather again.
        val later = System.currentTimeMillis() + Duration.ofMinutes(31).toMillis()
        TimeUtils.setFakeNow(later)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        waitFor(15000) { current.lastUpdateTime >= later }
        assertTrue("last update ${current.lastUpdateTime}, stale at $later", current.lastUpdateTime >= later)
    }

    private fun waitFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }
}
