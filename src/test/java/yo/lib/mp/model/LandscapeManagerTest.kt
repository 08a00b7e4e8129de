/*
 * Stores one city in the location cache and fixes it as home, then asks the landscape manager for
 * the home's landscape. With nothing set on the city, the answer is the manager's default. With
 * RANDOM_ID set, find returns RANDOM_ID until a random controller resolves it. The fixed home and
 * the controller are cleared at the end because YoModel's managers are shared across tests.
 */
package yo.lib.mp.model

import app.location.LocationInfo
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.RandomLandscapeController
import app.location.LocationInfoCache as LocationStore

/** "#home" finds the home location's landscape; "#random" stays until it is resolved to the current random one. */
@RunWith(RobolectricTestRunner::class)
class LandscapeManagerTest {
    @Test
    fun homeFindsItsLocationsLandscapeAndRandomResolvesToTheCurrentOne() {
        Platform.init()
        LocationStore.clear()
        // fromJson returns a nullable value, so checkNotNull fails the test at once if the JSON is
        // not read.
        val city = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"5128581","name":"New York","path":"6252001/5128638/5128581"}}"""))
        LocationStore.add(city)
        YoModel.locationManager.setFixedHomeId("5128581")
        val manager = YoModel.landscapeManager
        // The city has no landscape of its own yet, so the manager's default is expected.
        assertEquals(manager.defaultLandscapeId, manager.findLandscapeIdForLocationId("#home"))

        city.setLandscapeId(LandscapeManager.RANDOM_ID)
        // find returns RANDOM_ID unchanged; only resolveLandscapeIdForLocationId turns it into the
        // current random landscape.
        assertEquals(LandscapeManager.RANDOM_ID, manager.findLandscapeIdForLocationId("#home"))
        // The overridden scheduling does nothing, so no download starts. onNextReady followed by
        // seeCurrent makes "b" the current random landscape.
        val random = object : RandomLandscapeController(manager) {
            override fun doScheduleNextDownload(delayMs: Long) {}
        }
        manager.randomController = random
        random.onNextReady("b")
        random.seeCurrent()
        assertEquals("b", manager.resolveLandscapeIdForLocationId("#home"))
        // Clearing the controller and the fixed home keeps this test's state out of later tests
        // that use YoModel.
        manager.setRandomController(null)
        YoModel.locationManager.setFixedHomeId(null)
    }
}
