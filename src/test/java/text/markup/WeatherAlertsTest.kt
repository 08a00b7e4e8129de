package text.markup

import app.forecast.TaskFactory
import app.json.upload.JsonHelper
import cache.WeatherRecord
import geometry.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The alert screens show the alerts of the location's current weather, as the server sent them. */
@RunWith(RobolectricTestRunner::class)
class WeatherAlertsTest {
    @Test
    fun theAlertScreensReadTheAlertsOfTheLocationsCurrentWeather() {
        Platform.init()
        val record = WeatherRecord("gn:5128581", "current", "")
        record.readJson(JsonHelper.parseJsonObject("""{"temperature":{"value":7},"alerts":{"title":"Warnings",
            "items":[{"id":"a1","headline":"Wind","severity":"moderate"},
                     {"id":"a2","headline":"Flood","severity":"severe","overview":"Rivers rise","areas":["North","East"]}]}}"""))
        TaskFactory.cache.put(record)

        val list = AlertListViewModel()
        list.load("5128581")
        val report = list.alerts.value!!
        assertEquals("Warnings", report.title)
        assertEquals(2, report.alerts.size)
        // the button shows the worst level, with the icon of the alert that has it
        assertEquals("severe", report.level)
        assertEquals("a2", report.icon!!.id)

        val detail = WeatherAlertViewModel()
        detail.load("5128581", "a2")
        val item = AlertItem(detail.currentAlert!!)
        assertEquals("Flood", item.headline())
        assertEquals(listOf("East", "North"), item.areas()!!.sorted())
        assertEquals(false, AlertItem(report.alerts[0]).isClickable())

        // a location whose weather has no alerts has no report
        val other = AlertListViewModel()
        other.load("2643743")
        assertNull(other.alerts.value)
    }
}
