/*
 * Drives the Cars traffic generator against a one-street StreetLife that is built over a hand-made
 * symbol library. It checks that traffic never exceeds its cap and that each trip carries a
 * vehicle across the street and off it. It also checks that a vehicle's parts are tinted on a copy
 * of its library symbol. Each test ticks the street life and the Cars object with the same 16 ms
 * step. In this test, the vehicles' x changes on street ticks, while vehicles appear and are
 * disposed on Cars ticks, so both ticks are needed for a full trip.
 */
package traffic

import app.street.vehicle.VehicleSymbol
import geometry.FloatRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import street.Street
import street.StreetLife

@RunWith(RobolectricTestRunner::class)
class CarsTest {
    /**
     * Builds a named Container holding the given children in order; the tests find parts by these
     * names through getChildByName.
     */
    private fun node(name: String, vararg children: Container) = Container().apply {
        this.name = name
        children.forEach { addChild(it) }
    }

    /**
     * Seven children named k1 to k7; the school bus symbol takes one set directly and another
     * under its cabin.
     */
    private fun kids() = node("kids", *Array(7) { node("k${it + 1}") })

    /** A library with every vehicle symbol and the parts that the vehicles look up. */
    private val library = node("library",
        node("MustangSymbol", node("sport"), node("coupe")),
        node("SchoolBusSymbol", node("body"), kids(), node("cabin", kids())),
        node("TaxiSymbol", node("body"), node("taxi_light"), node("checkers")),
        *arrayOf("CarSymbol", "VanSymbol", "TruckSymbol", "SedanSymbol", "MotorcycleSymbol", "PickupSymbol",
            "PobedaSymbol", "RoverSymbol", "WvBugSymbol").map { node(it, node("body")) }.toTypedArray())

    /**
     * Each test gets a fresh street life with one street, and its sprite tree is built over the
     * shared library from which the vehicle symbols are made.
     */
    private fun street(): StreetLife = StreetLife("welriVex").apply {
        streets.add(Street(0f, 1000f, 500f))
        spriteTree = rs.lib.mp.pixi.SpriteTree(library)
    }

    @Test
    fun trafficStaysWithinItsCountAndVehiclesLeaveAtTheEndOfTheirTrip() {
        val life = street()
        val cars = Cars().apply {
            // With a zero interval between spawns, only maxCount limits how many vehicles drive at
            // once.
            intervalRange = FloatRange(0f, 0f)
            durationRange = FloatRange(50f, 100f)
            maxCount = 3
            attachStreet(life)
        }
        var most = 0
        val first = ArrayList<VehicleSymbol>()
        // 2000 ticks of 16 ms give 32 000 ms of driving.
        repeat(2000) {
            life.tick(16)
            cars.tick(16)
            most = maxOf(most, cars.count)
            assertTrue(cars.count <= 3)
            // Every vehicle Cars counts must be on the street and nothing else may be, so the
            // count and the symbol list agree on every tick.
            assertEquals(cars.count, life.symbols.size)
            for (v in life.symbols) {
                v as VehicleSymbol
                assertTrue(v.x >= -1000f && v.x <= 2000f)
            }
            // The first three vehicles seen together are kept, so that after the loop each one can
            // be checked as disposed and gone from the street.
            if (first.isEmpty() && cars.count == 3) life.symbols.forEach { first.add(it as VehicleSymbol) }
        }
        assertEquals(3, most)
        // every trip ends within the 32 s driven, and the vehicle leaves the street
        assertTrue(first.all { it.isDisposed && it !in life.symbols })
    }

    @Test
    fun aVehicleDrivesAcrossTheStreetAndStops() {
        val life = street()
        val cars = Cars().apply {
            intervalRange = FloatRange(0f, 0f)
            durationRange = FloatRange(10f, 10f)
            maxCount = 1
            attachStreet(life)
        }
        // One Cars tick with no street tick puts the single vehicle on the street, so its start x
        // is read before it has moved.
        cars.tick(16)
        val v = life.symbols.single() as VehicleSymbol
        val from = v.x
        life.tick(16)
        // The direction's sign gives the way it drives: positive means x grows.
        assertTrue(if (v.direction > 0) v.x > from else v.x < from)
        // 100 more street ticks are 1600 ms, after which the fixed-length trip has ended and the
        // vehicle is past 1000 or below 0, depending on its direction.
        repeat(100) { life.tick(16) }
        assertEquals(VehicleSymbol.MOVE_FINISHED, v.moveState)
        assertTrue(if (v.direction > 0) v.x > 1000f else v.x < 0f)
        // The finished vehicle is disposed on the next Cars tick.
        cars.tick(16)
        assertTrue(v.isDisposed)
    }

    @Test
    fun aVehicleIsBuiltFromItsLibrarySymbolAndTintedWithItsColour() {
        val life = street()
        // With onDuty set, prepare makes the roof light visible. The first three entries of the
        // body's colour transform are then checked, the second being 0xc0/255, about 0.753.
        val taxi = app.street.vehicle.TaxiSymbol(life).apply { onDuty = true }
        taxi.prepare()
        assertTrue(taxi.container.getChildByName("taxi_light").visible)
        val body = taxi.container.getChildByName("body").colorTransform
        assertEquals(1f, body[0], 0.01f)
        assertEquals(0xc0 / 255f, body[1], 0.01f)
        assertEquals(0f, body[2], 0.01f)
        // the library's own symbol is left as it was
        assertEquals(null, (library.getChildByName("TaxiSymbol") as Container).getChildByName("body").colorTransform)
    }
}
