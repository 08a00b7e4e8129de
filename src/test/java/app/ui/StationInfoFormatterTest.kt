/*
 * Builds WeatherStation values from JSON and checks formatStationTitle. The title is a label, then
 * the id in bold with its PWS_ prefix taken off, then the name. When the id equals the name, it
 * shows once, with no bold span.
 */
package app.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import app.location.WeatherStation
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationInfoFormatterTest {
    private fun station(id: String, name: String) = checkNotNull(WeatherStation.fromJson(buildJsonObject {
        put("id", id)
        put("name", name)
    }))

    @Test
    fun idBeforeNameInBoldAndNoIdWhenItIsTheName() {
        // "PWS_K12" shows as "K12", so the bold span covers exactly those 3 characters right after
        // the label.
        val title = formatStationTitle(station("PWS_K12", "Oak")) as Spanned
        val label = "Weather station: "
        assertEquals(label + "K12 Oak", title.toString())
        val span = title.getSpans(0, title.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, span.style)
        assertEquals(label.length, title.getSpanStart(span))
        assertEquals(label.length + 3, title.getSpanEnd(span))

        // The id equals the name, so it is shown once and nothing is bold.
        val plain = formatStationTitle(station("K12", "K12")) as Spanned
        assertEquals(label + "K12", plain.toString())
        assertEquals(0, plain.getSpans(0, plain.length, StyleSpan::class.java).size)
    }
}
