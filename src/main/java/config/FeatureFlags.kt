package config

object FeatureFlags {
    fun isWeatherEnabled(): Boolean = true

    /** The ongoing notification service. */
    fun isServiceEnabled(): Boolean = true
}
