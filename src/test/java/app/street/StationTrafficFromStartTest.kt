package app.street

import org.junit.Rule
import yo.dev.StandInServerRule
import app.street.vehicle.TaxiSymbol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.standin.StandInServer
import yo.host.YoWindowApplication

/** The station, picked by the location's landscape setting, opens from the start and its traffic drives on when a taxi comes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class StationTrafficFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    @Test
    fun aTaxiDrivesAcrossTheStation() {
        val station = openFromStart("com.yowindow.station") as StationLandscape
        val street = station.welriVex
        var taxi: TaxiSymbol? = null
        var ticks = 0
        // The renderer's clock is moved on a second a tick so the traffic comes quickly.
        while (taxi == null && ticks++ < 3000) {
            station.renderer.ticker.tick(1000)
            taxi = street.symbols.filterIsInstance<TaxiSymbol>().firstOrNull()
        }
        val light = checkNotNull(taxi) { "no taxi came" }.container.getChildByName("taxi_light")
        assertEquals(taxi.onDuty, light.visible)
        repeat(80) { station.renderer.ticker.tick(1000) }
        assertFalse(taxi in street.symbols) // its trip ended and it left the street
    }
}
