/*
 * Puts two locations into the database as rows in an older form, starts MainActivity and waits for
 * the migration flag in AppPreferences. Both station ids must then read with the PWS_ prefix: one
 * is rewritten from "pws:" and the other already had the prefix. The stored JSON row must hold the
 * new id too.
 */
package app.tasks

import app.data.DatabaseProvider
import app.location.LocationInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import yo.dev.StandInServerRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.core.options.AppPreferences
import yo.dev.idleUntil
import yo.host.YoWindowApplication

/** An upgrade's start fixes the stored Aeris station ids once, and the fixed ids are saved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "w360dp-h640dp-xhdpi")
class FixAerisStationPrefixesFromStartTest {
    @get:Rule
    val standIn = StandInServerRule()

    /**
     * Builds a location row's JSON from the given id, name and station id; everything else is the
     * same in both rows.
     */
    private fun row(id: String, name: String, station: String) = """{"landscape":"com.yowindow.village",
        "currentProviderId":"aeris","station":{"id":"$station","type":"pws"},"server":{"id":"$id","name":"$name",
        "path":"2635167/6269131/$id","latitude":"51.5","longitude":"-0.1","e_time_zone":"00:00"}}"""

    @Test
    fun theStartGivesAerisStationsTheirPrefixOnce() {
        // Locations stored by an older version, in the rows the app keeps them in.
        val db = DatabaseProvider.database
        // "pws:ABC" is expected to become "PWS_ABC".
        db.locationQueries.insertLocation("gn:2643743", row("2643743", "London", "pws:ABC"))
        // This id already has the PWS_ form and must come out unchanged, with no second prefix
        // added.
        db.locationQueries.insertLocation("gn:2653941", row("2653941", "Cambridge", "PWS_X"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(idleUntil { AppPreferences.isFixAerisStationPrefixesMigrated })
        assertEquals("PWS_ABC", LocationInfoCache.getOrThrow("gn:2643743").getStationInfo()!!.id)
        assertEquals("PWS_X", LocationInfoCache.getOrThrow("gn:2653941").getStationInfo()!!.id)
        // The cache has the new id first; the database row is polled on its own because the save
        // can finish later.
        assertTrue(idleUntil { db.locationQueries.getLocation("gn:2643743").executeAsOne().json.contains("\"PWS_ABC\"") })
    }
}
