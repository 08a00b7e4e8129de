package app.alert

import app.forecast.AlertSeverity
import app.json.upload.JsonHelper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The weather alerts of a location, as the weather server sends them within its current weather
 * answer, under "alerts":
 * `{"title": ..., "source": {"id": ..., "name": ...}, "items": [{"id", "headline", "overview",
 * "source", "severity", "iconId", "areas": [...]}]}`.
 * [level] is the worst severity of its alerts ("unknown" when none is known) and [icon] the alert
 * that has it.
 */
class AlertReport(val title: String?, val source: Source?, val items: List<Alert>) {
    class Source(val id: String?, val name: String?)

    class Alert(
        val id: String,
        val headline: String?,
        val overview: String?,
        val source: String?,
        val severity: String?,
        val iconId: String?,
        val areas: List<String>?,
    )

    /** The alerts, as the list screen counts them. */
    val alerts: List<Alert> get() = items

    /** The alerts, as the list screen binds them. */
    val entries: List<Alert> get() = items

    val icon: Alert? get() = items.filter { AlertSeverity.isValid(it.severity) }.maxWithOrNull { a, b -> AlertSeverity.compare(a.severity, b.severity) } ?: items.firstOrNull()

    val level: String get() = icon?.severity?.takeIf { AlertSeverity.isValid(it) } ?: "unknown"

    fun findAlert(id: String?): Alert? = items.firstOrNull { it.id == id }

    companion object {
        /** The report in a weather answer; null when the answer has no alerts. */
        fun readJson(weather: JsonObject?): AlertReport? {
            val json = JsonHelper.getObjectAtPath(weather, "alerts") ?: return null
            val items = JsonHelper.getJsonArray(json, "items")?.map { readAlert(it.jsonObject) } ?: emptyList()
            val sourceJson = JsonHelper.getObjectAtPath(json, "source")
            val source = sourceJson?.let { Source(JsonHelper.getString(it, "id"), JsonHelper.getString(it, "name")) }
            return AlertReport(JsonHelper.getString(json, "title"), source, items)
        }

        private fun readAlert(json: JsonObject): Alert {
            val areas = JsonHelper.getJsonArray(json, "areas")?.map { (it as JsonPrimitive).content }
            return Alert(
                JsonHelper.getString(json, "id") ?: "",
                JsonHelper.getString(json, "headline"),
                JsonHelper.getString(json, "overview"),
                JsonHelper.getString(json, "source"),
                JsonHelper.getString(json, "severity"),
                JsonHelper.getString(json, "iconId"),
                areas,
            )
        }
    }
}
