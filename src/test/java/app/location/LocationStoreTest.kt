/*
 * Works on LocationInfoCache, imported as LocationStore, with a city and one of its districts
 * parsed from JSON. The district names its city by id and digest, so adding it before the city
 * throws. Once both are stored, lookups accept either the bare or the gn: form of an id. The
 * second test round-trips the city through its JSON, then edits it; apply followed by flush must
 * send one change event holding one full delta. setUp clears the shared store before each test.
 */
package app.location

import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.DeltaEvent
import app.location.LocationInfoCache as LocationStore

@RunWith(RobolectricTestRunner::class)
class LocationStoreTest {
    /**
     * A city record with its own time zone, digest and one landscape entry at version 9.
     */
    private val cityJson = """{"landscape":"com.yowindow.town","server":{"id":"5128581","name":"New York",
        "path":"6252001/5128638/5128581","latitude":"40.71","longitude":"-74.01","e_time_zone":"-5:00",
        "e_digest":"ca02","landscapes":{"l":[{"id":"640","name":"Empire State Building","v":"9"}]}}}"""
    /**
     * A district whose city and e_city_digest fields match the city above, with its own
     * e_time_zone of -5:30.
     */
    private val districtJson = """{"server":{"id":"gn:5125771","name":"Manhattan","path":"6252001/5128638/5125771",
        "city":"5128581","e_city_digest":"ca02","e_time_zone":"-5:30"}}"""

    @Before
    fun setUp() {
        Platform.init()
        LocationStore.clear()
    }

    @Test
    fun districtWaitsForItsCityAndBothAreFoundByEitherIdForm() {
        val city = checkNotNull(LocationInfo.fromJson(cityJson))
        val district = checkNotNull(LocationInfo.fromJson(districtJson))
        // The district's city is not stored yet, so add throws and the district is not found
        // afterwards.
        assertThrows(IllegalStateException::class.java) { LocationStore.add(district) }
        assertNull(LocationStore.findById("gn:5125771"))

        LocationStore.add(city)
        LocationStore.add(district)
        district.setParent(city)
        assertSame(city, LocationStore.findById("gn:5128581"))
        assertSame(city, LocationStore.get("5128581"))
        assertSame(district, LocationStore.getLocationInfo("gn:5125771"))
        assertEquals("New York, Manhattan", district.getFullName())
        // -5:30 becomes -5.5, taken from the district's own zone rather than the city's -5:00.
        assertEquals(-5.5f, district.getMeasuredValue())
        // Both ids are stored with the gn: prefix, although the city JSON gives a bare id.
        assertEquals(setOf("gn:5128581", "gn:5125771"), LocationStore.getIds())
        assertEquals("9", city.getServer().landscapes!!.single().version.toString())
    }

    @Test
    fun savedJsonReadsBackAsTheSamePlaceAndEditsGoOutAsOneChange() {
        val city = checkNotNull(LocationInfo.fromJson(cityJson))
        val copy = checkNotNull(LocationInfo.fromJson(city.toJsonString()))
        assertEquals("gn:5128581", copy.getId())
        assertEquals("com.yowindow.town", copy.getLandscapeId())
        assertEquals("6252001", copy.getCountryId())

        LocationStore.add(copy)
        // Events are collected only from here on, so the add above is not counted.
        val batches = ArrayList<LocationStore.InfoDeltas>()
        LocationStore.changeEvent.add { e: DeltaEvent -> batches.add(e.data as LocationStore.InfoDeltas) }
        copy.setName("Big Apple")
        copy.setSeasonId("winter")
        // The two edits are applied together, and flush sends them as one batch holding a single
        // delta with includeAll set.
        copy.apply()
        LocationStore.flush()
        assertEquals(1, batches.size)
        val delta = batches[0].infoDeltas.single()
        assertEquals("gn:5128581", delta.locationId)
        assertTrue(delta.includeAll)
        // getOrThrow finds the edited entry by its bare id, and it carries the new name.
        assertEquals("Big Apple", LocationStore.getOrThrow("5128581").getName())
    }
}
