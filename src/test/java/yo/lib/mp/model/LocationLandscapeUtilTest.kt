/*
 * Adds a city with two landscapes to the location cache and marks the second one as new. It checks
 * that findLandscapesToNotifyAbout returns just that landscape by name, and returns nothing for
 * the same id after markAllLandscapesNotified.
 */
package yo.lib.mp.model

import app.location.LocationInfo
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.location.LocationInfoCache as LocationStore

/** The inspector folder guide offers a location's new landscapes once: once told, they do not come back. */
@RunWith(RobolectricTestRunner::class)
class LocationLandscapeUtilTest {
    /**
     * Neither landscape carries a new flag in this JSON, so the test sets newness in code after
     * loading.
     */
    private val cityJson = """{"server":{"id":"5128581","name":"New York","path":"6252001/5128638/5128581",
        "e_time_zone":"-5:00","landscapes":{"l":[{"id":"640","name":"Empire State Building","v":"9"},
        {"id":"641","name":"Brooklyn Bridge","v":"2"}]}}}"""

    @Test
    fun newLandscapesAreOfferedUntilTheUserIsTold() {
        Platform.init()
        LocationStore.clear()
        val city = checkNotNull(LocationInfo.fromJson(cityJson))
        LocationStore.add(city)
        // Index 1 is the second landscape in the list, "Brooklyn Bridge".
        city.getServer().landscapes!![1].isNew = true

        val found = LocationLandscapeUtil.findLandscapesToNotifyAbout("5128581")
        assertEquals(listOf("Brooklyn Bridge"), found.map { it.name })

        LocationLandscapeUtil.markAllLandscapesNotified("5128581")
        assertTrue(LocationLandscapeUtil.findLandscapesToNotifyAbout("5128581").isEmpty())
    }
}
