package app.forecast

/**
 * The severity levels of weather alerts, from the mildest to the worst: "minor", "moderate",
 * "severe", "extreme". Any other level (e.g. "unknown") is not valid and ranks below them all.
 */
object AlertSeverity {
    private val LEVELS = listOf("minor", "moderate", "severe", "extreme")

    fun isValid(level: String?): Boolean = level in LEVELS

    /** Negative when [a] is milder than [b], 0 when equal, positive when worse. */
    fun compare(a: String?, b: String?): Int = LEVELS.indexOf(a).compareTo(LEVELS.indexOf(b))
}
