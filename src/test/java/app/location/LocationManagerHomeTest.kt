/*
 * Checks how LocationManager resolves the #home alias with geolocation off. It falls back to a
 * fixed default id, then to the IP location once that is set, then to a fixed home once that is
 * set. Each later source takes over from the earlier one. Ids other than #home come back
 * normalised.
 */
package app.location

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationManagerHomeTest {
    @Test
    fun homeIsTheFixedHomeElseTheIpPlaceElseOxford() {
        val manager = LocationManager()
        manager.isGeoLocationEnabled = false
        assertEquals("gn:2640729", manager.resolveId("#home"))

        // The IP id is given bare and compared in its LocationIds.normalize form.
        manager.ipLocation = LocationIdHolder().apply { locationId = "3067696" }
        assertEquals(LocationIds.normalize("3067696"), manager.resolveId("#home"))

        manager.setFixedHomeId("5128581")
        assertEquals(LocationIds.normalize("5128581"), manager.resolveId("#home"))
        assertEquals(LocationIds.normalize("1850147"), manager.resolveId("1850147"))
    }
}
