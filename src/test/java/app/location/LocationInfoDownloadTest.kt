/*
 * Runs a LocationInfoLoadTask for a coordinate pair against the StandInServerRule server. It
 * checks that the nearest place is stored in LocationInfoCache under its gn: id. setUp clears the
 * cache first, so an entry found here can only come from this download.
 */
package app.location

import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.file.runToEnd
import app.location.LocationInfoCache as LocationStore

/** The location server is the stand-in, reached through the JVM's proxy and trust settings. */
@RunWith(RobolectricTestRunner::class)
class LocationInfoDownloadTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Before
    fun setUp() {
        Platform.init()
        LocationStore.clear()
    }

    @Test
    fun theNearestPlaceOfCoordinatesIsDownloadedAndStored() {
        assertTrue(LocationInfoLoadTask(LocationSpec(48.9f, 2.3f)).runToEnd().isSuccess)
        // The lookup uses the gn: form of the id, and the !! fails the test if nothing was stored.
        val info = LocationStore.get("gn:1000002")!!.getServer()
        assertEquals("Paris", info.name)
        assertEquals(1f, info.getMeasuredValue())
    }
}
