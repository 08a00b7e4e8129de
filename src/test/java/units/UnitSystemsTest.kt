/*
 * Checks the UnitSystems registry: selection and its change listeners, lookup by id, a custom
 * system's JSON round trip, and the default id chosen from the JVM locale. UnitSystems and the
 * default locale are global, so the first and last tests restore metric and the saved locale in
 * finally blocks.
 */
package units

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Locale

class UnitSystemsTest {
    @Test
    fun selectingTellsListenersOnlyOfAChange() {
        // Starting from metric makes the first switch to us a real change, so the listener sees
        // exactly one event.
        UnitSystems.select("metric")
        val seen = ArrayList<Any?>()
        val listener: (Any?) -> Unit = { seen.add(it) }
        UnitSystems.onChange.add(listener)
        try {
            UnitSystems.select("us")
            // Selecting the system already in use fires nothing, so seen still holds one entry.
            UnitSystems.select("us")
            assertEquals(listOf<Any?>(UnitSystems.findById("us")), seen)
            assertEquals("us", UnitSystems.get().country)
            assertNull(UnitSystems.findById("imperial"))
            // a custom system tells of its update only while in use
            UnitSystems.findById("custom")!!.update()
            assertEquals(1, seen.size)
        } finally {
            UnitSystems.onChange.remove(listener)
            // Puts metric back so that later tests start from it.
            UnitSystems.select("metric")
        }
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownSystemCannotBeSelected() = UnitSystems.select("imperial")

    @Test
    fun customUnitsRoundTripAndDefaultFollowsCountry() {
        val custom = UnitSystem("custom", null)
        // Only the keys read from the JSON are written back, so the output map equals the input
        // exactly.
        custom.readJson(JsonObject(mapOf("temperature" to JsonPrimitive("f"), "wind" to JsonPrimitive("mps"))))
        val out = HashMap<String, JsonElement>()
        custom.writeJson(out)
        assertEquals(mapOf("temperature" to JsonPrimitive("f"), "wind" to JsonPrimitive("mps")), out)

        val saved = Locale.getDefault()
        try {
            // A Russian locale maps to the russia system, while Germany gets metric.
            Locale.setDefault(Locale("ru", "RU"))
            assertEquals("russia", UnitSystems.getDefaultId())
            Locale.setDefault(Locale.GERMANY)
            assertEquals("metric", UnitSystems.getDefaultId())
        } finally {
            Locale.setDefault(saved)
        }
    }
}
