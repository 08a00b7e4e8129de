package text.markup

import app.alert.AlertReport

/** One weather alert as a card shows it. */
class AlertItem(private val alert: AlertReport.Alert) {
    fun headline(): String? = alert.headline

    fun overview(): String? = alert.overview

    /** The areas the alert covers; null when it names none. */
    fun areas(): List<String>? = alert.areas?.takeIf { it.isNotEmpty() }

    /** An alert with more to read than its headline opens its own screen. */
    fun isClickable(): Boolean = alert.overview != null || areas() != null
}
